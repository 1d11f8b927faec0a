/*
 * Loads an authorization page in a WebView and waits for a redirect whose URL contains "?code=".
 * The text after the first "=" is returned to the caller as the "code" extra with RESULT_OK,
 * cookies are cleared and the activity finishes; other URLs load normally.
 */
package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity {
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webview = (WebView) findViewById(R.id.awv_webview);
        //设置可以支持js
        webview.getSettings().setJavaScriptEnabled(true);

        //加载登录授权页面
        webview.loadUrl("http://open.imxingzhe.com/platform/authorize/?next=http://www.app-vendor.example/code.php");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("?code=")) {
                    // Element 1 of the split is the text between the first and second "=", so
                    // "...?code=abc" yields "abc".
                    String codestr = url.split("=")[1];

                    Intent mIntent = new Intent();
                    mIntent.putExtra("code", codestr);
                    setResult(Activity.RESULT_OK, mIntent);
                    clearWebViewCache();
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webview.clearCache(true);
    }

    // 清除Cookie
    public void clearWebViewCache() {
        // The sync manager is set up before the cookie store is cleared, as older Android versions
        // require.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }
}

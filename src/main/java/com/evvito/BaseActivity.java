/*
 * Base for the app's screens. Subclasses supply initView and updateUi, and any Message sent to the
 * shared handler is passed on to updateUi.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * * 基类Activity
 */
public abstract class BaseActivity extends AppCompatActivity {
    private ActionBar mActionBar;

    /**
     * 收到的消息交给子类的updateUi处理
     *
     * 例如：在其他地方调用
     * handler.sendMessage(msg);
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created along with the activity on the main thread, so updateUi runs
            // on the main thread even when messages are sent from other threads.
            updateUi(msg);
        }
    };

    /**
     * 初始化视图
     */
    public abstract void initView();

    /**
     * 更新UI
     */
    public abstract void updateUi(Message msg);

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }


    /**
     * Sets the title only when it is non-empty. The current layout must already contain
     * v_txt_top_title, so call this after setContentView.
     */
    protected void initTop(View.OnClickListener listener, String title) {
        if (!TextUtils.isEmpty(title)) {
            TextView titleTV = (TextView) findViewById(R.id.v_txt_top_title);
            titleTV.setText(title);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

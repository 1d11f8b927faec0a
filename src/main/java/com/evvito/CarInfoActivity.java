/*
 * Registers a new account from details handed over in the launching Intent and returns the user to
 * the start screen on success. Tapping the register control builds a POST request whose password
 * field is the MD5 hex of the entered password. Any HTTP success first stores the user name and
 * that hash in the "userInfo" preferences, then reads the JSON reply to choose between a failure
 * toast and a move to StartActivity. The back control just closes the screen.
 */
package com.evvito;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfoActivity extends BaseActivity implements
        View.OnClickListener {
    private ImageView back;
    /**
     * Registration endpoint; every field is sent as a query-string parameter of a POST.
     */
    private String URL = "http://203.0.113.10/evvito/index.php?t=register";
    private TextView reg;
    private String pwd;
    private SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_info);

        back = (ImageView) findViewById(R.id.v_im_top_back);
        reg = (TextView) findViewById(R.id.iv_register_car);
        reg.setOnClickListener(this);
        back.setOnClickListener(this);
        // Must be opened here, before any click, because the request callback writes to it.
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Sets the title by passing this screen and the caiinfo string to initTop.
        initView();
    }

    @Override
    public void initView() {
        initTop(this, getString(R.string.caiinfo));
    }

    @Override
    public void updateUi(Message message) {

    }
    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of info, or an empty string if
     * either checked exception is thrown; info must not be null, since getBytes is called on it
     * directly.
     */
    public String getMD5(String info) {
        String s = "";

        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 使用，指定的字节更新摘要
            md.update(info.getBytes("UTF-8"));
            // 获得密文
            byte[] encryption = md.digest();
            // 把密文转换成十六进制的字符串形式
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Masking with 0xff makes negative bytes positive (-1 becomes 255, "ff"), and
                // toHexString drops leading zeros, so a byte of 0x0a gives "a" and is padded to
                // "0a" to keep two digits per byte.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(
                            Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            s = strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }
    @Override
    public void onClick(View v) {
        // Compares view references, so only the two stored views react.
        if (v == back) {
            finish();
        } else if (v == reg) {
            regclick();
        }
    }
    private void regclick() {
        RequestParams params = new RequestParams();
        // Kept in a field so the callback can hash the same password again.
        pwd = this.getIntent().getStringExtra("pwd");
        // The code parameter comes from the "conpwd" extra.
        params.addQueryStringParameter("code", this.getIntent()
                        .getStringExtra("conpwd"));
        params.addQueryStringParameter("user_name", this.getIntent().getStringExtra("name"));
        params.addQueryStringParameter("user_passwd", getMD5(pwd));
        params.addQueryStringParameter("nickname", this.getIntent()
                        .getStringExtra("nickname"));
        params.addQueryStringParameter("headPath",
                "");
        params.addQueryStringParameter("sex", this.getIntent().getStringExtra("sex"));
        // Missing int extras default to 0 for age and 1 for year, then become strings through
        // concatenation.
        params.addQueryStringParameter("age", this.getIntent().getIntExtra("age", 0)+"");
        params.addQueryStringParameter("year", this.getIntent().getIntExtra("year",1)+"");
        params.addQueryStringParameter("month", this.getIntent().getStringExtra("month"));
        params.addQueryStringParameter("weight", this.getIntent().getStringExtra("weight"));
        params.addQueryStringParameter("height", this.getIntent().getStringExtra("height"));
        params.addQueryStringParameter("province", this.getIntent().getStringExtra("province"));
        params.addQueryStringParameter("city", this.getIntent().getStringExtra("city"));
        params.addQueryStringParameter("qq", this.getIntent().getStringExtra("qq"));
        params.addQueryStringParameter("yy", this.getIntent().getStringExtra("yy"));
        HttpUtils http = new HttpUtils();
        // An expiry of 0 keeps a cached reply from being returned instead of a new request.
        http.configDefaultHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Runs on any HTTP success before the JSON is read, so these values are stored
                // even when the server reports failure.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("USER_NAME", CarInfoActivity.this.getIntent().getStringExtra("name"));
                editor.putString("PASSWORD", getMD5(pwd));
                editor.commit();
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // A missing or non-integer message_code throws JSONException, which is only
                    // printed, so the user sees no toast.
                    int messagecode = jsonObject.getInt("message_code");
                    String message = jsonObject.getString("message_info");
                    // A code of 0 means failure; any other value is treated as success.
                    if (messagecode == 0) {
                        Toast.makeText(CarInfoActivity.this, getString(R.string.regfailure), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(CarInfoActivity.this, getString(R.string.regsucess), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("name", CarInfoActivity.this.getIntent().getStringExtra("name"));
                        intent.putExtra("password", getMD5(pwd));
                        // StartActivity receives fragment 5 and loginflag "REG" along with the
                        // name and hashed password.
                        intent.putExtra("fragment", 5).putExtra("loginflag", "REG");
                        intent.setClass(CarInfoActivity.this, StartActivity.class);
                        startActivity(intent);
                        // Closes this screen so going back from StartActivity does not return
                        // here.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Covers network or HTTP errors only; the server's own failure codes are handled
                // in onSuccess.
                Toast.makeText(CarInfoActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

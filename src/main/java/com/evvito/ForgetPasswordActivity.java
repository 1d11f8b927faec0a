/*
 * Lets a user reset a forgotten password in two server calls that share the phone field. The
 * send-code button runs checkclick, which posts the phone number to request a verification code.
 * The commit button posts the phone, the typed code and an MD5 hex digest of the new password from
 * getMD5. Both calls are POSTs made through xUtils HttpUtils, and their callbacks report back only
 * through toasts. A successful reset opens LoginActivity and closes this screen; the back image
 * only closes it.
 */
package com.evvito;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private Button sendcode;
    private EditText newpwd;
    private EditText phone;
    private EditText code;
    private Button commit;
    private ImageView back;

    //发送验证码和提交修改密码
    private String url = "http://203.0.113.10/evvito/index.php";
    /**
     * Endpoint for submitting the reset, with the action already in the query string, so the
     * commit request carries only phone, code and passwd.
     */
    private String URL = "http://203.0.113.10/evvito/index.php?t=findMyPasswd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        back = (ImageView)findViewById(R.id.v_im_top_back);
        back.setOnClickListener(this);
        phone = (EditText)findViewById(R.id.ac_ed_phone);
        code = (EditText)findViewById(R.id.ac_ed_code);
        newpwd = (EditText)findViewById(R.id.ac_new_pwd);
        // Forces the default typeface on the new-password field whatever the layout declares.
        newpwd.setTypeface(Typeface.DEFAULT);
        commit = (Button)findViewById(R.id.bt_commit);
        commit.setOnClickListener(this);
        sendcode = (Button)findViewById(R.id.afp_yanzheng);
        sendcode.setOnClickListener(this);
        // Runs after every listener is set, since initView attaches this activity to the top bar
        // and to commit a second time.
        initView();
    }

    @Override
    public void initView() {
        initTop(this, getString(R.string.forgetpass));
        commit.setOnClickListener(this);
    }

    @Override
    public void updateUi(Message result) {

    }


    /**
     * 加密新设密码
     * @param pwd 密码
     * @return 32位小写加密过的密码
     */
    public String getMD5(String pwd){
        // Digests the UTF-8 bytes of pwd with MD5 and writes each of the 16 bytes as two lowercase
        // hex digits, giving 32 characters. If MD5 or UTF-8 is unavailable, the exception is
        // swallowed and this initial value is returned.
        String encryStr ="";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(pwd.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Masking with 0xff maps a negative byte into 0..255, so byte -1 becomes 255 and
                // then "ff". A value below 16, such as 0x0a, gives the single digit "a", so a "0"
                // is prepended to keep two digits per byte.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            encryStr = strBuf.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) { }

        return encryStr;
    }


    private void checkclick() {


        // The action name travels in the body because url has no query string.
        final RequestParams params = new RequestParams();
        params.addBodyParameter("t","getCode");
        // The phone must be exactly 11 characters. An empty field fails the first test and a
        // 10-character entry fails the length test; both show the notice and send no request.
        if(phone.getText().toString().equals("")||phone.getText().toString()==null||phone.getText().length()!=11){
            Toast.makeText(this,getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
        }else{
            params.addBodyParameter("user_name",phone.getText().toString());
            HttpUtils httpUtils = new HttpUtils();
            // Zero cache expiry, so no cached response is treated as fresh for this request.
            httpUtils.configDefaultHttpCacheExpiry(0);
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>(){

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {


                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        int messagecode = jsonObject.getInt("message_code");
                        String messageinfo = jsonObject.getString("message_info");
                        // Only a non-zero message_code shows a toast; a zero code stays silent,
                        // and message_info is read but never shown.
                        if(messagecode!=0){
                            Toast.makeText(ForgetPasswordActivity.this,getString(R.string.applyfriend),Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // The network-failure message is a literal string, not a resource.
                    Toast.makeText(ForgetPasswordActivity.this,"连接异常，稍后重试",Toast.LENGTH_SHORT).show();
                }
            });
        }



    }

    @Override
    public void onClick(View v) {
        // The three checks are separate ifs rather than else-if; v is a single view, so at most
        // one branch acts.
        if(v == back){
            finish();
        }


        if(v == commit){

            // Phone and code are sent as typed, with no length check on this path, unlike the
            // send-code path.
            RequestParams params = new RequestParams();
            params.addBodyParameter("phone",phone.getText().toString());
            params.addBodyParameter("code",code.getText().toString());

            // Rejects a new password shorter than 6 characters, an empty one included, before any
            // request. The return skips the send-code check below.
            if(newpwd.getText().toString().equals("") || newpwd.getText().toString().length() < 6){
                Toast.makeText(this ,getString(R.string.lessthansix), Toast.LENGTH_SHORT).show();
                return;
            }else{
                // Only the MD5 hex digest of the password is sent, not the typed text.
                params.addBodyParameter("passwd", getMD5(newpwd.getText().toString()));
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.configDefaultHttpCacheExpiry(0);
                httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jo = new JSONObject(responseInfo.result);
                            int messageCode = jo.getInt("message_code");
                            // Here message_code 0 means failure and any other value means success.
                            // The success branch opens LoginActivity and calls finish, so pressing
                            // back does not return to this form.
                            if (messageCode == 0 ) {
                                Toast.makeText(ForgetPasswordActivity.this, getString(R.string.submitfailure), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ForgetPasswordActivity.this, getString(R.string.submit), Toast.LENGTH_SHORT).show();
                                Intent i = new Intent();
                                i.setClass(ForgetPasswordActivity.this,LoginActivity.class);
                                startActivity(i);
                                finish();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or lacks message_code only prints the stack
                            // trace; the user sees nothing.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {

                    }
                });
            }
        }
        if(v == sendcode){
            checkclick();
        }
    }
}

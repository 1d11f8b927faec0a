/*
 * Binds a phone number and password to the code passed in the launching intent's "code" extra. The
 * verification link posts the entered phone through checkclick. The submit button first checks the
 * three fields, then BinDingClick posts them with the password MD5-hashed. Both requests go to one
 * URL and pick the server action through the "t" parameter. A reply with message_code 1 is copied
 * into fields and a User, stored in AppContext with the code, and the screen then opens
 * StartActivity and closes.
 */
package com.evvito;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.User;
import com.evvito.context.AppContext;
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

public class BinDingPhoneActivity extends BaseActivity implements View.OnClickListener {

    private ImageView back;
    private EditText name;
    private EditText regpwd;
    private EditText conpwd;
    private Button next;
    /**
     * Single endpoint for both requests; the "t" body parameter (getCode or bindXZ) selects what
     * the server does.
     */
    private String URL = "http://203.0.113.10/evvito/index.php";
    private SharedPreferences sp;
    private TextView yanzheng;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindingphone);
        back = (ImageView) findViewById(R.id.v_im_top_back);
        next = (Button) findViewById(R.id.iv_register_next);
        name = (EditText) findViewById(R.id.ac_reg_name);
        regpwd = (EditText) findViewById(R.id.ac_reg_pwd);
        regpwd.setTypeface(Typeface.DEFAULT);
        conpwd = (EditText) findViewById(R.id.ac_reg_check);
        conpwd.setTypeface(Typeface.DEFAULT);
        sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        yanzheng = (TextView) findViewById(R.id.ac_tv_yanzheng);
        // This activity is the click listener for all three views, so onClick tells them apart by
        // reference.
        yanzheng.setOnClickListener(this);
        back.setOnClickListener(this);
        next.setOnClickListener(this);
        // Must run after setContentView, because initTop looks up the title view in this layout.
        initView();
    }

    @Override
    public void initView() {
        initTop(this, "绑定手机号");
    }

    @Override
    public void updateUi(Message msg) {

    }

    /**
     * Checks run in the order phone, password, verification code, and only the first empty field
     * gets a toast. For example, a filled phone with an empty password shows only the password
     * message, and nothing is sent until all three are non-empty.
     */
    @Override
    public void onClick(View v) {
        if (v == back) {
            finish();
        } else if (v == next) {

            //账户名不能为空
            if (name.getText().toString().equals("") || name.getText().toString().equals(null)) {
                Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            }
            //密码不能为空
            else if (regpwd.getText().toString().equals("") || regpwd.getText().toString().equals(null)) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            }
            else if (conpwd.getText().toString().equals("") || conpwd.getText().toString().equals(null)) {
                Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                // The conpwd field holds the verification code rather than a second password; it
                // is sent as "code" in the bind request.
                BinDingClick();
            }
        }else if(v == yanzheng){
            // No emptiness check is made here, so an empty phone field is still posted.
            checkclick();
        }
    }
//绑定小智
    private void BinDingClick(){
        RequestParams params = new RequestParams();
        params.addBodyParameter("t","bindXZ");
        // xz_code comes from the intent extra "code", so this activity expects to be started with
        // that extra.
        params.addBodyParameter("xz_code",getIntent().getStringExtra("code"));
        params.addBodyParameter("phone", name.getText().toString());
        params.addBodyParameter("code", conpwd.getText().toString());
        // The password goes out as the MD5 hex string from getMD5.
        params.addBodyParameter("user_passwd", getMD5(regpwd.getText().toString()));

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    // A missing key or an unconvertible value in any field read below throws
                    // JSONException, which skips the rest of the block, so no User is stored and
                    // no navigation happens.
                    jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String message_info = jsonObject.getString("message_info");
                    // message_info is shown for every parsed reply, so a failed bind shows it
                    // followed by the fixed failure toast.
                    Toast.makeText(BinDingPhoneActivity.this,message_info,Toast.LENGTH_SHORT).show();
                    // Only message_code 1 counts as success; any other value goes to the failure
                    // branch.
                    if(messagecode == 1){
                        //返回参数
                        JSONObject jsono = jsonObject.getJSONObject("data");
                       // id is read as an int and later turned into the string user ID, so 42
                       // becomes "42".
                       id = jsono.getInt("id");
                       username = jsono.getString("username");
                       nickname = jsono.getString("nickname");
                       score = jsono.getString("score");
                       headimg = jsono.getString("headimg");
                       sex = jsono.getString("sex");
                       age = jsono.getString("age");
                       year = jsono.getString("year");
                       month = jsono.getString("month");
                       weight = jsono.getString("weight");
                       height = jsono.getString("height");
                       province = jsono.getString("province");
                       city = jsono.getString("city");
                       address = jsono.getString("address");
                       tel = jsono.getString("tel");
                       qq = jsono.getString("qq");
                       yy = jsono.getString("yy");
                       mileage = jsono.getString("mileage");
                       rideyuan = jsono.getInt("rideyuan");
                       grade = jsono.getInt("grade");
                       medal = jsono.getString("medal");
                       medal_rank = jsono.getInt("medal_rank");
                       role = jsono.getInt("role");
                       status = jsono.getInt("status");
                       update_time = jsono.getString("update_time");
                       create_time = jsono.getString("create_time");
                        User user = new User();
                        user.setUsername(username);
                        // The stored password is the one in the reply's data object, not the
                        // entered text.
                        user.setPassword(jsono.getString("password"));
                        user.setUserID(id + "");
                        user.setUsername(username);
                        user.setScore(score);
                        user.setAddress(address);
                        user.setAge(age);
                        user.setCity(city);
                        user.setCreate_time(create_time);
                        user.setGrade(grade);
                        user.setHeadimg(headimg);
                        user.setHeight(height);
                        user.setMedal(medal);
                        user.setMedal_rank(medal_rank);
                        user.setMileage(mileage);
                        user.setMonth(month);
                        user.setNickname(nickname);
                        user.setProvince(province);
                        user.setQq(qq);
                        user.setRideyuan(rideyuan);
                        user.setRole(role);
                        user.setSex(sex);
                        user.setYy(yy);
                        user.setYear(year);
                        user.setWeight(weight);
                        user.setTel(tel);
                        user.setStatus(status);
                        user.setUpdate_time(update_time);
                        // The user and the intent's code are placed in AppContext before
                        // StartActivity opens, so they are set by the time it starts.
                        AppContext.setUser(user);
                        AppContext.xzCode = getIntent().getStringExtra("code");
                        Intent intent = new Intent();
                        intent.setClass(BinDingPhoneActivity.this, StartActivity.class);
                        startActivity(intent);
                        // Finishing takes this screen off the back stack, so pressing back from
                        // StartActivity does not return here.
                        BinDingPhoneActivity.this.finish();
                    }else {

                        Toast.makeText(BinDingPhoneActivity.this,"绑定失败",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies of the last successful bind reply, written only in onSuccess and then passed into the
     * User.
     */
    int id;
    private String username;
    private String nickname;
    private String score;
    private String headimg;
    private String sex;
    private String age;
    private String year;
    private String month;
    private String weight;
    private String height;
    private String province;
    private String city;
    private String address;
    private String tel;
    private String qq;
    private String yy;
    private String mileage;
    private int rideyuan;
    private int grade;
    private String medal;
    private int medal_rank;
    private int role;
    private int status;
    private String update_time;
    private String create_time;


    /*
 * MD5加密
 *
 * */

    public String getMD5(String info) {
        // Hashes the UTF-8 bytes of info with MD5 and renders the 16-byte digest as 32 lowercase
        // hex characters; if either exception is caught, the empty starting value is returned.
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // The mask 0xff turns the signed byte into 0..255, so byte -1 gives "ff" instead
                // of "ffffffff". Values below 16 yield one digit and get a leading zero, so byte
                // 0x0a gives "a" and then "0a".
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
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


    /*
     * 获取验证码
     * */

    private void checkclick() {
        RequestParams params = new RequestParams();

        params.addBodyParameter("t", "getCode");
        // The phone number is posted under the key user_name, with t set to getCode.
        params.addBodyParameter("user_name", name.getText().toString());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure only shows a toast; the user can tap the link again to retry.
                Toast.makeText(BinDingPhoneActivity.this, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    // Both branches show the server's message_info, so the user sees the reply
                    // text whatever message_code is.
                    if (messagecode == 0) {
                        Toast.makeText(BinDingPhoneActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(BinDingPhoneActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

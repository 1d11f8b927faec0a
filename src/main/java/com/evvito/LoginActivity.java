/*
 * Runs the app's landscape login screen. On start it either logs in silently, using an account or
 * WeChat openid saved in the "userInfo" preferences, or shows a form with a looping background
 * video, a fading title, and login, WeChat and register buttons. An account login POSTs a request
 * with t=login and an MD5 hex of the password. A nonzero message_code makes the code copy the
 * response's "data" object into a User, store it through AppContext.setUser and open
 * StartActivity. onResume asks for storage, camera and coarse-location permissions one at a time,
 * and doNext moves the chain forward, calling initView again after the last grant.
 */
package com.evvito;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.Entity.User;
import com.evvito.context.AppContext;
import com.evvito.getui.DemoPushService;
import com.evvito.service.BackgroundMusic;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String MASTERSECRET = "您的MASTERSECRET";
    /**
     * Request code that onRequestPermissionsResult compares against. The requests made in this
     * class use codes 100 to 102, so their results take that method's else branch.
     */
    private static final int REQUEST_PERMISSION = 0;
    private String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Created again and registered on every wxLogin call.
     */
    private static IWXAPI WXapi;
    /**
     * Set to the live activity in initView so other code can reach it statically.
     */
    public static LoginActivity instance;
    /**
     * Assigned only in initView's network-available branch. The login callbacks and wxClick read
     * it to save credentials or get the openid.
     */
    private  SharedPreferences sp;
    private static String TAG = "LoginActivity";
    /**
     * The fields from here to create_time are scratch copies of the server's profile data. Every
     * successful login response overwrites them before they are copied into a new User.
     */
    private int id;
    private String username;
    private String nickname;
    private String score; //积分
    private String headimg; //头像
    private String sex;
    private String age;
    private String year;
    private String month;
    private String weight; //体重
    private String height; //身高
    private String province;
    private String city;
    private String address;
    private String tel; //手机
    private String qq; //qq号
    private String yy;
    private String mileage;//里程
    private int rideyuan;
    private int grade;
    private String medal;//奖牌
    private int medal_rank;
    private int role;
    private int status;
    private String update_time;
    private String create_time;
    private int fromType;
    private TextView login;
    private TextView wechat;
    private TextView regist;
    private EditText accountET;
    private EditText passET;
    /**
     * Filled and cleared by conn as the BackgroundMusic binder connects and disconnects.
     */
    private BackgroundMusic audioService;
    private boolean isServiceRunning = true;
    /**
     * File name in app-private storage. copyVideoFile writes it and showLogin checks for it, so
     * the raw resource is copied only when the file is absent.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    /**
     * Endpoint for the account login requests. wxClick posts to AppContext.url instead.
     */
    private String URL = "http://203.0.113.10/evvito/index.php";
    /**
     * Push client id read in showLogin and sent by login() as push_token. If it is null, the
     * string concatenation there sends the text "null".
     */
    private String cid;

    /**
     * True only on the paths that call showLogin. onDestroy relies on it because mVideoView is
     * assigned only by showLogin.
     */
    private boolean isLogin;
    private TextView appName;
    private VideoView mVideoView;
    private InputType inputType = InputType.NONE;

    /**
     * Binder callbacks that keep audioService pointing at the BackgroundMusic service while it is
     * bound.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = ((BackgroundMusic.AudioBinder) binder).getService();
        }
    };

    /**
     * Click handlers are attached only in showLogin, so this dispatch runs only once the form is
     * on screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.al_login:
                login();
                break;
            case R.id.al_wechat:
                //微信登陆
                wxLogin();
                break;
            case R.id.al_regist:
                Intent intent=new Intent(LoginActivity.this,RegisterActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds a 32-character lowercase hex string from the 16 MD5 bytes. Each byte is masked with
     * 0xff to get 0..255 before conversion. Example: byte 0x0A gives "a", which is padded to "0a",
     * and byte -1 gives "ff". If MD5 or UTF-8 is unavailable, the exceptions are swallowed and the
     * empty initial value is returned.
     */
    public String getMD5(String info) {
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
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

    /**
     * Checks that the WeChat package is installed, then registers the app id and sends an
     * authorization request with scope snsapi_userinfo and a fixed state string. The method
     * returns right after sending and handles no reply itself.
     */
    private void wxLogin() {

//        第一步：检查手机上是否安装了微信
        if (isWeixinAvilible(this)) {
            // 通过WXAPIFactory工厂获取IWXApI的示例
            WXapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
            // 将应用的appId注册到微信
            WXapi.registerApp(WX_APP_ID);
//            第二步：启动微信授权登陆
            final SendAuth.Req req = new SendAuth.Req();
            //应用授权作用域，如获取用户信息
            req.scope = "snsapi_userinfo";
            // 用于保持请求和回调的状态，授权请求后原样带回给第三方，该参数可用于防止csrf攻击（跨站请求伪造攻击）
            req.state = "wechat_sdk_demo";
            //向微信发送请求
            WXapi.sendReq(req);
        } else {
            //提醒用户没有按照微信
            Toast.makeText(this, getString(R.string.installwx), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decides between silent login and showing the form. Three outcomes: saved account credentials
     * go to loginClick, a saved WeChat profile goes to wxClick, and anything else stores an empty
     * User and calls showLogin. doNext calls this again after the last permission is granted, so
     * the decision and any auto-login request run again.
     */
    @Override
    public void initView() {
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // With no connection the code shows only a toast: no layout is set and sp stays
        // unassigned.
        if (isNetworkAvailable(this)) {
            sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            // "REG" is written by a successful login(), so this branch means an account login
            // succeeded earlier.
            if (sp.getString("logintag", "").equals("REG")) {
                // 使用保存的账号自动登录
                String namestr = sp.getString("USER_NAME", "");
                String passstr = sp.getString("PASSWORD", "");
                // A saved name with an empty saved password falls through both checks: no request
                // is sent and no form is shown.
                if (namestr != null && !namestr.equals("")) {
                    if (passstr != null && !passstr.equals("")) {
                        // Cleared because the form is not shown on this path, so onDestroy must
                        // not touch the video view.
                        isLogin = false;
                        loginClick(namestr, passstr);
                    }
                } else {
                    isLogin = true;
                    User user = new User();
                    AppContext.setUser(user);
                    showLogin();
                }
            } else if (!sp.getString("headPath", "").equals("") && !sp.getString("nickname", "").equals("")
                    && !sp.getString("weixin_openid", "").equals("")) {
                // 使用保存的微信信息自动登录
                isLogin = false;
                wxClick();
            } else {
                isLogin = true;
                User user = new User();
                AppContext.setUser(user);
                showLogin();
            }
        } else {
            Toast.makeText(this, getString(R.string.networkinfo), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Whatever the message is, this shows the form and marks isLogin. loginClick's rejected path
     * posts a delayed message that arrives here.
     */
    @Override
    public void updateUi(Message message) {
        isLogin = true;
        showLogin();
    }

    /**
     * The push SDK is initialized before initView. As a result, the getCid call inside showLogin
     * always runs after initialization.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
        initView();
    }

    /**
     * 判断是否有网络连接
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // 判断当前网络的连接状态
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inflates the form and starts the BackgroundMusic service, keeping its intent in
     * AppContext.intent. It then wires the three buttons, starts the background video and runs the
     * title fade. This is the only place that sets the layout and assigns the view fields.
     */
    private void showLogin(){
        setContentView(R.layout.activity_login);
        AppContext.intent = new Intent(LoginActivity.this, BackgroundMusic.class);
        startService(AppContext.intent);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wechat = (TextView) findViewById(R.id.al_wechat);
        wechat.setOnClickListener(this);
        // The touch listener greys the text on press and restores it to white on release.
        wechat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    wechat.setTextColor(getResources().getColor(R.color.grey));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    wechat.setTextColor(getResources().getColor(R.color.white));
                }
                // Returning false leaves the touch unconsumed, so the click listener still fires.
                // Returning true would stop onClick from running.
                return false;
            }
        });
        accountET = (EditText) findViewById(R.id.al_account);
        passET = (EditText) findViewById(R.id.al_pass);
        login = (TextView) findViewById(R.id.al_login);
        login.setOnClickListener(this);
        // The same press feedback as the WeChat button, applied to the login button's background
        // instead of its text colour.
        login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    login.setBackgroundColor(getResources().getColor(R.color.grey));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    login.setBackgroundColor(getResources().getColor(R.color.white));
                }
                return false;
            }
        });
        // 获取cid
        cid = getCid();

        regist = (TextView) findViewById(R.id.al_regist);
        regist.setOnClickListener(this);
        // Press feedback for the register link, changing its text colour.
        regist.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    regist.setTextColor(getResources().getColor(R.color.grey));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    regist.setTextColor(getResources().getColor(R.color.white));
                }
                return false;
            }
        });
        //设置视频区域
        File videoFile = getFileStreamPath(VIDEO_NAME);
        //设置不同的界面显示
        appName = (TextView) findViewById(R.id.app_Name);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        // The video is copied out of the raw resources only on first use. Later launches play the
        // file already in private storage.
        if (videoFile.exists()) {
//            登录界面播放背景视频
            playVideo(videoFile);

        } else {
//            登录界面拷贝本地视频
            videoFile = copyVideoFile();
            playVideo(videoFile);
        }

        // The title fade starts at the same time as the video. It is independent of video
        // preparation.
        playAnim();

    }

    /**
     * 获取cid
     * @return
     */
    private String getCid() {
        return PushManager.getInstance().getClientid(LoginActivity.this);
    }

    /**
     * 登陆事件
     */
    private void login() {
        RequestParams param = new RequestParams();
        param.addBodyParameter("t", "login");
        if (accountET.getText() == null || accountET.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.hint_phone), Toast.LENGTH_SHORT).show();
        } else {
            param.addBodyParameter("user_name", accountET.getText().toString().trim());
            if (passET.getText() == null || passET.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, getString(R.string.hint_pass), Toast.LENGTH_SHORT).show();
            } else {
                param.addBodyParameter("user_passwd", getMD5(passET.getText().toString().trim()));
                param.addBodyParameter("os", "android");
                param.addBodyParameter("push_token", cid + "");

                HttpUtils httpUtils = new HttpUtils();
                httpUtils.configDefaultHttpCacheExpiry(0);
                httpUtils.send(HttpRequest.HttpMethod.POST, URL, param, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Edits go to the sp instance opened in initView.
                        SharedPreferences.Editor editor = sp.edit();

                        String s = responseInfo.result;
                        System.out.println("s+++++++" + s);
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            // The code treats message_code 0 as a rejection and any other value as
                            // success.
                            if (messagecode == 0) {
                                Toast.makeText(LoginActivity.this, getString(R.string.logfailed), Toast.LENGTH_SHORT).show();
                            } else {
                                JSONObject jsono = jsonObject.getJSONObject("data");
                                // Saves the tag, the account, the hashed password and the user id,
                                // then commits before the rest of the profile is parsed. The
                                // credentials therefore stay saved even if a later field is
                                // missing and JSONException aborts the rest.
                                editor.putString("logintag", "REG");
                                editor.putString("USER_NAME", accountET.getText().toString());
                                // The password is stored already hashed. Its 32-character length
                                // is what lets loginClick send it unchanged on the next launch.
                                editor.putString("PASSWORD", getMD5(passET.getText().toString().trim()));
                                id = jsono.getInt("id");
                                editor.putString("USER_ID", id + "");
                                editor.commit();

                                // getString and getInt throw when a key is absent or the wrong
                                // type. The catch below only prints the trace, so the user stays
                                // on this screen with no message.
                                username = jsono.getString("username");
                                nickname = jsono.getString("nickname");
                                score = jsono.getString("score");//积分
                                headimg = jsono.getString("headimg"); //头像
                                sex = jsono.getString("sex");
                                age = jsono.getString("age");
                                year = jsono.getString("year");
                                month = jsono.getString("month");
                                weight = jsono.getString("weight"); //体重
                                height = jsono.getString("height"); //身高
                                province = jsono.getString("province");
                                city = jsono.getString("city");
                                address = jsono.getString("address");
                                tel = jsono.getString("tel"); //手机
                                qq = jsono.getString("qq"); //qq号
                                yy = jsono.getString("yy");
                                mileage = jsono.getString("mileage");//里程
                                rideyuan = jsono.getInt("rideyuan");
                                grade = jsono.getInt("grade");
                                medal = jsono.getString("medal");//奖牌
                                medal_rank = jsono.getInt("medal_rank");
                                role = jsono.getInt("role");
                                status = jsono.getInt("status");
                                update_time = jsono.getString("update_time");
                                create_time = jsono.getString("create_time");
                                User user = new User();
                                // The typed account is set first and then replaced by the server's
                                // username a few lines below.
                                user.setUsername(accountET.getText().toString());
                                user.setPassword(getMD5(passET.getText().toString()));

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
                                // The user is stored in AppContext before StartActivity is
                                // launched, so it is in place when the next screen starts.
                                AppContext.setUser(user);
                                Toast.makeText(LoginActivity.this, getString(R.string.loginsuccess), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, StartActivity.class);
                                LoginActivity.this.startActivity(intent);
                                // Hides the keyboard before finish(), so this activity is not left
                                // on the back stack.
                                InputMethodManager imm = (InputMethodManager) accountET.getContext().getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(passET.getWindowToken(), 0);

                                finish();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(LoginActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

    }

    /**
     * 登录事件
     */
    private void loginClick(final  String namestr, final String passstr) {
        RequestParams param = new RequestParams();
        param.addBodyParameter("t", "login");
        param.addBodyParameter("user_name",namestr);
        // 32位的密码视为已经过MD5处理
        final String passwd = passstr.length() == 32 ? passstr : getMD5(passstr);
        param.addBodyParameter("user_passwd",passwd);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST,URL,param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    // Rejected saved credentials: an empty User is stored, fullscreen is set, and
                    // message 0 is posted 3000 ms later, which leads to updateUi showing the form.
                    if (messagecode == 0) {
                        //添加一个空登录
                        User user = new User();
                        AppContext.setUser(user);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        handler.sendEmptyMessageDelayed(0, 3000);
                    } else {
                        JSONObject jsono = jsonObject.getJSONObject("data");
                        id = jsono.getInt("id");

                        username = jsono.getString("username");
                        nickname = jsono.getString("nickname");
                        score = jsono.getString("score");//积分
                        headimg = jsono.getString("headimg"); //头像
                        sex = jsono.getString("sex");
                        age = jsono.getString("age");
                        year = jsono.getString("year");
                        month = jsono.getString("month");
                        weight = jsono.getString("weight"); //体重
                        height = jsono.getString("height"); //身高
                        province = jsono.getString("province");
                        city = jsono.getString("city");
                        address = jsono.getString("address");
                        tel = jsono.getString("tel"); //手机
                        qq = jsono.getString("qq"); //qq号
                        yy = jsono.getString("yy");
                        mileage = jsono.getString("mileage");//里程
                        rideyuan = jsono.getInt("rideyuan");
                        grade = jsono.getInt("grade");
                        medal = jsono.getString("medal");//奖牌
                        medal_rank = jsono.getInt("medal_rank");
                        role = jsono.getInt("role");
                        status = jsono.getInt("status");
                        update_time = jsono.getString("update_time");
                        create_time = jsono.getString("create_time");
                        User user = new User();
                        // The saved name is replaced by the server's username a few lines below.
                        // The password kept is the hash actually sent.
                        user.setUsername(namestr);
                        user.setPassword(passwd);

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
                        AppContext.setUser(user);
                        Toast.makeText(LoginActivity.this, R.string.loginsuccess, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(LoginActivity.this, StartActivity.class);
                        // Unlike login(), this path does not finish the activity, and isLogin
                        // stays false.
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(LoginActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }
        });


    }


    /**
     * 微信登录
     */
    private void wxClick() {
        RequestParams requestParams = new RequestParams();//实例匿名接口，添加网络请求的参数
        requestParams.addBodyParameter("t","weixinLogin");
        requestParams.addBodyParameter("weixin_openid",sp.getString("weixin_openid",""));
        HttpUtils httpUtils = new HttpUtils();//实例化网络请求utils
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                //实例化方法成功时调用的方法
                try {
                    String result = responseInfo.result;
                    System.out.println("结果"+result);
                    JSONObject jsonObject=new JSONObject(result);
                    String message_code=jsonObject.getInt("message_code")+"";
                    // The code is compared as text after converting the int, so only an exact 0
                    // counts as unregistered.
                    if(message_code.equals("0")){
                        Intent intent=new Intent(LoginActivity.this,PersonInfoActivity.class);
                        intent.putExtra("openid",sp.getString("weixin_openid",""));
                        intent.putExtra("regflag","WX");
                        LoginActivity.this.startActivity(intent);
                        finish();
                    }else {
                        JSONObject jsono=jsonObject.getJSONObject("data");
                        User user=new User();
                        user.setUserID(jsono.getString("id"));
                        user.setNickname(jsono.getString("nickname"));
                        user.setHeadimg(jsono.getString("headimg")); //头像
                        user.setSex(jsono.getString("sex"));
                        user.setAge(jsono.getString("age"));
                        AppContext.setUser(user);
                        Intent intent=new Intent(LoginActivity.this,StartActivity.class);
                        LoginActivity.this.startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored here: no toast and no form are shown.
            @Override
            public void onFailure(HttpException e, String s) {
                //实例化方法失败时调用的方法
            }
        });

    }
    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File videoFile = getFileStreamPath(VIDEO_NAME);

        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }
    /**
     * 播放视频
     *
     * @param videoFile
     */
    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        @SuppressWarnings("SuspiciousNameCombination")
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mVideoView.setLayoutParams(params);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });


    }
    /**
     * 播放动画
     */
    @SuppressWarnings("ObjectAnimatorBinding")
    private void playAnim() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isLogin){

            mVideoView.stopPlayback();
        }

    }
    /**
     * 动态获取权限
     */
    private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 100;
    private int CAMERA_CODE = 101;
    private int ACCESS_COARSE_LOCATION_CODE=102;
    private int BLUETOOTH_CODE=103;
    /**
     * Cleared by showDialog so onResume stops asking while the warning is up. Set back when the
     * user opens settings, so the check runs again on return.
     */
    private boolean checkPermission=true;
    @Override
    protected void onResume() {
        super.onResume();
        if(checkPermission){
            System.out.println("checkPermission  is true");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
            }
        }else {
            System.out.println("checkPermission  is false");
        }





    }

    //个推打开appkey


    // TODO 请输入创建的应用的appkey、appid、appsecret


    private String appkey = "";
    private String appsecret = "";
    private String appid = "";
    /**
     * Service class passed to PushManager.initialize in onCreate and again after permission
     * results.
     */
    private Class userPushService = DemoPushService.class;

    enum InputType {NONE, LOGIN, SIGN_UP}

    ;
//end 个推打开appkey

    public static boolean isWeixinAvilible(Context context) {

        boolean isWeiXin = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals("com.tencent.mm")) {
                    isWeiXin = true;
                }
            }
        }
        return isWeiXin;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        doNext(requestCode, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            //判断有没有授权
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
            } else {

                Log.e(TAG, "We highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some "
                        + "functions will not work");
                PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
            }
        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Moves the permission chain forward. An empty result array, as when a request is interrupted,
     * is ignored. A grant asks for the next missing permission or, if none is missing, reruns
     * initView. A denial shows the settings dialog when the system will not show a rationale,
     * otherwise it asks for the same permission again. Example: storage is granted and the camera
     * is already held, so coarse location is requested; granting it then calls initView.
     */
    private void doNext(int requestCode, int[] grantResults) {
        System.out.println("requestCode:" + requestCode + ",grantResults-l:" + grantResults.length);
        if (grantResults.length > 0) {
            if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
                    } else {
                        initView();
                    }
                } else {
                    // When shouldShowRequestPermissionRationale is false after a denial, the
                    // system will no longer prompt, so only the settings screen can grant the
                    // permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialog();
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                }
            } else if (requestCode == CAMERA_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
                    } else {
                        initView();
                    }

                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showDialog();
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);
                    }

                }
            } else if (requestCode == ACCESS_COARSE_LOCATION_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initView();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        showDialog();
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
                    }
                }
            }
        }
    }

    /**
     * Shows a warning that cannot be dismissed. "Exit" finishes the activity. "Settings" opens
     * this app's details page in a new task and sets checkPermission again, so onResume asks
     * afresh when the user comes back.
     */
    public void showDialog(){
        // Cleared first so that onResume, which can run while the dialog is shown, does not start
        // another request.
        checkPermission=false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setCancelable(false);
        builder.setMessage("当前应用缺少必要权限，请进入权限设置界面，开启相应的权限");
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("点击这里");
                Intent localIntent = new Intent();
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                localIntent.setAction( "android.settings.APPLICATION_DETAILS_SETTINGS");
                // The package URI makes the system settings screen open on this app's own entry.
                localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(localIntent);
                checkPermission=true;
            }
        });
        builder.create();
        builder.show();

    }
}

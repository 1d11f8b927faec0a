/*
 * Acts as the home screen after sign-in. It starts the background music service, loops a bundled
 * video behind the menu, fades the title in and out once, and sends taps on its buttons to other
 * activities. When opened with a "loginflag" extra it first posts a login request: by name and
 * password for "REG", or by the weixin_openid extra for any other value. It stores the returned
 * profile as the current user in AppContext and shows its nickname and head image. onResume
 * refreshes those views and the device link icon from AppContext's shared state each time the
 * screen returns.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvito.Entity.User;
import com.evvito.context.AppContext;
import com.evvito.service.BackgroundMusic;
import com.evvito.utils.ImageLoaderUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener{
    private  TextView saomiao;
    private  ImageView setup;
    private  ImageView singleride;
    private  ImageView morematch;
    private  ImageView moreride;

    private TextView appName;
    /**
     * Name of the private copy of the raw login video; onCreate reuses it when present and
     * copyVideoFile writes it otherwise.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private static LinearLayout bottomtab;
    private VideoView mVideoView;
    private Context context;
    private int tag = 0;
    private String pwd;
    /**
     * Endpoint for the password login in loginClick; wxLogin posts to AppContext.url instead.
     */
    private String URL = "http://203.0.113.10/evvito/index.php";
    /**
     * Set to the current instance in onCreate; nothing in this class resets it.
     */
    public static StartActivity instance = null;
    private RoundedImageView headimage;
    private TextView nickname;
    private String nicknamestr;
    private String name;
    private  String sex;
    private String headimg;

    /**
     * loginClick fills id, username and score from the login reply, along with nicknamestr,
     * headimg and sex above.
     */
    private int id;
    private String username;
    private int gradestr;
    private int rideyuanstr;
    private String medalstr;
    private String tel;
    private String yy;
    private int status;
    private int role;
    private String age;
    private String score;
    private String weight;
    private String height;
    private String qq;
    private String province;
    private String city;
    private String address;
    private int medal_rank;
    private String year;
    private String month;
    private String update_time;
    private String mileage;
    private String create_time;
    private TextView connect;
    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    private InputType inputType = InputType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the base class restores no saved state
        // when the activity is recreated.
        super.onCreate(null);
        StartActivity.instance = this;
        setContentView(R.layout.activity_start);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The service intent is kept in AppContext so the exit dialog in onBackPressed can stop
        // the same service later.
        AppContext.intent = new Intent(this, BackgroundMusic.class);
        startService(AppContext.intent);

        connect = (TextView) findViewById(R.id.connect);
        connect.setOnClickListener(this);
        context = this;
        // getFileStreamPath only builds the path into the app's private files directory; on first
        // launch the file may not exist yet, which is handled further down.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);
        bottomtab= (LinearLayout) findViewById(R.id.rlBot);

        setup = (ImageView) findViewById(R.id.as_setup);
        setup.setOnClickListener(this);
        saomiao= (TextView) findViewById(R.id.capture);
        saomiao.setOnClickListener(this);
        // Swaps to the pressed image on ACTION_DOWN and back on ACTION_UP. Returning false leaves
        // the event unconsumed, so the click listener set above still fires. Other actions, such
        // as ACTION_CANCEL, match neither branch and leave the current image in place.
        setup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    setup.setImageResource(R.mipmap.image_setup_sel);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    setup.setImageResource(R.mipmap.image_set);
                }
                return false;
            }
        });
        singleride = (ImageView) findViewById(R.id.as_singleride);
        singleride.setOnClickListener(this);
        // Same pressed-image swap as for setup, with the single-ride images.
        singleride.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    singleride.setImageResource(R.mipmap.image_singleride_sel);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    singleride.setImageResource(R.mipmap.image_singleride);
                }
                return false;
            }
        });
        morematch = (ImageView) findViewById(R.id.as_morematch);
        morematch.setOnClickListener(this);
        // Same pressed-image swap as for setup, with the event images.
        morematch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    morematch.setImageResource(R.mipmap.image_event_sel);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    morematch.setImageResource(R.mipmap.image_event);
                }
                return false;
            }
        });
            moreride = (ImageView) findViewById(R.id.as_moreride);
            moreride.setOnClickListener(this);
            // Same pressed-image swap as for setup, with the multi-ride images.
            moreride.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                        moreride.setImageResource(R.mipmap.image_moreride_sel);
                    }else if(event.getAction()==MotionEvent.ACTION_UP){
                        moreride.setImageResource(R.mipmap.image_moreride);
                    }
                    return false;
                }
            });
        // "REG" starts the password login from the name and password extras, and any other
        // non-null value starts wxLogin. A missing extra skips login, so the profile then comes
        // only from AppContext in onResume.
        if(getIntent().getStringExtra("loginflag")!=null){
            if(getIntent().getStringExtra("loginflag").equals("REG")){
                loginClick();
            }else{
                wxLogin();
            }
        }
        nickname = (TextView) findViewById(R.id.as_nickname);
        headimage = (RoundedImageView) findViewById(R.id.as_headimg);
        // The video is copied out of res/raw once; later launches reuse the stored copy.
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();
        // LoginActivity.instance may be null or already finished; any exception is caught and
        // printed so startup continues.
        try{
            LoginActivity.instance.finish();
        }catch(Exception e){
            e.printStackTrace();
        }
        System.out.println("用户id"+AppContext.getCurrentUser().getUserID());
        System.out.println("用户昵称"+AppContext.getCurrentUser().getNickname());
        System.out.println("用户头像"+AppContext.getCurrentUser().getHeadimg());

    }
    /**
     * Delegates loading the image at imageUrl into the view to ImageLoaderUtil.courseImageLoader.
     */
    private void setImageForImageView(String imageUrl, ImageView imageView){
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
    }
    @Override
    public void updateUi(Message message) {

    }
    @Override
    public void initView() {
    }


    /**
     * Streams the raw resource into a private file through a 1024-byte buffer, writing only the
     * first len bytes of each read. For example, a 2500-byte video goes out as writes of 1024,
     * 1024 and 452 bytes, and read returns -1 at the end. I/O errors are only printed. The
     * existence check afterwards turns a copy that produced no file into a RuntimeException, so
     * callers get either an existing file or an exception.
     */
    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = -1;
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
        // exists() is what confirms the copy, since getFileStreamPath does not create anything.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException(
                    "video file has problem, are you sure you have welcome_video.mp4 "
                            + "in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the video so its playback ends together with the activity.
        mVideoView.stopPlayback();
        System.out.println("StartActivity被关闭了");
    }

    private void playVideo(File videoFile) {
        // The new params are RelativeLayout ones, so the view's parent must be a RelativeLayout
        // for them to apply.
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Looping is set in the prepared callback because the MediaPlayer is only handed over once
        // the source is prepared. The video then repeats until stopPlayback in onDestroy.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    /**
     * Fades the title from transparent to opaque over 4000 ms; the single repeat in REVERSE mode
     * then fades it back out over another 4000 ms. After about 8 seconds in all, onAnimationEnd
     * hides it.
     */
    private void playAnim() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        // onAnimationEnd fires once after both passes, not after each repeat.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with a confirm dialog, so pressing back never simply
        // finishes this screen.
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(context);
        alertdialog.setMessage(getString(R.string.isexit));
        alertdialog.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the music service through the intent saved in onCreate, then ends the
                // whole process rather than only finishing this activity.
                stopService(AppContext.intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        //再加一个按钮 取消
        alertdialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertdialog.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a profile set by a login callback or changed on
        // a screen launched from here shows up. The head image is loaded only when both the head
        // image and the nickname are non-null; otherwise the default image is shown.
        if(AppContext.getCurrentUser()!=null){
            nickname.setText(AppContext.getCurrentUser().getNickname());
            if(AppContext.getCurrentUser().getHeadimg()!=null&& AppContext.getCurrentUser().getNickname()!=null){
                setImageForImageView(AppContext.getCurrentUser().getHeadimg(), headimage);
            }else{
                headimage.setImageResource(R.mipmap.image_headblack);
            }
        }
        // AppContext.isConnectBlueDevice picks the linked or unlinked background for the connect
        // button.
        if(AppContext.isConnectBlueDevice){
            connect.setBackgroundResource(R.mipmap.device_link);
        }else{
            connect.setBackgroundResource(R.mipmap.device_off);
        }
    }

    /**
     * 登录
     */
    private void loginClick() {
        // Posts t=login with the name and password extras as form fields; the password is also
        // kept in pwd so it can be copied into the User on success.
        RequestParams param = new RequestParams();
        param.addBodyParameter("t", "login");
        name = getIntent().getStringExtra("name");
        pwd = getIntent().getStringExtra("password");

        param.addBodyParameter("user_name", name);
        param.addBodyParameter("user_passwd", pwd);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        // On success the reply must hold a "data" object with id, username, nickname, score,
        // headimg and sex. A missing key throws JSONException, which is printed and leaves
        // AppContext's user unchanged. onFailure does nothing, so the screen keeps whatever
        // profile it already had.
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String s = responseInfo.result;
                JSONObject jsono;
                try {
                    jsono = new JSONObject(s).getJSONObject("data");
                    id = jsono.getInt("id");
                    username = jsono.getString("username");
                    nicknamestr = jsono.getString("nickname");
                    score = jsono.getString("score");
                    headimg=jsono.getString("headimg");
                    sex=jsono.getString("sex");

                    // Only password, id, head image, username and nickname go into the new User.
                    // The int id is turned into a string, so id 42 becomes "42". Sex and score
                    // stay only in this activity's fields.
                    User user = new User();
                    user.setPassword(pwd);

                    user.setUserID(id+"");

                    user.setHeadimg(headimg);
                    user.setUsername(username);
                    user.setNickname(nicknamestr);
                    AppContext.setUser(user);
                    // Reads back the user just stored rather than the local fields. Unlike
                    // onResume, only the head image is checked for null before loading it.
                    if(AppContext.getCurrentUser()!=null){
                        System.out.println("头像地址"+AppContext.getCurrentUser().getHeadimg());
                        nickname.setText(AppContext.getCurrentUser().getNickname());
                        if(AppContext.getCurrentUser().getHeadimg()==null){
                            headimage.setImageResource(R.mipmap.image_headblack);
                        }else{
                            setImageForImageView(AppContext.getCurrentUser().getHeadimg(), headimage);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    /**
     * 微信登陆
     */
    private void wxLogin(){
        // Posts t=weixinLogin with the weixin_openid extra to AppContext.url, with no cache
        // setting, unlike loginClick.
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t","weixinLogin");
        requestParams.addBodyParameter("weixin_openid",getIntent().getStringExtra("weixin_openid"));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String result = responseInfo.result;
                    System.out.println("结果"+result);
                    JSONObject jsonObject = new JSONObject(result);
                    // A message_code of 0 forwards the same open id, with regflag "WX", to
                    // PersonInfoActivity and finishes this screen. Any other code reads the
                    // profile from "data", this time taking the id as a string and also storing
                    // sex in the User. A JSON error in either branch is printed and changes
                    // nothing.
                    if(jsonObject.getInt("message_code")==0){
                        Intent intent = new Intent(StartActivity.this,PersonInfoActivity.class);
                        intent.putExtra("openid",getIntent().getStringExtra("weixin_openid"));
                        intent.putExtra("regflag","WX");
                        startActivity(intent);
                        finish();
                    }else{
                        JSONObject data = jsonObject.getJSONObject("data");
                        User user = new User();
                        user.setUserID(data.getString("id"));
                        user.setNickname(data.getString("nickname"));
                        user.setHeadimg(data.getString("headimg"));
                        user.setSex(data.getString("sex"));
                        AppContext.setUser(user);
                        if(AppContext.getCurrentUser()!=null){
                            System.out.println("头像地址"+AppContext.getCurrentUser().getHeadimg());
                            nickname.setText(AppContext.getCurrentUser().getNickname());
                            if(AppContext.getCurrentUser().getHeadimg()==null){
                                headimage.setImageResource(R.mipmap.image_headblack);
                            }else{
                                setImageForImageView(AppContext.getCurrentUser().getHeadimg(), headimage);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own screen. moreride and morematch both open GameListActivity and
        // differ only in the "accode" extra, "riderpark" or "wangshang". An id not listed here
        // does nothing.
        switch (v.getId()) {
            case R.id.connect :
                Intent intentcon = new Intent();
                intentcon.setClass(this,BlueToothActivity.class);
                startActivity(intentcon);
                break;
            case R.id.capture :
                // context holds this activity, so using it in setClass matches the other cases
                // that pass this.
                Intent intent = new Intent();
                intent.setClass(context, CaptureResultActivity.class);
                startActivity(intent);
                break;
            case R.id.as_singleride :
                Intent intent3D = new Intent();
                intent3D.setClass(this,LineListActivity.class);
                startActivity(intent3D);
                break;
            case R.id.as_moreride :
                Intent intentpark = new Intent();
                intentpark.putExtra("accode","riderpark");
                intentpark.setClass(this,GameListActivity.class);
                startActivity(intentpark);
                break;
            case R.id.as_morematch :

                Intent intentmatch = new Intent();
                intentmatch.putExtra("accode","wangshang");
                intentmatch.setClass(this,GameListActivity.class);
                startActivity(intentmatch);
                break;
            case R.id.as_setup :
                Intent intentsetup = new Intent();
                intentsetup.setClass(this,SetUpActivity.class);
                startActivity(intentsetup);
                break;

        }
    }
}

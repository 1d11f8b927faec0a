/*
 * First registration step: collects a phone number, a verification code and a password over a
 * looping background video, then forwards them to PersonInfoActivity. The video is copied once
 * from a raw resource into app-private storage and played from there. The app name fades in, fades
 * out and is then hidden. The verify button posts t=getCode with the number. The next button
 * checks the fields locally only, then passes the three values with regflag "REG" and closes this
 * screen.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{


    private TextView next;
    private EditText accountEt;//手机号
    private EditText pwdEt;//密码
    private ImageView back;
    private TextView verify;//验证码
    private boolean isLogin;
    private EditText verification;
    private String URL = "http://203.0.113.10/evvito/index.php";


    private TextView appName;
    private VideoView mVideoView;
    /**
     * File name in private storage; onCreate and copyVideoFile look up the same name as a literal,
     * so all three must match.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private InputType inputType = InputType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Hides the status bar so the video fills the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        back = (ImageView) findViewById(R.id.v_im_top_back);
        next = (TextView) findViewById(R.id.bt_next);
        // The touch listener only swaps the background for a pressed look, grey while held and
        // white on release; returning false lets the click listener still fire.
        next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){// 按下按钮
                    next.setBackgroundColor(getResources().getColor(R.color.grey));
                }else if (event.getAction() == MotionEvent.ACTION_UP) {// 松开按钮
                    next.setBackgroundColor(getResources().getColor(R.color.white));
                }
                return false;
            }
        });
        accountEt = (EditText) findViewById(R.id.ar_account);
        verification = (EditText) findViewById(R.id.ar_vcode);
        verification.setTypeface(Typeface.DEFAULT);
        pwdEt = (EditText) findViewById(R.id.ar_pass);
        pwdEt.setTypeface(Typeface.DEFAULT);
        verify = (TextView) findViewById(R.id.ar_verify);
        verify.setOnClickListener(this);
        back.setOnClickListener(this);
        next.setOnClickListener(this);

        File videoFile = getFileStreamPath("login_video.mp4");
        appName = (TextView) findViewById(R.id.app_Name);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        // The copy happens only when the file is missing, normally on first launch; later launches
        // reuse the stored file.
        if (!videoFile.exists()) {// video file does not exist, copy one !
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();
        initView();
    }

    @Override
    public void initView() {
        initTop(this, getString(R.string.registtitle));
    }

    @Override
    public void updateUi(Message message) {

    }

    /**
     * Streams the raw video into private storage, replacing any earlier file; I/O errors are only
     * logged, and afterwards only the file's existence is checked before it is returned.
     */
    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream; only len bytes are written each time, so a final
            // short chunk is not padded from the 1 KB buffer.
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
        File videoFile = getFileStreamPath("login_video.mp4");
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the video when the screen is destroyed.
        mVideoView.stopPlayback();
    }


    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping and start are set in onPrepared, because the MediaPlayer is only handed
                // out once the video is ready.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // Alpha goes 0→1 over 4000 ms and then, with one reversed repeat, back to 0, so the name
        // shows for 8000 ms in total.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden after the fade-out so it takes no further part in drawing.
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
          if(v == back){
              finish();
          }else if(v == next){
              // The number must be exactly 11 characters, so empty input also fails here.
              if(accountEt.getText().toString().equals("")||accountEt.getText().toString().equals(null)
                      ||accountEt.getText().length()!=11) {
                  Toast.makeText(RegisterActivity.this, getString(R.string.namenotempty), Toast.LENGTH_SHORT).show();
              }else if (verification.getText().toString().equals("") ||verification.getText().toString().equals(null)){
                  Toast.makeText(RegisterActivity.this, getString(R.string.codenotempty), Toast.LENGTH_SHORT).show();
              }else if (pwdEt.getText().toString().length()<6) {
                  Toast.makeText(RegisterActivity.this, getString(R.string.passlimit), Toast.LENGTH_SHORT).show();
              }else {
                  Intent intent = new Intent();
                  intent.putExtra("name", accountEt.getText().toString());
                  // The code typed by the user travels under the key "conpwd"; it is not checked
                  // with the server on this screen.
                  intent.putExtra("conpwd", verification.getText().toString());
                  intent.putExtra("pwd",pwdEt.getText().toString());
                  intent.putExtra("regflag", "REG");
                  intent.setClass(RegisterActivity.this, PersonInfoActivity.class);
                  startActivity(intent);
                  // Finishing means that going back from PersonInfoActivity skips this screen.
                  finish();
              }

          }else if (v == verify){
              checkclick();

          }
    }
/**
 * Applies the same 11-character number rule as the next button, then asks the server to send a
 * verification code to that number.
 */
private void checkclick(){
    RequestParams params = new RequestParams();
    params.addBodyParameter("t","getCode");
    if (accountEt.getText().toString().equals("") || accountEt.getText().toString() == null
            || accountEt.getText().length() != 11) {
        Toast.makeText(this, getString(R.string.datanotice), Toast.LENGTH_SHORT).show();
    } else {
        params.addBodyParameter("user_name", accountEt.getText().toString());

        HttpUtils httpUtils = new HttpUtils();
        // A cache expiry of 0 keeps each request from being answered from the HTTP cache.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messageCode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    // Any message_code other than 0 shows the vcode toast; code 0 shows nothing.
                    if (messageCode != 0) {
                        Toast.makeText(RegisterActivity.this, getString(R.string.vcode), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(HttpException error, String msg) {

                // Network failure only shows a toast; the user can tap verify again.
                Toast.makeText(RegisterActivity.this, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });


    }

}
 /**
  * Input modes for this screen; the inputType field starts at NONE.
  */
 enum InputType {
     NONE,
     LOGIN,
     SIGN_UP
 }
}

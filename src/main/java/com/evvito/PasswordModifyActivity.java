/*
 * Screen for changing the logged-in user's password over a looping background video. onCreate
 * copies the bundled raw video into app-private storage when no copy exists, plays it on a loop,
 * fades the app name in and out, and wires the save and back buttons. On save, onClick validates
 * the three fields and calls editPass, which posts MD5 hex digests of the old and new passwords to
 * AppContext.url. On a success code it rebuilds the current User with the new hashed password,
 * stores it in AppContext and in the userInfo preferences, and closes the screen.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.Entity.User;
import com.evvito.context.AppContext;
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
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordModifyActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Name of the private copy of the video; onCreate and copyVideoFile both resolve it with
     * getFileStreamPath, so they must agree on it.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private VideoView mVideoView;
    private TextView oldpassword;
    private TextView appName;
    private TextView newpassword;
    private TextView conpass;
    private User user;
    private Button savebt;
    private ImageView back;
    private TextView contxt;
    private InputType inputType = InputType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwordmodify);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        back = (ImageView) findViewById(R.id.v_im_top_back);
        back.setOnClickListener(this);
        oldpassword = (TextView) findViewById(R.id.ac_ed_oldpass);
        Typeface dt = Typeface.DEFAULT;
        oldpassword.setTypeface(dt);
        newpassword = (TextView) findViewById(R.id.ac_ed_newpass);
        newpassword.setTypeface(dt);
        conpass = (TextView) findViewById(R.id.ac_ed_cus);
        conpass.setTypeface(dt);
        savebt = (Button) findViewById(R.id.bt_save);
        savebt.setOnClickListener(this);
        // getFileStreamPath resolves the name inside the app's private files directory. The raw
        // resource is copied there only when the file is absent, so later launches reuse the
        // existing copy.
        File f = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);
        if (!f.exists()) {
            f = copyVideoFile();
        }
        // Playback and the title animation start before initView sets the top bar title.
        playVideo(f);
        playAnim();
        initView();
    }

    @Override
    public void initView() {
        initTop(PasswordModifyActivity.this,getString(R.string.passwordchange));
    }

    @Override
    public void updateUi(Message msg) {

    }

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the looping playback started in playVideo when the screen is destroyed.
        mVideoView.stopPlayback();
    }

    /**
     * 开始播放视频
     *
     * @param f
     */
    private void playVideo(File f) {
        mVideoView.setVideoPath(f.getPath());
        // Stretches the video to fill its parent; RelativeLayout params are used, which matches a
        // RelativeLayout parent.
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Looping and start wait for onPrepared, since the MediaPlayer can only start once the
        // file at the path has been prepared.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //循环播放
                mp.setLooping(true);
                mp.start();
            }
        });
    }

    /**
     * 开始播放文字动画
     */
    private void playAnim() {
        // Fades appName from transparent to opaque over 4 s. With one REVERSE repeat it then fades
        // back to transparent over another 4 s, about 8 s in all.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        // The listener is added after start() but before the animation can finish. onAnimationEnd
        // then hides the name, so it stays gone.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * 复制视频文件
     */
    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream is = getResources().openRawResource(R.raw.login_video);
            // Copies in 1024-byte chunks. read returns the number of bytes it read, or -1 at end
            // of stream, so only the bytes actually read are written.
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = is.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.close();
            is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File f = getFileStreamPath(VIDEO_NAME);
        if (!f.exists()) {
            // Fails at once if no file exists after the copy, so playVideo never gets a missing
            // path.
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return f;
    }

    private void editPass() {
        final RequestParams requestParams = new RequestParams();
        // The t field selects the server operation. The other fields carry the user id and the MD5
        // hex of the old and new passwords, never the plain text.
        requestParams.addBodyParameter("t", "modifyPasswd");
        requestParams.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        requestParams.addBodyParameter("old_passwd", getMD5(oldpassword.getText().toString()));
        requestParams.addBodyParameter("new_passwd", getMD5(newpassword.getText().toString()));
        HttpUtils httputils = new HttpUtils();
        // An expiry of 0 keeps the POST response from being served out of the xUtils HTTP cache.
        httputils.configDefaultHttpCacheExpiry(0);
        httputils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String s = responseInfo.result;
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getString throws JSONException if message_code is missing, which the catch
                    // below only logs.
                    String messageCode = jsonObject.getString("message_code");
                    // Code "0" is treated as failure; any other value is treated as success.
                    if (messageCode.equals("0")) {
                        Toast.makeText(PasswordModifyActivity.this, getString(R.string.modifyfailure), Toast.LENGTH_SHORT).show();
                    } else {
                        // Builds a fresh User by copying each field below from the current user,
                        // then sets the password to the new MD5 hash, so AppContext holds the
                        // updated credential.
                        user = new User();
                        user.setUserID(AppContext.getCurrentUser().getUserID());
                        user.setUsername(AppContext.getCurrentUser().getUsername());
                        user.setScore(AppContext.getCurrentUser().getScore());
                        user.setAddress(AppContext.getCurrentUser().getAddress());
                        user.setAge(AppContext.getCurrentUser().getAge());
                        user.setCity(AppContext.getCurrentUser().getCity());
                        user.setCreate_time(AppContext.getCurrentUser().getCreate_time());
                        user.setGrade(AppContext.getCurrentUser().getGrade());
                        user.setHeadimg(AppContext.getCurrentUser().getHeadimg());
                        user.setHeight(AppContext.getCurrentUser().getHeight());
                        user.setMedal(AppContext.getCurrentUser().getMedal());
                        user.setMedal_rank(AppContext.getCurrentUser().getMedal_rank());
                        user.setMileage(AppContext.getCurrentUser().getMileage());
                        user.setMonth(AppContext.getCurrentUser().getMonth());
                        user.setNickname(AppContext.getCurrentUser().getNickname());
                        user.setProvince(AppContext.getCurrentUser().getProvince());
                        user.setQq(AppContext.getCurrentUser().getQq());
                        user.setRideyuan(AppContext.getCurrentUser().getRideyuan());
                        user.setRole(AppContext.getCurrentUser().getRole());
                        user.setSex(AppContext.getCurrentUser().getSex());
                        user.setYy(AppContext.getCurrentUser().getYy());
                        user.setYear(AppContext.getCurrentUser().getYear());
                        user.setWeight(AppContext.getCurrentUser().getWeight());
                        user.setTel(AppContext.getCurrentUser().getTel());
                        user.setStatus(AppContext.getCurrentUser().getStatus());
                        user.setUpdate_time(AppContext.getCurrentUser().getUpdate_time());
                        user.setPassword(getMD5(newpassword.getText().toString()));
                        AppContext.setUser(user);
                        // Saves the hashed new password under PASSWORD in the userInfo
                        // preferences; commit writes synchronously.
                        getSharedPreferences("userInfo", MODE_PRIVATE).edit().putString("PASSWORD", user.getPassword()).commit();
                        Toast.makeText(PasswordModifyActivity.this, getString(R.string.modifysuccess), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Any network error shows the same fixed connection-failed toast and leaves the
                // screen open.
                Toast.makeText(PasswordModifyActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, two digits per byte and 32 characters in
     * all, or an empty string if the algorithm or encoding is unavailable.
     */
    public String getMD5(String info) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // 0xff & turns the signed byte into 0–255, so byte -1 becomes "ff" rather than
                // "ffffffff". A single digit is padded: 0x0a gives "0a", not "a".
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            result = strBuf.toString();
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {

        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Back and save are tested separately; back only closes the screen.
        if (v == back) {
            finish();
        }

        if (v == savebt) {
            // An empty confirmation shows a notice and clears both new-password fields.
            if (conpass.getText().toString() == null || conpass.getText().toString().equals("")) {
                Toast.makeText(PasswordModifyActivity.this, getString(R.string.datanotice), Toast.LENGTH_SHORT).show();
                newpassword.setText("");
                conpass.setText("");
            } else if (newpassword.getText().toString() != null && !newpassword.getText().toString().equals("")) {
                // Length is checked after trim, so "  abc  " counts as 3 and is rejected. The
                // equality check and the hash below use the untrimmed text.
                if (newpassword.getText().toString().trim().length() < 6) {
                    Toast.makeText(PasswordModifyActivity.this, getString(R.string.lessthansix), Toast.LENGTH_SHORT).show();
                } else {
                    // Only a confirmation exactly equal to the new password sends the request; the
                    // old password is checked only by the server.
                    if (conpass.getText().toString().equals(newpassword.getText().toString())) {
                        editPass();
                    } else {
                        Toast.makeText(PasswordModifyActivity.this, getString(R.string.passsame), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}

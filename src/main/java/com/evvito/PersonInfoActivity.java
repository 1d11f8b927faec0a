/*
 * Lets a newly registering user set a head image, nickname and sex over a looping background
 * video, then sends the registration to the server. onCreate reads the "regflag" extra. "WX"
 * routes the confirm tap to wxLogin, which binds a WeChat openid, and any other value routes it to
 * regLogin, which posts the account name, the MD5-hashed password and an optional photo. A photo
 * comes from the camera or the gallery through uploadImag and onActivityResult, which keep its
 * path in imagepath after downsampling and recompressing it to JPEG. On a reply, either request
 * saves login data to the "userInfo" preferences and may open StartActivity.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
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

public class PersonInfoActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Absolute path of the chosen head image. It is set when the camera is launched or a gallery
     * item returns, then swapped for the compressed copy, and only regLogin sends it as the
     * "headimg" part.
     */
    private String imagepath;
    private ImageView headimg;
    private EditText nickname;
    private RadioButton male,female;
    private TextView logintxt;
    /**
     * The "userInfo" preferences, written with the login data once a server reply arrives.
     */
    private SharedPreferences sp;
    private RadioGroup sex;
    /**
     * Uri of the file the camera app is told to write the photo into.
     */
    private Uri imageFileUri;
    /**
     * Name of the copy of the raw login video kept in the app's internal files directory.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private VideoView mVideoView;
    private TextView appName;

    private InputType  inputType = InputType.NONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        headimg = (ImageView) findViewById(R.id.api_headimg);
        // The "regflag" extra must be present, or equals throws NullPointerException. For "WX"
        // users, tapping the head image is disabled, so no new photo can be picked.
        if (getIntent().getStringExtra("regflag").equals("WX")) {
            headimg.setEnabled(false);
        } else {
            headimg.setEnabled(true);
            headimg.setOnClickListener(this);
        }
        nickname = (EditText) findViewById(R.id.api_nickname);
        male = (RadioButton) findViewById(R.id.api_male);
        male.setOnClickListener(this);
        female = (RadioButton) findViewById(R.id.api_female);
        female.setOnClickListener(this);
        sex = (RadioGroup) findViewById(R.id.api_rg_sex);
        logintxt = (TextView) findViewById(R.id.api_login);
        // Shows a grey background while the confirm text is pressed and a white one on release.
        // Returning false leaves the event unconsumed, so the click listener below still runs.
        logintxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    logintxt.setBackgroundColor(getResources().getColor(R.color.grey));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    logintxt.setBackgroundColor(getResources().getColor(R.color.white));
                }
                return false;
            }
        });
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        logintxt.setOnClickListener(this);

        //find local file has been copied,if file is not copyed,then copy it
        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);

        // The video is copied out of the raw resources only when no stored copy exists; later
        // launches reuse the stored file.
        if (!videoFile.exists()) {
            //copy welcome video from raw folder to internal storage app/files dir
            videoFile = copyVideoFile();
        }
        //play video
        playVideo(videoFile);
        //play animation
        playAnim();

        // Pre-fills the form only when a current user with a nickname exists. A sex value of "2"
        // checks female, and any other value checks male.
        if(AppContext.getCurrentUser()!=null){
            if(AppContext.getCurrentUser().getNickname()!=null){
                setImageForImageView(AppContext.getCurrentUser().getHeadimg(), headimg);
                if(AppContext.getCurrentUser().getSex().equals("2")){
                    female.setChecked(true);
                }else {
                    male.setChecked(true);
                }
                nickname.setText(AppContext.getCurrentUser().getNickname());
            }
        }
    }

    //set image source to ImageView
    private void setImageForImageView(String imageUrl, ImageView imageView){
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
    }

    /**
     * Streams the raw video into internal storage in 1024-byte chunks and prints any I/O error.
     * The existence check afterwards turns a failed copy into a RuntimeException, so the caller
     * either gets an existing file or an exception.
     */
    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream os = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream is = getResources().openRawResource(R.raw.login_video);
            int len = -1;
            byte[] buff = new byte[1024];
            while ((len = is.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            os.close();
            is.close();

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the video player when the screen closes.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());

        // Replaces the view's layout params so the video fills its parent in both directions.
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mVideoView.setLayoutParams(layoutParams);


        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback starts only once the media is prepared. Looping keeps the background
                // video running until onDestroy stops it.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // Fades the app name from invisible to opaque over 4000 ms, and the single REVERSE repeat
        // fades it back out over another 4000 ms. After these 8 s the end listener hides it.
        // Adding the listener after start still works because the animation runs over later
        // frames.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    public void initView() {

    }

    @Override
    public void updateUi(Message message) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.api_headimg:
                // Creates the image directory before the picker opens, because both the camera
                // output and the compressed copies are written under AppContext.dirpath. mkdir
                // creates only the last level of that path.
                File file=new File(AppContext.dirpath);
                if(!file.exists()){
                    file.mkdir();
                }
                uploadImag();
                break;
            case R.id.api_male:
                compareSex();
                break;
            case R.id.api_female:
                compareSex();
                break;
            case R.id.api_login:
                loginClick();
                break;
        }
    }

    /**
     * Runs after the radio button has changed its own state, so whichever button is now checked
     * gets the check icon and the other gets the uncheck icon. setBounds is required because
     * setCompoundDrawables draws each drawable at its bounds.
     */
    private void compareSex() {
        if(!male.isChecked()){
            Drawable drawable= getResources().getDrawable(R.mipmap.check);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            female.setChecked(true);
            female.setCompoundDrawables(drawable,null,null,null);
            Drawable undrawable= getResources().getDrawable(R.mipmap.uncheck);
            undrawable.setBounds(0, 0, undrawable.getMinimumWidth(),undrawable.getMinimumHeight());
            male.setChecked(false);
            male.setCompoundDrawables(undrawable,null,null,null);
        }else{
            Drawable drawable= getResources().getDrawable(R.mipmap.check);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            male.setChecked(true);
            male.setCompoundDrawables(drawable,null,null,null);
            Drawable undrawable= getResources().getDrawable(R.mipmap.uncheck);
            undrawable.setBounds(0, 0, undrawable.getMinimumWidth(),undrawable.getMinimumHeight());
            female.setChecked(false);
            female.setCompoundDrawables(undrawable,null,null,null);
        }
    }

    private void uploadImag() {
        // Item 0 launches the camera and item 1 the gallery. Request codes 102 and 101 are the
        // keys that onActivityResult switches on.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = { getString(R.string.takephoto), getString(R.string.localpic) };
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // 调用系统的拍照功能
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        // The photo goes to a file under AppContext.dirpath whose name is built
                        // from the current millisecond time. EXTRA_OUTPUT makes the camera write
                        // the full image to that file instead of returning a thumbnail.
                        imagepath=AppContext.dirpath+"filename"+System.currentTimeMillis()+".jpg";
                        File temp = new File(imagepath);
                        System.out.println("imageFilePath-----拍照"+imagepath);
                        imageFileUri = Uri.fromFile(temp);
                        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                        startActivityForResult(it, 102);
                    } else {
                        // Reached when external storage is not mounted, so no camera intent is
                        // sent.
                        Toast.makeText(PersonInfoActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                    albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(albumIntent, 101);
                }
            }
        });
        builder.create().show();
    }

    private void loginClick() {
        // "regflag" is read again here, so the same extra decides both whether the head image can
        // be tapped and which request is sent.
        if(getIntent().getStringExtra("regflag").equals("WX")){
            wxLogin();
        }else {
            regLogin();
        }
    }

    /**输入信息注册**/
    private void regLogin() {
        // All account fields come from the launching intent: "conpwd" is sent as code, "name" as
        // user_name, and "pwd", hashed by getMD5, as user_passwd.
        RequestParams params=new RequestParams();
        params.addQueryStringParameter("code", getIntent().getStringExtra("conpwd"));
        params.addQueryStringParameter("user_name", getIntent().getStringExtra("name"));
        params.addQueryStringParameter("user_passwd",getMD5(getIntent().getStringExtra("pwd")));
        // A nickname is required. With an empty field no request is sent, and only the datanotice
        // toast appears.
        if(nickname.getText().toString()!=null&&!(nickname.getText().toString().equals(""))){
            params.addQueryStringParameter("nickname", nickname.getText().toString());
            params.addQueryStringParameter("t", "register");
            if(imagepath != null){
                // The head image is sent as a multipart body part only when a photo was picked;
                // the other fields travel in the query string.
                params.addBodyParameter("headimg", new File(imagepath),"image/jpg");
            }
            if(female.isChecked()){
                params.addQueryStringParameter("sex", "2");
            }else{
                params.addQueryStringParameter("sex", "1");
            }
            HttpUtils http=new HttpUtils();
            http.configDefaultHttpCacheExpiry(0L);
            http.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    /*** 保存登陆信息***/
                    SharedPreferences.Editor editor=sp.edit();
                    // Credentials are saved before the reply is parsed. So they are stored with
                    // logintag "REG" even when the server returns message_code 0 or a body that is
                    // not JSON.
                    editor.putString("USER_NAME", getIntent().getStringExtra("name"));
                    editor.putString("PASSWORD", getMD5(getIntent().getStringExtra("pwd")));
                    editor.putString("logintag","REG");
                    editor.commit();
                    try {
                        JSONObject jsonObject=new JSONObject(responseInfo.result);
                        int messagecode=jsonObject.getInt("message_code");
                        String messageinfo=jsonObject.getString("message_info");
                        // message_code 0 is the failure case: the server's message_info is shown
                        // and the screen closes without opening StartActivity. Any other code
                        // counts as success.
                        if(messagecode==0){
                            Toast.makeText(PersonInfoActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                            finish();
                            System.out.println("错误信息"+messageinfo);
                            return;
                        }else{
                            Toast.makeText(PersonInfoActivity.this, getString(R.string.regsucess), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.putExtra("name",getIntent().getStringExtra("name"));
                            intent.putExtra("password",getMD5(getIntent().getStringExtra("pwd")));
                            // StartActivity receives the hashed password, not the plain one, along
                            // with fragment 5 and loginflag "REG".
                            intent.putExtra("fragment", 5).putExtra("loginflag", "REG");
                            intent.setClass(PersonInfoActivity.this, StartActivity.class);
                            startActivity(intent);
                            finish();//注册成功之后只关闭此页
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON only prints the stack trace and leaves
                        // this screen open.
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(HttpException e, String s) {
                    System.out.println(s);
                    System.out.println(e+"异常");
                    e.printStackTrace();
                }
            });
        }else{
            Toast.makeText(this, getString(R.string.datanotice), Toast.LENGTH_SHORT).show();
        }
    }
    /**MD5加密**/
    public String getMD5(String info) {
        // Stays the return value if MD5 or UTF-8 is unavailable, since that exception is caught
        // without further action.
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest(); //加密
            StringBuffer strBuf = new StringBuffer();
            // Writes each of the 16 digest bytes as two lowercase hex digits, giving 32
            // characters. 0xff & turns a byte such as -1 into 255 ("ff") instead of a negative
            // int. A byte like 0x0a, which toHexString renders as "a", gets a leading "0".
            for (int i = 0; i < encryption.length; i++) {
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            s = strBuf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return s;
    }
    /**微信绑定新账号**/
    private void wxLogin() {
        // Binds the "openid" extra to a new account. The current user's head image path, the
        // nickname and the sex are sent as body fields.
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "bindWx");
        if(AppContext.getCurrentUser()!=null){
            requestParams.addBodyParameter("headPath", AppContext.getCurrentUser().getHeadimg());
        }
        if(nickname.getText()!=null||!nickname.getText().equals("")){
            requestParams.addBodyParameter("nickname", nickname.getText().toString());
        }
        if(female.isChecked()){
            requestParams.addBodyParameter("sex", "2");
        } else{
            requestParams.addBodyParameter("sex", "1");
        }
        requestParams.addBodyParameter("weixin_openid", getIntent().getStringExtra("openid"));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The reply is parsed only to confirm that it is JSON, and none of its fields is
                // checked. So any parseable reply saves the WeChat login data with logintag "WX"
                // and opens StartActivity. A failed request leaves the user on this screen with no
                // message.
                String result=responseInfo.result;
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    System.out.println("微信注册结果"+jsonObject);
                    SharedPreferences.Editor editor=sp.edit();
                    if(AppContext.getCurrentUser()!=null){
                        editor.putString("headPath", AppContext.getCurrentUser().getHeadimg());
                    }
                    editor.putString("nickname", nickname.getText().toString());
                    editor.putString("weixin_openid", getIntent().getStringExtra("openid"));
                    editor.putString("logintag","WX");
                    editor.commit();
                    Intent intent = new Intent();
                    intent.putExtra("loginflag", "WX").putExtra("weixin_openid", getIntent().getStringExtra("openid"));
                    intent.setClass(PersonInfoActivity.this, StartActivity.class);
                    startActivity(intent);
                    finish();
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
     * Codes 101 and 102 match the request codes set in uploadImag. Results other than RESULT_OK
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:// Gallery
                Bitmap bmp = null;
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    // Resolves the picked content Uri to a file path through the DATA column. If
                    // the cursor is null, imagepath keeps its previous value.
                    Cursor cursor = managedQuery(uri, projection, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        imagepath = cursor.getString(columnIndex);
                        System.out.println("imageFilePath-----相册"+imagepath);
                    }
                    getContentResolver();
                    try {
                        bmp = BitmapFactory.decodeFile(imagepath);
                        // 设置图片
                        headimg.setImageBitmap(bmp);
                        // 压缩到新地址
                        String tempImagepath=AppContext.dirpath+"filename"+System.currentTimeMillis()+".jpg";
                        // When recompression succeeds, imagepath points at the smaller copy, so
                        // regLogin uploads it instead of the gallery original. When it fails, the
                        // original path is kept.
                        if (compressImage_Bitmap(imagepath, tempImagepath, 80) != null) {
                            imagepath=tempImagepath;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:// camera
                if (resultCode == RESULT_OK) {
                    String tempImagepath=AppContext.dirpath+"filename"+System.currentTimeMillis()+".jpg";
                    // imagepath was set when the camera was launched, and the camera wrote the
                    // photo there. It is replaced by the recompressed copy, which is what the
                    // preview then shows.
                    if (compressImage_Bitmap(imagepath, tempImagepath, 80) != null) {
                        imagepath=tempImagepath;
                    }
                    // 显示在图片上面
                    Bitmap bm = BitmapFactory.decodeFile(imagepath);
                    headimg.setImageBitmap(bm);
                }
                break;
        }
    }

    /**
     * Downsamples the source through getSmallBitmap and writes it as JPEG at the given quality
     * (callers pass 80) to targetPath. Missing parent directories are created, or an existing file
     * is deleted first. Any exception yields null, including a source that fails to decode, since
     * compress on a null bitmap throws. Callers take null as the sign to keep the original path.
     */
    public static Bitmap compressImage_Bitmap(String filePath, String targetPath, int quality) {
        Bitmap bm = getSmallBitmap(filePath);
        File outputFile = new File(targetPath);
        try {
            if (!outputFile.exists()) {
                outputFile.getParentFile().mkdirs();
            } else {
                outputFile.delete();
            }
            FileOutputStream out = new FileOutputStream(outputFile);
            bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            return null;
        }
        return bm;
    }



    /**** 根据图片的filePath, 获取到一个压缩后的图片对象 *****/
    public static Bitmap getSmallBitmap(String filePath) {
        // Decodes twice. The first pass with inJustDecodeBounds fills outWidth and outHeight
        // without allocating pixels, and those sizes pick a sample size against 480x800. The
        // second pass decodes the reduced bitmap; for example, a sample size of 2 halves each
        // dimension.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**** 压缩图片 - 计算出 inSampleSize 的值* @param options    图片的长和宽* @param reqWidth   需要生成的图片的宽度* @param reqHeight  需要生成的图片的高度* @return inSampleSize 的值*/
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {// 源图片的高度和宽度
        // Rounds the width ratio to 480 and the height ratio to 800 and keeps the smaller one. For
        // example, 3000 wide by 4000 high gives round(6.25)=6 and round(5.0)=5, so the result is
        // 5. An image within both limits keeps 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

        enum InputType {
            NONE, LOGIN, SIGN_UP
        }
}

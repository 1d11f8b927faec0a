/*
 * Lets the current user change their nickname and avatar over a looping full-screen background
 * video, whose app name fades in and then out. onCreate copies the bundled video into private
 * storage once, starts playback and the fade, and calls initView to fill the form from
 * AppContext.getCurrentUser(). The avatar dialog launches the camera (request 102) or the gallery
 * (request 101). onActivityResult shows the picked image, shrinks it through getSmallBitmap and
 * compressImage_Bitmap, and keeps the resulting path in imageFilePath. saveModify then posts
 * user_id, the nickname and that file with HttpUtils, copies the returned user data into the
 * current user on success, and finishes with RESULT_OK.
 */
package com.evvito.personal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.BaseActivity;
import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.widget.WheelView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息修改
 *
 */
public class PersonalInfoModifyActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Kept for the avatar dialog builder, because inside the anonymous click listener `this` is
     * the listener, not the activity.
     */
    Context context ;
    private TextView contxt;
    RelativeLayout pic;
    private RoundedImageView person_pic ;
    private ImageView back ;
    private EditText person_name ;

    private SharedPreferences sp;
    private TextView tv;

    private String namestr ;

    /**
     * This runs when the activity object is constructed, before onCreate, so
     * AppContext.getCurrentUser() must already return a user by then; the province field below has
     * the same requirement.
     */
    private String citystr =AppContext.getCurrentUser().getCity();
    private String url ;
    private String imgstr ;
    private String qqstr ;
    private String province= AppContext.getCurrentUser().getProvince();
    private WheelView city,country;
    private EditText person_height,person_weight ,person_yy,person_qq;
    private TextView person_birth;
    private TextView person_city;
    private Calendar c;
    private DatePickerDialog datedialog;
    public static final String VIDEO_NAME = "login_video.mp4";
    private TextView person_sex , appName;
    private boolean scrolling = false;
    private List<String> mListType = new ArrayList<String>();
    private RelativeLayout re_city;

    private String sexstr;
    private String birthstr;
    private String YEARstr="" ;
    private String MONTHstr="" ;
    private int age = 0;
    private String heightstr;
    private String weightstr;
    private String yystr;

    private String user_id;
    private Button save;
    private Button button_ok;
    int height;
    int width;

    /**
     * saveModify posts the multipart profile update to this endpoint. The JSON reply carries
     * message_code, message_info and a data object.
     */
    private String URL = "http://203.0.113.10/evvito/index.php?t=update" ;
    private String imgurl = "http://203.0.113.10/evvito/" ;
    RequestParams params;
    private String URL2 = "http://203.0.113.10/evvito/index.php";
    /**
     * Shared by the avatar picker, onActivityResult and saveModify. The camera branch sets it
     * before launching, onActivityResult swaps it for the compressed copy, and saveModify uploads
     * the file it names as headimg. If it is null or empty, no new avatar is sent.
     */
    String imageFilePath;
    Uri imageFileUri;
    File file;
    private InputType inputType = InputType.NONE;


    private VideoView mVideoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info_modify);

        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        context = this;


        // getFileStreamPath resolves the name inside the app's private files directory. The raw
        // video is copied there on the first run and reused on later launches.
        File videoFile = getFileStreamPath(VIDEO_NAME);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);

        if (!videoFile.exists()) {

            videoFile = copyVideoFile();

        }
        playVideo(videoFile);
        playAnim();

        params = new RequestParams();
        initView() ;
    }

    @Override
    public void initView() {
        person_pic = (RoundedImageView)findViewById(R.id.ac_iv_person_pic);
        url = AppContext.getCurrentUser().getHeadimg();
        // The stored avatar stays on screen until a new picture is picked or captured;
        // onActivityResult then replaces it with setImageBitmap.
        setImageForImageView(url,person_pic);

        pic = (RelativeLayout) findViewById(R.id.relative_pic);
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String items[] = new String[] {getString(R.string.takephoto),getString(R.string.localpic)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Index 0 is the camera entry and any other index is the gallery,
                        // following the order of the items array above.
                        if(which == 0) {
                            // 拍照
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                // The timestamp gives every capture a new file name. The path is
                                // stored before launching because EXTRA_OUTPUT makes the camera
                                // write to this file, and case 102 in onActivityResult reads it
                                // from the field.
                                imageFilePath = Environment.getExternalStorageDirectory()
                                        .getAbsolutePath()
                                        + "/filename"
                                        + System.currentTimeMillis() + ".jpg";

                                File temp = new File(imageFilePath);
                                System.out.println("imageFilePath-----拍照" + imageFilePath);
                                imageFileUri = Uri.fromFile(temp);
                                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                                // onActivityResult treats request code 102 as the camera result
                                // and 101, used below, as the gallery result.
                                startActivityForResult(it, 102);
                            } else {
                                Toast.makeText(PersonalInfoModifyActivity.this,"拍照失败",Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            // 相册
                            Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                            albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(albumIntent, 101);
                        }

                    }
                });
                builder.create().show();
            }
        });

        person_name = (EditText)findViewById(R.id.ac_ed_person_name);
        person_name.setText(AppContext.getCurrentUser().getNickname());

        save = (Button)findViewById(R.id.bt_personal_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModify();
            }
        });


    }

    private void setImageForImageView(String url, ImageView person_pic) {
        //根据url加载头像
        ImageLoaderUtil.courseImageLoader(person_pic ,url);
    }

    @Override
    protected void onDestroy() {
        // stopPlayback ends the looping background video and releases its player when the screen
        // is destroyed.
        super.onDestroy();
        //Make sure we stop video and release resources when activity is destroyed.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {

        mVideoView.setVideoPath(videoFile.getPath());

        //Set video to full screen.
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //Starts playback as soon as the media source is ready for playback.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                //Loop video
                mediaPlayer.setLooping(true);
                // Looping is set in onPrepared because the MediaPlayer is only handed over once
                // the source is ready. After that, playback repeats until onDestroy stops it.
                mediaPlayer.start();
            }
        });
    }

    /**
     * Doing animation
     */
    private void playAnim() {

        // Alpha goes from 0 to 1 over 4000 ms, then repeats once in reverse. The name therefore
        // fades in and back out over 8 seconds in total, and the end listener then hides it.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1.0f);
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

    /**
     * Copy video from raw to app folder.
     */
    @NonNull
    private File copyVideoFile() {

        try {
            // Copies the bundled raw video in 1024-byte chunks into a private file under the name
            // onCreate looks up. IO errors are only printed, so the existence check below decides
            // whether the copy succeeded.
            FileOutputStream outputStream = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream is = this.getResources().openRawResource(R.raw.login_video);
            byte buff[] = new byte[1024];
            int len = -1;
            while ((len = is.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
            }
            outputStream.close();
            is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            // Thrown when no file exists after the copy, which makes onCreate fail instead of
            // trying to play a missing video.
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 101:
                if(resultCode == RESULT_OK) {
                    // Gallery result: the content Uri is turned into a file path through the
                    // MediaStore DATA column. If the query returns no cursor, imageFilePath keeps
                    // whatever value it had before.
                    Uri uri = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = managedQuery(uri, projection, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        imageFilePath = cursor.getString(columnIndex);
                        System.out.println("imageFilePath-----相册" + imageFilePath);
                    }
                    getContentResolver();
                    try {
                        // The picked original is shown first. It is then compressed at quality 80
                        // into AppContext.dirpath under a timestamped name. imageFilePath switches
                        // to the copy only when compression returns a bitmap; otherwise the
                        // original file is uploaded. Any exception is printed and swallowed.
                        Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
                        person_pic.setImageBitmap(bmp);
                        String filepath = AppContext.dirpath + "filename" + System.currentTimeMillis() + ".jpg";
                        if (compressImage_Bitmap(imageFilePath, filepath,80) != null) {
                            imageFilePath = filepath ;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 102:
                    if(resultCode == RESULT_OK) {
                        // Camera result: the data Intent is not read, because the photo sits at
                        // the path chosen before launch. Unlike the gallery branch, compression
                        // runs first, and the compressed file is what gets displayed.
                        System.out.println("显示图片路径"+imageFilePath);

                        String filepath = AppContext.dirpath + "filename" + System.currentTimeMillis() + ".jpg";
                        if (compressImage_Bitmap(imageFilePath, filepath,80) != null) {
                            imageFilePath = filepath ;
                        }

                        System.out.println("压缩后图片路径"+imageFilePath);
                        Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
                        person_pic.setImageBitmap(bmp);
                    }
                    break;

                default:
                    break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 图片压缩
     */
    public static Bitmap compressImage_Bitmap(String filePath, String targetPath, int quality) {
        // Decodes a downsampled bitmap, prepares the target (creating missing parent directories
        // or deleting an existing file), and writes the bitmap as JPEG at the given quality. Any
        // exception, including a null bitmap from an unreadable source, returns null, and callers
        // then keep the source path.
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

    /*
 *
 * 根据路径获得突破并压缩返回bitmap用于显示
 *
 * @param filePath
 *
 * @return
 */
    public static Bitmap getSmallBitmap(String filePath) {
        // The first decode pass, with inJustDecodeBounds set, only fills outWidth and outHeight
        // and allocates no pixels. The sample size is derived from them for a 480 by 800 target,
        // and the second pass decodes the pixels. It returns null if the file cannot be decoded.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * * Calculate an inSampleSize for use in a
     * {@link BitmapFactory.Options} object when decoding bitmaps using the
     * decode* methods from {@link BitmapFactory}. This implementation
     * calculates the closest inSampleSize that will result in the final decoded
     * bitmap having a width and height equal to or larger than the requested
     * width and height. This implementation does not ensure a power of 2 is
     * returned for inSampleSize which can be faster when decoding but results
     * in a larger bitmap which isn't as useful for caching purposes.
     *
     * @param options
     *            An options object with out* params already populated (run
     *            through a decode*
     *            method with inJustDecodeBounds==true
     * @param reqWidth
     *            The requested width of the resulting bitmap
     * @param reqHeight
     *            The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Example: for an image 1080 wide and 1920 high, with 480 by 800 requested, widthRatio is
        // round(2.25) = 2 and heightRatio is round(2.4) = 2. So 2 is returned and the decode comes
        // out at about 540 by 960. An image within both limits, such as 400 by 600, keeps 1.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    @Override
    public void updateUi(Message msg) {

    }



    private void saveModify() {
        // A fresh RequestParams is built on every save, so parameters from an earlier attempt are
        // not sent again.
        params = new RequestParams();

        // The nickname must be non-blank after trimming, but the untrimmed text is what gets
        // posted.
        if(person_name.getText().toString()!=null && !person_name.getText().toString().trim().equals("")){
            namestr = person_name.getText().toString();
            user_id = AppContext.getCurrentUser().getUserID();
            if (namestr!=null&&!namestr.trim().equals("")){

                    params.addBodyParameter("user_id", user_id);
                    // headimg is attached as a multipart file only when a picture was picked or
                    // captured. Otherwise only user_id and nickname are posted.
                    if(imageFilePath!=null&&!imageFilePath.equals("")){
                        System.out.println("图片地址"+imageFilePath);
                        params.addBodyParameter("headimg", new File(imageFilePath), "image/jpg");
                        System.out.println("11111111111111111111111");
                    }

                    params.addBodyParameter("nickname",namestr);

                    // Uses a 30-second timeout, and the default HTTP cache expiry is set to 0 for
                    // this client.
                    HttpUtils httpUtils = new HttpUtils(30 * 1000);
                    httpUtils.configDefaultHttpCacheExpiry(0);
                    httpUtils.send(HttpRequest.HttpMethod.POST, URL, params,new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String s = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(s);

                                // Only a message_code of "1" counts as success. Any other code
                                // shows message_info as a toast, and the screen stays open.
                                if(jsonObject.getString("message_code").equals("1"))
                                {
                                    // Every field of the returned data object overwrites the
                                    // in-memory current user, so later reads of
                                    // AppContext.getCurrentUser() see the server's values,
                                    // including the new headimg. getString throws JSONException
                                    // for a missing key, and the catch below then skips the
                                    // remaining setters and finish(). rideyuan and grade are
                                    // parsed as integers.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    AppContext.getCurrentUser().setUserID(data.getString("id"));
                                    AppContext.getCurrentUser().setUsername(data.getString("username"));
                                    AppContext.getCurrentUser().setPassword(data.getString("password"));
                                    AppContext.getCurrentUser().setNickname(data.getString("nickname"));
                                    AppContext.getCurrentUser().setScore(data.getString("score"));
                                    AppContext.getCurrentUser().setHeadimg(data.getString("headimg"));
                                    AppContext.getCurrentUser().setSex(data.getString("sex"));
                                    AppContext.getCurrentUser().setAge(data.getString("age"));
                                    AppContext.getCurrentUser().setYear(data.getString("year"));
                                    AppContext.getCurrentUser().setMonth(data.getString("month"));
                                    AppContext.getCurrentUser().setWeight(data.getString("weight"));
                                    AppContext.getCurrentUser().setHeight(data.getString("height"));
                                    AppContext.getCurrentUser().setProvince(data.getString("province"));
                                    AppContext.getCurrentUser().setCity(data.getString("city"));
                                    AppContext.getCurrentUser().setAddress(data.getString("address"));
                                    AppContext.getCurrentUser().setQq(data.getString("qq"));
                                    AppContext.getCurrentUser().setYy(data.getString("yy"));
                                    AppContext.getCurrentUser().setCreate_time(data.getString("create_time"));
                                    AppContext.getCurrentUser().setUpdate_time(data.getString("update_time"));
                                    AppContext.getCurrentUser().setMedal(data.getString("medal"));
                                    AppContext.getCurrentUser().setRideyuan(Integer.parseInt(data.getString("rideyuan")));
                                    AppContext.getCurrentUser().setGrade(Integer.parseInt(data.getString("grade")));
                                    AppContext.getCurrentUser().setMileage(data.getString("mileage"));

                                    // RESULT_OK reaches a caller only if it started this screen
                                    // for a result. The soft keyboard is hidden through pic's
                                    // window token before the activity finishes.
                                    PersonalInfoModifyActivity.this.setResult(RESULT_OK);


                                    //隐藏软键盘
                                    InputMethodManager  imm = (InputMethodManager)pic.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(pic.getWindowToken() ,0);
                                    PersonalInfoModifyActivity.this.finish();


                                }else{
                                    Toast.makeText(PersonalInfoModifyActivity.this,jsonObject.getString("message_info"),Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // On a network failure the message is only printed; no toast is shown,
                            // and the screen stays open.
                            System.out.println("s-------------------"+s);
                        }
                    });


                }
                    else {
                        Toast.makeText(this, getString(R.string.nicknamenotfill), Toast.LENGTH_SHORT).show();
                    }

            }else{
                // For a blank or whitespace-only nickname, nothing is sent.
                Toast.makeText(this, getString(R.string.nicknameempty), Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    public void onClick(View v) {
    }

    enum InputType{NONE,LOGIN,SIGN_UP}

}

/*
 * Shows a form for creating a match over a looping background video, checks the entered values and
 * posts them to the server at AppContext.url. initView binds the views and shows or hides rows by
 * the chosen start mode and match type, and onClick sends taps to the map list fetch, the time
 * dialogs, the round list or the submit. getData and the round choice both fill linesstr and open
 * the shared drop-down in showPopupwindow, where a pick on the map field also sets mapid. The time
 * dialog writes starttimestr and endtimestr, which createMatchGame compares with TimeCompare
 * before sending. A reply code of 1 closes the screen with RESULT_OK.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.VideoView;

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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGameMatchActivity extends BaseActivity implements View.OnClickListener {

    private TextView appName;
    private VideoView mVideoView;
    /**
     * Name of the app-private copy of the raw video. initView looks it up with getFileStreamPath
     * and copyVideoFile writes it with openFileOutput, so both must use this same name.
     */
    public static final String VIDEO_NAME = "login_video.mp4";

    private EditText et_matchname, et_mileage;
    private RadioGroup starttype,matchtype;
    private RadioButton rb_quan,rb_mileage,rb_manual,rb_automatic;
    private Button timesure, creatematch;
    private TextView  txt_lineselect, txt_startselect, txt_endselect,txt_roundselect;
    private TableRow starttime, endtime,mileageselect,roundselect;

    private PopupWindow typeSelectPopup;
    private AlertDialog dialog;

    private String hourstr;
    private String minutestr;
    /**
     * Time text built by the picker dialog in H:mm:ss form with the minute padded, e.g. 14:05:00.
     * The confirm button copies it into starttimestr or endtimestr, which stay null until a time
     * is confirmed and are sent as start_time and end_time.
     */
    private String timestr;
    private String starttimestr, endtimestr;

    private InputType inputType = InputType.NONE;
    /**
     * Id of the chosen map, parsed from lineidstr when a map is picked. 0 means no map is picked
     * yet, and createMatchGame refuses to send while it is 0.
     */
    private int mapid=0;

    /**
     * Items of the shared drop-down. getData fills it with map names and the round tap fills it
     * with "1" to "20", so whichever opened the popup last owns its content. lineidstr holds the
     * map ids at the same positions as the names.
     */
    private List<String> linesstr;
    private List<String> lineidstr;
    /**
     * Picker hour and minute, reset to the current time each time the dialog opens and then
     * updated by the picker listener.
     */
    private int hour;
    private int minute;
    /**
     * One list view reused by every popup; showPopupwindow gives it a new adapter and a new click
     * listener on each call.
     */
    private ListView mTypeLv;
    private ArrayAdapter<String> popupAdapter;

    /**
     * Sent as start_model. With the default 2, createMatchGame asks for no times until the
     * automatic button switches it to 1.
     */
    private int startModeTag=2;//1是自动，2是手动
    /**
     * Sent as match_type. It decides whether match_loop from the round picker or match_miles from
     * the mileage field is required.
     */
    private int matchTypeTag=1;// 1是圈数，3是里程

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_creatematchgame);
        initView();
    }

    @Override
    public void initView() {
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name); //视屏播放

        // The raw video is copied to private storage only when no copy exists yet; later launches
        // reuse the existing file.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();
        et_matchname= (EditText) findViewById(R.id.et_matchname);
        et_mileage= (EditText) findViewById(R.id.et_mileage);
        creatematch= (Button) findViewById(R.id.creatematch);
        creatematch.setOnClickListener(this);

        txt_lineselect= (TextView) findViewById(R.id.txt_lineselect);
        txt_lineselect.setOnClickListener(this);
        txt_startselect= (TextView) findViewById(R.id.select_starttime);
        txt_endselect= (TextView) findViewById(R.id.select_endtime);
        txt_roundselect= (TextView) findViewById(R.id.txt_roundselect);
        txt_roundselect.setOnClickListener(this);
        starttype= (RadioGroup) findViewById(R.id.radiogrouptype);

        matchtype= (RadioGroup) findViewById(R.id.radiogroupmatch);
        rb_quan= (RadioButton) findViewById(R.id.rb_quan);
        rb_mileage= (RadioButton) findViewById(R.id.rb_mileage);
        roundselect= (TableRow) findViewById(R.id.roundselect);
        mileageselect= (TableRow) findViewById(R.id.mileageselect);

        // Checking a match type swaps the selected background image between the two buttons and
        // shows only the input row that type needs: the round picker for 1, the mileage field for
        // 3.
        matchtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rb_quan:
                        matchTypeTag=1;
                        rb_mileage.setBackgroundResource(R.mipmap.image_choose);
                        rb_quan.setBackgroundResource(R.mipmap.image_choose_sel);
                        mileageselect.setVisibility(View.GONE);
                        roundselect.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb_mileage:
                        matchTypeTag=3;
                        rb_quan.setBackgroundResource(R.mipmap.image_choose);
                        rb_mileage.setBackgroundResource(R.mipmap.image_choose_sel);
                        roundselect.setVisibility(View.GONE);
                        mileageselect.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        starttime= (TableRow) findViewById(R.id.starttime);
        starttime.setOnClickListener(this);
        endtime= (TableRow) findViewById(R.id.endtime);
        endtime.setOnClickListener(this);
        rb_manual= (RadioButton) findViewById(R.id.rb_manual);
        rb_automatic= (RadioButton) findViewById(R.id.rb_automatic);
        // Automatic start (1) shows the start and end time rows. Manual start (2) hides them, and
        // createMatchGame then sends no times.
        starttype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rb_manual:
                        startModeTag=2;
                        rb_automatic.setBackgroundResource(R.mipmap.image_choose);
                        rb_manual.setBackgroundResource(R.mipmap.image_choose_sel);
                        starttime.setVisibility(View.GONE);
                        endtime.setVisibility(View.GONE);
                        break;
                    case R.id.rb_automatic:
                        startModeTag=1;
                        rb_manual.setBackgroundResource(R.mipmap.image_choose);
                        rb_automatic.setBackgroundResource(R.mipmap.image_choose_sel);
                        starttime.setVisibility(View.VISIBLE);
                        endtime.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Created once here and reused as the popup content by each showPopupwindow call.
        mTypeLv = new ListView(this);
        // The list is 500 pixels wide and as tall as its items.
        mTypeLv.setLayoutParams(new ViewGroup.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Left empty; this screen handles its server replies inside the request callbacks instead.
     */
    @Override
    public void updateUi(Message msg) {
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the views registered in initView. The map field fetches its list
        // from the server before showing it, while the round field builds its list locally.
        switch (v.getId()){
            case R.id.txt_lineselect://选择路线
                getData();
                break;
            case R.id.starttime:
                showTimeDialog(txt_startselect);
                break;
            case R.id.endtime:
                showTimeDialog(txt_endselect);
                break;
            case R.id.txt_roundselect:
                // Rebuilds the shared list with the round counts "1" to "20", replacing any map
                // names left from getData; index i holds the text i+1.
                linesstr=new ArrayList<>();
                for (int i=0;i<20;i++){
                    linesstr.add(i,""+(i+1));
                }
                showPopupwindow(txt_roundselect);
                break;
            case  R.id.creatematch://创建比赛
                createMatchGame();
                break;
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a toast, sending nothing:
     * name, logged-in user, user id, map, then times for an automatic start, then rounds or miles
     * by match type. For a manual start and a round match with 5 rounds, the body holds t, name,
     * user_id, map_id, start_model=2, match_type=1 and match_loop=5.
     */
    private void createMatchGame() {
        RequestParams rp = new RequestParams();
        rp.addBodyParameter("t", "create3DMatch");
        if (et_matchname.getText()!=null && !et_matchname.getText().toString().equals("") ){
            rp.addBodyParameter("name", et_matchname.getText().toString());
            // A null user and a user without an id both get the login toast.
            if (AppContext.getCurrentUser()!=null){
                if (!TextUtils.isEmpty(AppContext.getCurrentUser().getUserID())){
                    rp.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
                    if (mapid!=0){
                        rp.addBodyParameter("map_id", mapid+"");
                        rp.addBodyParameter("start_model", startModeTag+"");
                       // Only an automatic start needs both times, and the end must be later than
                       // the start.
                       if (startModeTag==1){
                           if (starttimestr!=null && !starttimestr.equals("") && endtimestr!=null && !endtimestr.equals("")){
                               // TimeCompare returns the order of start against end. Equal times,
                               // or a start of 18:00:00 with an end of 09:00:00, both give 0 or
                               // more and are refused.
                               if (TimeCompare(starttimestr,endtimestr)>=0){
                                   Toast.makeText(CreateGameMatchActivity.this, getString(R.string.timeillegal),Toast.LENGTH_SHORT).show();
                                   return;
                               }
                               rp.addBodyParameter("start_time",starttimestr);
                               rp.addBodyParameter("end_time",endtimestr);
                           }else{
                               Toast.makeText(CreateGameMatchActivity.this, getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
                               return;
                           }
                       }
                        rp.addBodyParameter("match_type", matchTypeTag+"");
                       // Round matches send the picked count as match_loop. Mileage matches send
                       // the typed text as match_miles as it stands.
                       if (matchTypeTag==1){
                           if (!TextUtils.isEmpty(txt_roundselect.getText())){
                               if (txt_roundselect.getText().toString().equals("")){
                                   Toast.makeText(CreateGameMatchActivity.this, getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
                                   return;
                               }
                               rp.addBodyParameter("match_loop", txt_roundselect.getText().toString());
                               System.out.println("match_loop"+txt_roundselect.getText().toString());
                           }else{
                               Toast.makeText(CreateGameMatchActivity.this, getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
                               return;
                           }
                       } else{
                           if (!TextUtils.isEmpty(et_mileage.getText())){
                               if (et_mileage.getText().toString().equals("")){
                                   Toast.makeText(CreateGameMatchActivity.this, getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
                                   return;
                               }
                               rp.addBodyParameter("match_miles", et_mileage.getText().toString());
                           }else{
                               Toast.makeText(CreateGameMatchActivity.this, getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
                               return;
                           }
                       }

                        // send returns at once; the callbacks run later, after this method has
                        // returned.
                        HttpUtils httputil = new HttpUtils();
                        httputil.send(HttpRequest.HttpMethod.POST,AppContext.url, rp, new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                System.out.print("创建结果"+responseInfo.result);
                                try {
                                    // The reply's message_info is shown; only a message_code of
                                    // 1 sets RESULT_OK and closes the screen, so a refused match
                                    // leaves the form open.
                                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                                    Toast.makeText(CreateGameMatchActivity.this, jsonObject.getString("message_info"),Toast.LENGTH_SHORT).show();
                                    if (jsonObject.getInt("message_code")==1){
                                        CreateGameMatchActivity.this.setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {

                            }
                        });
                    }else
                        Toast.makeText(CreateGameMatchActivity.this, getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
                }else
                    Toast.makeText(CreateGameMatchActivity.this, getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
            }else
                Toast.makeText(CreateGameMatchActivity.this, getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
        }else
            Toast.makeText(CreateGameMatchActivity.this, getString(R.string.datanotice),Toast.LENGTH_SHORT).show();
    }

    //比较今日时间
    private int TimeCompare(String time1, String time2) {
        // Both strings are parsed with the HH:mm:ss pattern, which puts them on the same base day,
        // so the Calendar comparison orders times of day only. 09:05:00 against 10:00:00 gives a
        // negative result, and equal times give 0.
        int result=0;
        DateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try
        {

            c1.setTime(df.parse(time1));
            c2.setTime(df.parse(time2));

        } catch (ParseException e)
        {
            System.err.println("格式不正确");
        } result = c1.compareTo(c2);
        if (result == 0)
            System.out.println("c1相等c2");
        else if (result < 0)
            System.out.println("c1小于c2");
        else
            System.out.println("c1大于c2");

        return result;
    }

    //显示时间选择器
    private void showTimeDialog(final TextView textview) {
        // A new dialog is built for each tap. Its layout is set on the window after show, and the
        // picker and confirm button are looked up in that window, so those lookups must come after
        // setContentView.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.getWindow().setContentView(R.layout.item_timepicker);
        // timestr starts at the current time, so confirming without moving the picker still stores
        // a value. 14:05 becomes 14:05:00, while the hour is not zero-padded, so 9:30 becomes
        // 9:30:00.
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        if(minute<10){
            timestr=hour+":0"+minute+":00";
        }else {
            timestr=hour+":"+minute+":00";
        }
        TimePicker timepicker = (TimePicker) dialog.getWindow().findViewById(R.id.timepicker);
        timepicker.setIs24HourView(true);
        timepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // The parameter minute hides the field, so the field is written through the outer
                // instance.
                hour = hourOfDay;
                CreateGameMatchActivity.this.minute = minute;
                hourstr = Integer.toString(hour);
                minutestr = Integer.toString(CreateGameMatchActivity.this.minute);
                // Minutes below 10 get a leading zero, so 7 gives 14:07:00, matching the HH:mm:ss
                // pattern that TimeCompare parses.
                if(Integer.parseInt(minutestr)<10){
                    timestr=hourstr+":0"+minutestr+":00";
                }else {
                    timestr=hourstr+":"+minutestr+":00";
                }
            }
        });
        timesure = (Button) dialog.getWindow().findViewById(R.id.time_sure);
        timesure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                // The target view decides which field is stored. Only the start and end views
                // update starttimestr or endtimestr, and each dialog is bound to one of them.
                if (textview.equals(txt_startselect)) {
                    starttimestr=timestr;
                } else if (textview.equals(txt_endselect)) {
                    endtimestr=timestr;
                }
                textview.setText(timestr);
                dialog.dismiss();
            }
        });
    }

    private void getData() {
        // Both lists are reset before the request so names and ids from an earlier fetch do not
        // stay in the popup. They are filled together, keeping name i and id i at the same index.
        linesstr = new ArrayList<>();
        lineidstr = new ArrayList<>();
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getMatchMaps");
        if (AppContext.getCurrentUser()!=null)
            params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(500);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo){
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // Map entries are read only when message_code is 1; otherwise the popup still
                    // opens, with an empty list.
                    if (jsonObject.getInt("message_code") == 1) {
                        JSONArray jsonarray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonarray.length(); i++) {
                            String id = jsonarray.getJSONObject(i).getString("id");
                            String mapname = jsonarray.getJSONObject(i).getString("mapname");
                            linesstr.add(mapname);
                            lineidstr.add(id);
                        }
                    }
                    showPopupwindow(txt_lineselect);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    //下拉选择显示
    private void showPopupwindow(final TextView textview) {
        // Each call builds a new adapter over the current linesstr and a new focusable popup
        // around the shared list view, shown below the tapped field.
        popupAdapter = new ArrayAdapter<String>(this, R.layout.popup_text_item, linesstr);
        mTypeLv.setAdapter(popupAdapter);
        typeSelectPopup = new PopupWindow(mTypeLv, 500, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        typeSelectPopup.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.black));
        typeSelectPopup.setWidth(500);
        typeSelectPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        typeSelectPopup.showAsDropDown(textview);
        typeSelectPopup.setFocusable(true);
        typeSelectPopup.setOutsideTouchable(true);
        // The listener is set again on each call so it refers to this call's textview. Only the
        // map field also reads lineidstr at the same position and parses it into mapid; a round
        // pick just sets the text.
        mTypeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String value = linesstr.get(position);
                if (textview.equals(txt_lineselect)) {
                    mapid=Integer.parseInt(lineidstr.get(position));
                }
                textview.setText(value);
                typeSelectPopup.dismiss();
            }
        });
    }


    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    @NonNull
    private File copyVideoFile() {
        // copy video file to phone from res/raw folder
        FileOutputStream fos;
        try {
            // The raw resource is streamed into the private file 1024 bytes at a time until read
            // returns -1. For example, a 2500-byte video takes three writes of 1024, 1024 and 452
            // bytes.
            fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);

            byte[] buff = new byte[1024];
            int len;

            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            in.close();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Copy errors are only printed, so this existence check decides what happens next: with no
        // file the method throws instead of returning a path to play.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have " +
                    "welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped when the screen is destroyed so the looping video does not keep
        // playing.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Looping is turned on and playback started once the player is prepared, so the video
        // repeats until onDestroy stops it.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.start();
            }
        });
    }

    private void playAnim(){
        // The title fades from transparent to opaque over 4000 ms and, with one reverse repeat,
        // back to transparent over another 4000 ms. After these 8 seconds the end listener hides
        // it. The listener is attached after start, and it still fires because the animation ends
        // later.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0.0F, 1.0F);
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

}

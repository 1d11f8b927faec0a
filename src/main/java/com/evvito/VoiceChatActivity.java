/*
 * Records a voice clip into an MP3 through AudioRecorder2Mp3Util, lets the user replay, discard or
 * send it, and lists sent clips for playback. The record button's text and tag hold the state: a
 * tap starts recording, a second tap or the 30-second chronometer check stops it, and later taps
 * alternate between play and pause. Send posts the MP3 with map id, user id and duration in
 * seconds as a multipart POST, and on a nonzero message_code the clip joins the list and the
 * controls reset. audioFilePath, util and mediaPlayer are shared by these handlers, so startRecord
 * has to run before play, cancel or send read the path.
 */
package com.evvito;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.Recorder;
import com.evvito.adapter.ChatListAdapter;
import com.evvito.context.AppContext;
import com.evvito.fragment.DataShowFragment;
import com.evvito.utils.AudioRecorder2Mp3Util;
import com.evvito.utils.MediaPlayerManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//语音聊天界面
public class VoiceChatActivity extends BaseActivity {

    /**
     * Set to this in onCreate before initView, because the adapter and the upload callback's
     * toasts use it.
     */
    private Context context;
    /**
     * Replaced by a new instance at each stop, play tap and upload; the upload's instance supplies
     * the duration stored in the list.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Its base marks the moment recording started, and its ticks drive the 20-second hint and the
     * 30-second auto-stop.
     */
    private Chronometer time;

    /**
     * The text and tag of bt_recoder encode the recorder state; bt_cancel and bt_send are shown
     * only while a finished clip waits.
     */
    private TextView bt_recoder, bt_cancel, bt_send, voicelong;

    /**
     * Grows only after the server accepts an upload, and backs chatListAdapter.
     */
    private ArrayList<Recorder> list;
    private ListView listview;
    /**
     * The row view whose frame animation is running, kept so the next row tap can restore its
     * static image.
     */
    private View animView;
    private ImageView ac_annimotion;
    private AnimationDrawable recordingAnimation;
    private FrameLayout ac_frame;//记录语音时长的控件

    private static final int STATUS_PREPARE = 0;
    private static final int STATUS_RECORDING = 1;
    private static final int STATUS_PAUSE = 2;
    private static final int STATUS_PLAY_PREPARE = 3;
    private static final int STATUS_PLAY_PLAYING = 4;
    private static final int STATUS_PLAY_PAUSE = 5;
    private MediaRecorder mr;
    private ChatListAdapter chatListAdapter;
    private int duration;
    /**
     * MP3 path of the latest recording, set in startRecord and read by playback, cancel, send and
     * upload.
     */
    private String audioFilePath;
    /**
     * Recordings go into a ZhiQi folder under this path, which is read once when the activity
     * object is built.
     */
    private String RECORDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();//录音存放的路径
    /**
     * Upload endpoint; the server-side action name travels in the "t" body parameter.
     */
    private String Url = "http://203.0.113.10/evvito/index.php";
    private ImageView back;
    /**
     * A new instance is made for each recording; onDestroy cleans, closes and nulls it.
     */
    private AudioRecorder2Mp3Util util = null;
    private int status = STATUS_PREPARE;
    /**
     * False until the first recording starts, so cleanFile(3) is skipped only for the first clip.
     */
    private boolean canClean = false;
    private int READ_CONTACTS_REQUEST_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatlist);

        // RECORD_AUDIO is requested asynchronously with code 100, so the screen is built below
        // whether or not it is granted yet.
        boolean isPermit = false;
        if (this.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            isPermit = true;
        }
        if (!isPermit) {
            Toast.makeText(this, "未获得录音权限", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
        }
        context = this;
        initTop(null, "语音聊天");
        // Stays true while this screen is open; the back button and onDestroy set it to false.
        AppContext.isConnectPC = true;
        initView();

    }

    /**
     * Only request code 100 from onCreate is matched; its result leads to no further step because
     * the UI already exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    /**
     * Called once from onCreate after context is set, since the adapter is built with it.
     */
    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.v_im_top_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving closes the socket for the ip and port passed as intent extras before
                // clearing the flag and finishing.
                DataShowFragment dataShowFragment = new DataShowFragment();
                dataShowFragment.closeSocket(getIntent().getStringExtra("ip"), getIntent().getStringExtra("port"));
                AppContext.isConnectPC = false;
                finish();
            }
        });
        listview = (ListView) findViewById(R.id.ac_listview);
        list = new ArrayList<>();
        chatListAdapter = new ChatListAdapter(context, list);
        listview.setAdapter(chatListAdapter);
        ac_annimotion = (ImageView) findViewById(R.id.ac_annimotion);
        // The ImageView's background must be an AnimationDrawable in the layout, or this cast
        // throws.
        recordingAnimation = (AnimationDrawable) this.ac_annimotion.getBackground();
        ac_frame = (FrameLayout) findViewById(R.id.ac_frame);
        time = (Chronometer) findViewById(R.id.ac_time);
        // Worked once at setup, not per tick, so the prefix is fixed; with the base near the
        // current time minutes is 0 and the prefix becomes "00:".
        long minutes = (SystemClock.elapsedRealtime() - this.time.getBase()) / 1000 / 60;//min
        this.time.setFormat("0" + String.valueOf(minutes) + ":%s");//format成 00:00样式
        bt_cancel = (TextView) findViewById(R.id.bt_cancel);
        bt_send = (TextView) findViewById(R.id.bt_send);
        voicelong = (TextView) findViewById(R.id.voice_long);
        bt_recoder = (TextView) findViewById(R.id.ac_recorder_button);
        bt_recoder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Idle state: restart the chronometer at zero, show the timer, and set the text to
                // "正在录音" so the next tap takes the stop branch.
                if (bt_recoder.getText().equals("点击录音")) {
                    time.setBase(SystemClock.elapsedRealtime());
                    time.start();
                    ac_frame.setVisibility(View.VISIBLE);
                    Drawable toppng = getResources().getDrawable(R.mipmap.bt_being);
                    toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                    bt_recoder.setCompoundDrawables(null, toppng, null, null);
                    bt_recoder.setText("正在录音");
                    recordingAnimation.start();
                    startRecord();
                    // Registered again at each recording start, replacing the previous listener.
                    time.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

                        @Override
                        public void onChronometerTick(Chronometer ch) {
                            // The check is strictly greater, so the hint appears on the first tick
                            // past 20000 ms.
                            if (SystemClock.elapsedRealtime() - ch.getBase() > 20 * 1000) {
                                voicelong.setText("语音最大时长30s");
                            }
                            //当录音时间大于30秒时自动停止
                            if (SystemClock.elapsedRealtime() - ch.getBase() > 30 * 1000) {
                                recordingAnimation.stop();
                                time.stop();
                                util.stopRecordingAndConvertFile();
                                util.cleanFile(1);
                                ac_annimotion.setVisibility(View.GONE);
                                bt_cancel.setVisibility(View.VISIBLE);
                                bt_send.setVisibility(View.VISIBLE);
                                Drawable toppng = getResources().getDrawable(R.mipmap.bt_play);
                                toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                                bt_recoder.setCompoundDrawables(null, toppng, null, null);
                                // A prepare failure is only logged here; the play branch builds
                                // its own player before starting.
                                mediaPlayer = new MediaPlayer();
                                try {
                                    mediaPlayer.setDataSource(audioFilePath);
                                    mediaPlayer.prepare();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Empty text plus the "正在播放" tag routes the next tap to the play
                                // branch.
                                bt_recoder.setText("");
                                bt_recoder.setTag("正在播放");
                            }
                        }
                    });

                } else if (bt_recoder.getText().equals("正在录音")) {
                    Drawable toppng = getResources().getDrawable(R.mipmap.bt_play);
                    toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                    bt_recoder.setCompoundDrawables(null, toppng, null, null);
                    time.stop();
                    bt_recoder.setText("");
                    bt_recoder.setTag("正在播放");
                    recordingAnimation.stop();
                    // Recording is stopped and converted before a player is pointed at
                    // audioFilePath.
                    util.stopRecordingAndConvertFile();
                    util.cleanFile(1);
                    ac_annimotion.setVisibility(View.GONE);
                    bt_cancel.setVisibility(View.VISIBLE);
                    bt_send.setVisibility(View.VISIBLE);
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(audioFilePath);
                        mediaPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (bt_recoder.getText().equals("") && bt_recoder.getTag().equals("正在播放")) {
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(audioFilePath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        // On completion the icon and tag go back to ready-to-play, so the next tap
                        // replays the clip.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mediaPlayer.pause();
                                Drawable toppng = getResources().getDrawable(R.mipmap.bt_play);
                                bt_recoder.setTag("正在播放");
                                toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                                bt_recoder.setCompoundDrawables(null, toppng, null, null);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set after starting so the next tap takes the pause branch.
                    bt_recoder.setTag("暂停播放");
                    Drawable toppng = getResources().getDrawable(R.mipmap.bt_pause);
                    toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                    bt_recoder.setCompoundDrawables(null, toppng, null, null);
                } else if (bt_recoder.getText().equals("") && bt_recoder.getTag().equals("暂停播放")) {
                    mediaPlayer.pause();
                    Drawable toppng = getResources().getDrawable(R.mipmap.bt_play);
                    bt_recoder.setTag("正在播放");
                    toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                    bt_recoder.setCompoundDrawables(null, toppng, null, null);
                }
            }
        });
        // Discards the clip: playback stops, the file is deleted and the button returns to idle;
        // the stale tag is harmless because the idle branch tests the text first.
        bt_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                ac_frame.setVisibility(View.GONE);
                File file = new File(audioFilePath);
                file.delete();
                bt_cancel.setVisibility(View.GONE);
                bt_send.setVisibility(View.GONE);
                bt_recoder.setText("点击录音");
                Drawable toppng = getResources().getDrawable(R.mipmap.bt_prepare);
                toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                bt_recoder.setCompoundDrawables(null, toppng, null, null);
            }
        });
        // Sends only if the file exists; the controls are reset later by the upload callback, and
        // only on success.
        bt_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                File file = new File(audioFilePath);
                if (file.exists()) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    uploadRecordFile();
                }
            }
        });
        // Restores the previously animated row, animates the tapped row and plays its file through
        // MediaPlayerManager.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //播放动画 (帧动画的使用)
                if (animView != null) {
                    animView.setBackgroundResource(R.mipmap.image_3anim);
                    animView = null;
                }
                animView = view
                        .findViewById(R.id.id_recoder_anim);
                animView.setBackgroundResource(R.drawable.itemchat_annimotion);
                AnimationDrawable animation = (AnimationDrawable) animView
                        .getBackground();
                animation.start();
                //播放录音
                MediaPlayerManager.playSound(list.get(position).filePath,
                        new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // animView is the most recently tapped row, so completion resets
                                // that row's icon.
                                animView.setBackgroundResource(R.mipmap.image_3anim);
                            }
                        });
            }
        });
    }

    /**
     * Handles no messages; nothing is posted to this screen.
     */
    @Override
    public void updateUi(Message msg) {
    }

    private void startRecord() {
        //开始录音
        ac_annimotion.setVisibility(View.VISIBLE);
        // Creates the folder on first use; both file names below share it.
        File file = new File(RECORDPATH + "/ZhiQi/");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The timestamp is read separately for each path, so the raw and MP3 names can differ by a
        // millisecond.
        final String mp3FilePath = RECORDPATH + "/ZhiQi/" + "voice" + System.currentTimeMillis() + ".mp3";
        String rawFilePath = RECORDPATH + "/ZhiQi/" + "voice" + System.currentTimeMillis() + ".raw";
        audioFilePath = mp3FilePath;
        util = new AudioRecorder2Mp3Util(null, rawFilePath, mp3FilePath);
        if (util == null) util = new AudioRecorder2Mp3Util(null, rawFilePath, mp3FilePath);
        // From the second recording onward, cleanFile(3) runs on the new util before recording
        // starts.
        if (canClean) {
            util.cleanFile(3);
        }
        util.startRecording();
        canClean = true;
    }

    /**
     * 上传音频文件到服务器
     */
    private void uploadRecordFile() {
        // Multipart body: action name, map_id from an int intent extra (getExtras must not be
        // null), user_id when logged in, the MP3 and its duration.
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "addMapChatMessage");
        params.addBodyParameter("map_id", "" + getIntent().getExtras().getInt("map_id"));
        if (AppContext.getCurrentUser() != null) {
            params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        }
        if (audioFilePath != null) {
            params.addBodyParameter("audio_url", new File(audioFilePath), "audio/mp3");
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioFilePath);
                mediaPlayer.prepare();
                // Integer division truncates, so 12345 ms becomes "12".
                params.addBodyParameter("duration", "" + mediaPlayer.getDuration() / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HttpUtils httpUtils = new HttpUtils();
        // Expiry 0 keeps responses from being served from the cache.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            // Code 0 only shows the server message and leaves the clip in place
                            // for retry; any other code resets the controls and appends the clip.
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            if (messagecode == 0) {
                                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                            } else {
                                ac_frame.setVisibility(View.GONE);
                                bt_cancel.setVisibility(View.GONE);
                                bt_send.setVisibility(View.GONE);
                                bt_recoder.setText("点击录音");
                                Drawable toppng = getResources().getDrawable(R.mipmap.bt_prepare);
                                toppng.setBounds(0, 0, toppng.getMinimumWidth(), toppng.getMinimumHeight());
                                bt_recoder.setCompoundDrawables(null, toppng, null, null);
                                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                                // The stored duration is in milliseconds, taken from the player
                                // created during this upload.
                                Recorder recorder = new Recorder(mediaPlayer.getDuration(), audioFilePath);
                                list.add(recorder);
                                chatListAdapter.notifyDataSetChanged();
                                // Scrolls to the new last row, index size minus one.
                                listview.setSelection(list.size() - 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The clip and controls stay as they are, so the user can press send
                        // again.
                        Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases recorder resources only if a recording was ever started.
        if (util != null) {
            util.cleanFile(1);
            util.close();
            util = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        //退出语音播放
        MediaPlayerManager.release();
        AppContext.isConnectPC = false;
    }
}

/*
 * Shows a full-screen, looping background video with a list of matches or parks in a paging view
 * over it. onCreate copies the raw video into app storage on first run, plays it, fades the title,
 * routes touches on the content area to the pager and calls getData. getData picks the endpoint
 * from the accode intent extra and posts to it. When the reply arrives, it fills list and strList
 * and installs a new GamepageAdapter. Returning from CreateGameMatchActivity reloads the data the
 * same way.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvito.Entity.ScalePage;
import com.evvito.adapter.GamepageAdapter;
import com.evvito.context.AppContext;
import com.evvito.view.ChildViewPage;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListActivity extends BaseActivity implements View.OnClickListener {

    private static final float TARGET_HEAP_UTILIZATION = 0.75f;
    /**
     * Name of the copy of the raw video kept in the app's private files directory, reused on later
     * launches.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private VideoView mVideoView;
    private TextView appName;
    private TextView creatematchgame;
    private TextView name;
    private ChildViewPage mviewPager;
    private GamepageAdapter mPagerAdapter;
    /**
     * Entry names, one per page, passed to the pager adapter's constructor.
     */
    private List<String> strList;
    /**
     * Entries parsed from the server, one map per page, handed to the adapter through addAll.
     */
    private List<Map<String, String>> list;
    /**
     * Rebuilt on every getData call from AppContext.url, so it reflects the accode and the current
     * user at that moment.
     */
    private String URL = "";
    private RequestParams params = null;
    private InputType inputType = InputType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);
        creatematchgame = (TextView) findViewById(R.id.agl_creatematch);
        // The raw resource is copied only when the private file is missing, so later launches play
        // the existing copy.
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        // The launching intent must carry an accode extra. "riderpark" selects parks and hides the
        // create-match button; any other value selects matches.
        String accode = getIntent().getStringExtra("accode");
        playVideo(videoFile);
        playAnim();
        mviewPager = (ChildViewPage) findViewById(R.id.viewpager);
        mviewPager.setSpeedScroller(100);
        // Touches anywhere on the content view are forwarded to the pager, so swipes outside the
        // pager's bounds still turn pages. The pager's return value reports whether the event was
        // consumed.
        findViewById(R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mviewPager.dispatchTouchEvent(event);
            }
        });
        mviewPager.setPageTransformer(true, new ScalePage());
        if(accode.equals("riderpark")){
            creatematchgame.setVisibility(View.GONE);
        }else {
            creatematchgame.setVisibility(View.VISIBLE);
        }
        creatematchgame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GameListActivity.this, CreateGameMatchActivity.class);
                // onActivityResult does not check request code 101; it reloads after any returning
                // activity.
                startActivityForResult(intent, 101);
            }
        });
        list = getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the request or result code, so a newly created match appears.
        list = getData();
    }

    @Override
    public void initView() {
    }

    @Override
    public void updateUi(Message result) {
    }

    @Override
    public void onClick(View v) {
    }

    public List<Map<String, String>> getData() {
        // Creates fresh lists on each call, so a reload replaces the previous entries rather than
        // appending to them.
        list = new ArrayList<>();
        strList = new ArrayList<>();
        params = new RequestParams();
        String accode = getIntent().getStringExtra("accode");
        System.out.println("accode-----------" + accode);
        // For parks, user_id is added whenever a user is logged in; for matches, the user ID must
        // also be non-null. For example, a logged-in user with ID "7" on the match path appends
        // "?t=getMatchs&user_id=7" to AppContext.url.
        if(accode.equals("riderpark")){
            URL = AppContext.url+ "?t=getParks";
            if(AppContext.getCurrentUser()!=null) {
                URL = URL + "&user_id=" + AppContext.getCurrentUser().getUserID();
            };
        }else{
            URL = AppContext.url+ "?t=getMatchs";
            if(AppContext.getCurrentUser()!=null){
                if(AppContext.getCurrentUser().getUserID()!=null){
                    URL = URL + "&user_id="+AppContext.getCurrentUser().getUserID();
                }
            }
        }

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        // The POST carries everything in the query string; the params field is reset above but is
        // not sent.
        httpUtils.send(HttpRequest.HttpMethod.POST, URL,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String s = responseInfo.result;
                        try {
                            JSONObject jsonO = new JSONObject(s);
                            System.out.println("jsonO---->" + jsonO);
                            // Only message_code 1 builds pages; any other code, or a failure,
                            // leaves the pager as it was.
                            if (jsonO.getInt("message_code") == 1) {
                                JSONArray jsonArray = jsonO.getJSONArray("data");
                                System.out.println("jsonArray---->" +jsonArray);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Map<String, String> map = new HashMap<>();
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String thumb = jsonObject.getString("mapthumb");
                                    System.out.println("mapthumb--->" + thumb);
                                    String name = jsonObject.getString("name");
                                    String start_time = jsonObject.getString("start_time");
                                    int game_state = jsonObject.getInt("game_state");
                                    String total = jsonObject.getString("total_mileage");
                                    map.put("thumb", thumb);
                                    map.put("name", name);
                                    map.put("start_time", start_time);
                                    // game_state is read as an int and stored as its decimal
                                    // string, because every map value is a String.
                                    map.put("game_state", game_state + "");
                                    map.put("total_mileage", total);
                                    map.put("id", jsonObject.getString("id"));
                                    map.put("android_map_filename", jsonObject.getString("android_map_filename"));
                                    map.put("match_type",jsonObject.getString("match_type"));
                                    list.add(map);
                                    strList.add(name);
                                }
                                // strList and list are filled in the same loop, so page i's name
                                // and map share index i.
                                mPagerAdapter = new GamepageAdapter(GameListActivity.this,strList);
                                // The offscreen limit equals the entry count, so every page stays
                                // created; with 5 entries, all 5 are kept alive.
                                mviewPager.setOffscreenPageLimit(jsonArray.length());
                                mviewPager.setAdapter(mPagerAdapter);
                                // The maps are added after the adapter is attached, and
                                // notifyDataSetChanged then makes the pager pick them up.
                                mPagerAdapter.addAll(list);
                                mPagerAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                    }
                });
        // Returns at once with the new, still empty list; entries arrive later when the callback
        // appends to the list field.
        return list;
    }

    @NonNull
    private File copyVideoFile() {
        try {
            // Copies the raw resource in 1024-byte chunks until read returns -1 at end of stream.
            FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE); //save video here
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File videoFile = getFileStreamPath(VIDEO_NAME);

        // If the copy produced no file, this throws instead of returning a path that cannot be
        // played.
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the video so its player does not keep running after the activity is destroyed.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        // Stretches the video to fill the parent RelativeLayout.
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping and start are set in onPrepared because the player can start only once
                // the file is prepared.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    /**
     * 此方法实现文字的动画效果
     */
    private void playAnim() {
        // Fades the title from transparent to opaque over 4000 ms. One REVERSE repeat fades it
        // back out, so the full run takes 8000 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0.0f, 1.0f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the fade-out, the title is set invisible so it no longer draws.
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }
}

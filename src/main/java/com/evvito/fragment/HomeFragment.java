/*
 * Builds a home screen that shows an endlessly swipeable banner with dot indicators and fills two
 * park cards and two match cards from a server response, then opens list, practice or 3D
 * activities on taps. onViewCreated runs the setup in order: it looks up the views, sets the
 * adapter and sends the POST request, attaches the pager listeners, jumps to the middle page,
 * builds the dots and starts the timer. A Timer thread posts a message to MyHandler every five
 * seconds, and the handler advances the static viewPager by incrementing the static index.
 * onPageSelected writes the position back into index and moves the dot, while the touch listener
 * clears isContinue so ticks are skipped during a drag. Each card keeps its JSON values in a
 * HashMap, which start3d reads to set up the shared AppContext.u3dServer before it launches
 * UnityPlayerActivity.
 */
package com.evvito.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.GameListActivity;
import com.evvito.LineListActivity;
import com.evvito.PractiseActivity;
import com.evvito.R;
import com.evvito.RoadBookLineListActivity;
import com.evvito.U3dServer;
import com.evvito.UnityPlayerActivity;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.viewpager.ChildViewpager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the card images, both "more" rows and the 3D line and road book
 * links share the switch in onClick; vr and scene get their own anonymous listeners.
 */
public class HomeFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private TextView scene,threeline,xingzhe,riderpark,wangshang,technicalrank,vr,ftp,diy;
    private List<ImageView> mList;
    /**
     * Static so that MyHandler, a static nested class, can move the pager without holding the
     * fragment; each call to initView overwrites it with the current layout's pager.
     */
    private static ChildViewpager viewPager;
    private RadioGroup group;
    /**
     * Pager position last selected, shared by onPageSelected, which stores it, and MyHandler,
     * which adds one to it on each tick; after onViewCreated jumps to page 300 it holds 300, not
     * 0.
     */
    private static int index = 0;
    /**
     * Dot position currently shown as selected (disabled); setCurrentDot re-enables it on the next
     * page change, and onDestroyView resets it to 0.
     */
    private static int preIndex = 0;
    /**
     * Three banner images; the length 3 sets the page-to-image mapping (position % 3), the number
     * of dots and the start page 3 * 100 = 300.
     */
    private int imageIds[]=new int[]{
            R.mipmap.image_banner1,
            R.mipmap.image_banner2,
            R.mipmap.image_banner3,
    };
    /**
     * Activity captured in onViewCreated; used to create banner and dot ImageViews and to read
     * strings inside the network callback.
     */
    private Context context;
    private MyHandler mHandler;
    /**
     * Scratch fields overwritten for each JSON object and then copied into a card map, so after
     * both loops they hold the values of the last match read.
     */
    private String name,id,gamestate,starttime,matchtype,totalmileage,mapid,mapname,
            mapthumb,maptype,province,city,scenery_type,map_introduction,map_property
            ,whether_public,status,param,create_time,update_time,gamers_num;
    /**
     * Name and "online" count views for the two park cards and the two match cards, filled by the
     * response callback.
     */
    private TextView parkname,parkname2,matchname,matchname2,parknamewatch,parkname2watch,matchnamewatch,matchname2watch;
    private ImageView parkimageView,parkimageView2,matchimageView,matchimageView2;
    /**
     * One map per card, keyed by the names put in initData; start3d reads "id", "matchtype" and
     * "param". A map stays empty until the response fills its card.
     */
    private HashMap<String, String> parkmap,parkmap2,matchmap,matchmap2;
    /**
     * Endpoint that initData posts to; the response must hold message_code and a data object with
     * parks and matchs arrays.
     */
    private String url = "http://203.0.113.10/evvito/index.php?t=getNewIndex";
    private RelativeLayout more,more2;
    /**
     * Cleared by the touch listener while a finger is down or moving and read on the timer thread;
     * while it is false the timer tick sends no message.
     */
    private boolean isContinue = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The lookups in onViewCreated go through getActivity().findViewById, so they only find
        // these views once this layout is part of the activity's hierarchy.
        return inflater.inflate(R.layout.activity_home,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context=getActivity();
        // Order matters: initView fills viewPager and group, which initData (setAdapter),
        // addListener, setCurrentItem and initRadioButton all use afterwards.
        initView();
        initData();
        addListener();
        // start in the middle so the banner can be swiped both ways
        viewPager.setCurrentItem(imageIds.length*100);
        // The dots are built after the jump to page 300, so the onPageSelected call for that jump
        // finds no children and setCurrentDot changes nothing; initRadioButton then marks dot 0,
        // which is 300 % 3.
        initRadioButton(imageIds.length);
        // Runs last, after mHandler has been created in initData, because the timer sends its
        // messages to that handler.
        startSwitch();
        // These two views use the fragment's onClick; vr and scene below get their own listeners.
        threeline=(TextView)getActivity().findViewById(R.id.ah_3dline);
        threeline.setOnClickListener(this);
        xingzhe=(TextView)getActivity().findViewById(R.id.ah_xingzhe);
        xingzhe.setOnClickListener(this);
        vr=(TextView)getActivity().findViewById(R.id.ah_vr);
        vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The VR entry opens nothing and only shows the "soon" toast.
                Toast.makeText(getActivity(),getActivity().getString(R.string.soon),Toast.LENGTH_SHORT).show();
            }
        });
        scene=(TextView)getActivity().findViewById(R.id.ah_scene);
        scene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(getActivity(), PractiseActivity.class);
                // PractiseActivity receives the "accode" extra with the value "xunlian".
                intent.putExtra("accode","xunlian");
                startActivity(intent);
            }
        });
    }

    /**
     * Finds the pager, the dot group and the card views through the activity, and sends clicks on
     * the four card images and the two "more" rows to onClick.
     */
    public void initView(){
        viewPager=(ChildViewpager)getActivity().findViewById(R.id.viewpage);
        group=(RadioGroup)getActivity().findViewById(R.id.radio);
        //private TextView
        parkname=(TextView)getActivity().findViewById(R.id.parkmapname);
        parkname2=(TextView)getActivity().findViewById(R.id.parkmapname2);
        matchname=(TextView)getActivity().findViewById(R.id.matchname);
        matchname2=(TextView)getActivity().findViewById(R.id.matchname2);
        parknamewatch=(TextView)getActivity().findViewById(R.id.parkname_watch);
        parkname2watch=(TextView)getActivity().findViewById(R.id.parkname2_watch);
        matchnamewatch=(TextView)getActivity().findViewById(R.id.matchname_watch);
        matchname2watch=(TextView)getActivity().findViewById(R.id.matchname2_watch);
        //private ImageView
        parkimageView=(ImageView)getActivity().findViewById(R.id.parksrc);
        parkimageView.setOnClickListener(this);
        parkimageView2=(ImageView)getActivity().findViewById(R.id.parksrc2);
        parkimageView2.setOnClickListener(this);
        matchimageView=(ImageView)getActivity().findViewById(R.id.matchsrc);
        matchimageView.setOnClickListener(this);
        matchimageView2=(ImageView)getActivity().findViewById(R.id.matchsrc2);
        matchimageView2.setOnClickListener(this);
        //RelativeLayout
        more=(RelativeLayout)getActivity().findViewById(R.id.relative_more);
        more.setOnClickListener(this);
        more2=(RelativeLayout)getActivity().findViewById(R.id.relative_more2);
        more2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The "more" rows open GameListActivity with accode riderpark or wangshang, the card
        // images pass their own map to start3d, and any other id does nothing.
        switch (v.getId()){
            case R.id.relative_more:
                Intent intentpark=new Intent();
                intentpark.putExtra("accode","riderpark");
                intentpark.setClass(getActivity(), GameListActivity.class);
                startActivity(intentpark);
                break;
            case R.id.parksrc:
                start3d(parkmap);
                break;
            case R.id.parksrc2:
                start3d(parkmap2);
                break;
            case R.id.relative_more2:
                Intent intentmatch=new Intent();
                intentmatch.putExtra("accode","wangshang");
                intentmatch.setClass(getActivity(), GameListActivity.class);
                startActivity(intentmatch);
                break;
            case R.id.matchsrc:
                start3d(matchmap);
                break;
            case R.id.matchsrc2:
                start3d(matchmap2);
                break;
            case R.id.ah_3dline:
                Intent intent=new Intent();
                intent.setClass(getActivity(), LineListActivity.class);
                startActivity(intent);
                break;
            case R.id.ah_xingzhe:
                Intent intentxingzhe=new Intent();
                intentxingzhe.setClass(getActivity(), RoadBookLineListActivity.class);
                startActivity(intentxingzhe);
                break;
        }
    }

    /**
     * Only runs for a logged-in user with a non-null id; that id goes through Integer.parseInt, so
     * it must be a decimal int string or a NumberFormatException is thrown.
     */
    private void start3d(HashMap<String, String> hashmap) {
        if(AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getUserID()!=null){
            Intent intent2 = new Intent(getActivity(), UnityPlayerActivity.class);
            intent2.putExtra("param", hashmap.get("param"));
            intent2.putExtra("userId", Integer.parseInt(AppContext.getCurrentUser().getUserID()));
            // Passed as the raw string from the map, so the extra is null when this card was never
            // filled; the server below gets the parsed int instead.
            intent2.putExtra("matchId", hashmap.get("id"));//比赛Id
            intent2.putExtra("matchType", hashmap.get("matchtype"));//比赛类型
            // The first launch creates the shared server object, gives it the user and starts it
            // on its own thread; later launches reuse it and update its user and match.
            if(AppContext.u3dServer==null){
                AppContext.u3dServer = new U3dServer();
                U3dServer.User user = AppContext.u3dServer.new User();
                user.setUserId(Integer.parseInt(AppContext.getCurrentUser().getUserID()));
                AppContext.u3dServer.setUser(user);
                // The chosen card's map is empty until a park or match has filled it, for example
                // the second card when the server returns only one.
                if(hashmap.get("id")!=null){
                    // The id and match type of the chosen card are parsed as ints.
                    AppContext.u3dServer.setMatchId(Integer.parseInt(hashmap.get("id")));
                    // Whenever "id" is present, initData put "matchtype" into the same map, so
                    // both keys parse together.
                    AppContext.u3dServer.setMatchType(Integer.parseInt(hashmap.get("matchtype")));
                    System.out.println("setMatchId:"+Integer.parseInt(hashmap.get("id")));
                    System.out.println("setMatchType:"+Integer.parseInt(hashmap.get("matchtype")));
                }
                // The server runs on its own thread named "U3d Server"; as long as
                // AppContext.u3dServer stays non-null, later launches take the else branch and
                // start no further threads.
                new Thread(AppContext.u3dServer, "U3d Server").start();
            }else{
                // Each launch replaces the server's user with a new User for the current id; if
                // the card's map is empty, the match id and type from an earlier launch stay in
                // place.
                U3dServer.User user = AppContext.u3dServer.new User();
                user.setUserId(Integer.parseInt(AppContext.getCurrentUser().getUserID()));
                AppContext.u3dServer.setUser(user);
                if(hashmap.get("id")!=null){
                    AppContext.u3dServer.setMatchId(Integer.parseInt(hashmap.get("id")));
                    AppContext.u3dServer.setMatchType(Integer.parseInt(hashmap.get("matchtype")));
                    System.out.println("setMatchId:"+Integer.parseInt(hashmap.get("id")));
                    System.out.println("setMatchType:"+Integer.parseInt(hashmap.get("matchtype")));
                }
            }
            // Started only after the server holds this card's user and match, and after the intent
            // extras above have been set.
            getActivity().startActivity(intent2);
        }else{
            // Without a logged-in user nothing is launched and the server is left untouched.
            Toast.makeText(getActivity(),getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prepares the banner adapter, the four card maps and the handler, then sends the request; the
     * cards and maps stay empty until onSuccess fills them.
     */
    public void initData(){
        mList = new ArrayList<ImageView>();
        try{
            // setAdapter throws NullPointerException if viewPager was not found; the catch prints
            // it and initData still goes on to create the maps and send the request.
            viewPager.setAdapter(pagerAdapter);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        parkmap= new HashMap<String, String>();
        parkmap2= new HashMap<String, String>();
        matchmap= new HashMap<String, String>();
        matchmap2= new HashMap<String, String>();
        // Created here in onViewCreated, so it is bound to the main thread's looper; MyHandler's
        // page changes therefore run on that thread.
        mHandler=new MyHandler(this);
        final HttpUtils httpUtils=new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, url,new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                    try{
                        JSONObject jsonObject=new JSONObject(responseInfo.result);
                        // Only message_code 1 is handled; any other code leaves the cards as the
                        // layout shows them, and a JSONException stops filling at the point where
                        // it was thrown.
                        if(jsonObject.getInt("message_code")==1){
                            JSONObject data=jsonObject.getJSONObject("data");
                            JSONArray parks=data.getJSONArray("parks");
                            JSONArray matchs=data.getJSONArray("matchs");
                            // Element 0 fills the first park card and every later element fills
                            // the second, so with three parks the second card ends up with the
                            // name, image and map values of the third.
                            for(int i=0;i<parks.length();i++){
                                JSONObject parkobject=(JSONObject) parks.get(i);
                                id=parkobject.getString("id");
                                // Park names are trimmed as they are read; match names below are
                                // only trimmed when they are shown and stored.
                                name=parkobject.getString("name").trim();
                                gamestate=parkobject.getString("game_state");//比赛状态
                                starttime=parkobject.getString("start_time");
                                matchtype=parkobject.getString("match_type");//比赛类型
                                totalmileage=parkobject.getString("total_mileage");
                                mapid=parkobject.getString("map_id");
                                mapname=parkobject.getString("mapname");
                                mapthumb=parkobject.getString("mapthumb");
                                maptype=parkobject.getString("maptype");
                                province=parkobject.getString("province");
                                city=parkobject.getString("city");
                                scenery_type=parkobject.getString("scenery_type");
                                map_introduction=parkobject.getString("scenery_type");
                                map_property=parkobject.getString("map_property");
                                whether_public=parkobject.getString("whether_public");
                                status=parkobject.getString("status");
                                param=parkobject.getString("param");
                                create_time=parkobject.getString("create_time");
                                update_time=parkobject.getString("update_time");
                                gamers_num=parkobject.getString("gamers_num");
                                if(i==0) {
                                    parkname.setText(name.trim());
                                    System.out.println("name是否有空格" + name.replaceAll("\\s*", "") + "去除");
                                    // Appends the "online" label and gamers_num, shown in red
                                    // through Html.fromHtml, to the text already in the view.
                                    parknamewatch.append(Html.fromHtml(context.getString(R.string.online)+"<font color='#FF0000'>"+gamers_num+"</font>"));
                                    setImageForImageView(mapthumb, parkimageView);
                                    // Copies the scratch fields into this card's map, so the map
                                    // keeps this park's values after the fields are overwritten by
                                    // the next element.
                                    parkmap.put("id",id);
                                    parkmap.put("name",name.trim());
                                    parkmap.put("gamestate",gamestate);
                                    parkmap.put("starttime",starttime);
                                    parkmap.put("matchtype",matchtype);
                                    parkmap.put("totalmileage",totalmileage);
                                    parkmap.put("mapid",mapid);
                                    parkmap.put("mapname",mapname);
                                    parkmap.put("mapthumb",mapthumb);
                                    parkmap.put("maptype",maptype);
                                    parkmap.put("province",province);
                                    parkmap.put("city",city);
                                    parkmap.put("scenery_type",scenery_type);
                                    parkmap.put("map_introduction",map_introduction);
                                    parkmap.put("map_property",map_property);
                                    parkmap.put("whether_public",whether_public);
                                    parkmap.put("status",status);
                                    parkmap.put("param",param);
                                    parkmap.put("create_time",create_time);
                                    parkmap.put("update_time",update_time);
                                    parkmap.put("gamers_num",gamers_num);
                                }else{
                                    parkname2.setText(name.trim());
                                    parkname2watch.append(Html.fromHtml(context.getString(R.string.online)+"<font color='#FF0000'>"+gamers_num+"</font>"));
                                    setImageForImageView(mapthumb, parkimageView2);
                                    parkmap2.put("id",id);
                                    parkmap2.put("name",name.trim());
                                    parkmap2.put("gamestate",gamestate);
                                    parkmap2.put("starttime",starttime);
                                    parkmap2.put("matchtype",matchtype);
                                    parkmap2.put("totalmileage",totalmileage);
                                    parkmap2.put("mapid",mapid);
                                    parkmap2.put("mapname",mapname);
                                    parkmap2.put("mapthumb",mapthumb);
                                    parkmap2.put("maptype",maptype);
                                    parkmap2.put("province",province);
                                    parkmap2.put("city",city);
                                    parkmap2.put("scenery_type",scenery_type);
                                    parkmap2.put("map_introduction",map_introduction);
                                    parkmap2.put("map_property",map_property);
                                    parkmap2.put("whether_public",whether_public);
                                    parkmap2.put("status",status);
                                    parkmap2.put("param",param);
                                    parkmap2.put("create_time",create_time);
                                    parkmap2.put("update_time",update_time);
                                    parkmap2.put("gamers_num",gamers_num);
                                }
                            }
                            // Matches use the same rule as parks: element 0 fills the first match
                            // card and every later element fills the second.
                            for(int i=0;i<matchs.length();i++){
                                JSONObject matchobject=(JSONObject) matchs.get(i);
                                id=matchobject.getString("id");
                                name=matchobject.getString("name");
                                gamestate=matchobject.getString("game_state");//比赛状态
                                starttime=matchobject.getString("start_time");
                                matchtype=matchobject.getString("match_type");//比赛类型
                                totalmileage=matchobject.getString("total_mileage");
                                mapid=matchobject.getString("map_id");
                                mapname=matchobject.getString("mapname");
                                mapthumb=matchobject.getString("mapthumb");
                                maptype=matchobject.getString("maptype");
                                province=matchobject.getString("province");
                                city=matchobject.getString("city");
                                scenery_type=matchobject.getString("scenery_type");
                                map_introduction=matchobject.getString("scenery_type");
                                map_property=matchobject.getString("map_property");
                                whether_public=matchobject.getString("whether_public");
                                status=matchobject.getString("status");
                                param=matchobject.getString("param");
                                create_time=matchobject.getString("create_time");
                                update_time=matchobject.getString("update_time");
                                gamers_num=matchobject.getString("gamers_num");
                                if(i==0) {
                                    matchname.setText(name.trim());
                                    // Same red online-count line as the park cards, appended after
                                    // any existing text.
                                    matchnamewatch.append(Html.fromHtml(context.getString(R.string.online)+"<font color='#FF0000'>"+gamers_num+"</font>"));
                                    setImageForImageView(mapthumb, matchimageView);
                                    matchmap.put("id",id);
                                    matchmap.put("name",name.trim());
                                    matchmap.put("gamestate",gamestate);
                                    matchmap.put("starttime",starttime);
                                    matchmap.put("matchtype",matchtype);
                                    matchmap.put("totalmileage",totalmileage);
                                    matchmap.put("mapid",mapid);
                                    matchmap.put("mapname",mapname);
                                    matchmap.put("mapthumb",mapthumb);
                                    matchmap.put("maptype",maptype);
                                    matchmap.put("province",province);
                                    matchmap.put("city",city);
                                    matchmap.put("scenery_type",scenery_type);
                                    matchmap.put("map_introduction",map_introduction);
                                    matchmap.put("map_property",map_property);
                                    matchmap.put("whether_public",whether_public);
                                    matchmap.put("status",status);
                                    matchmap.put("param",param);
                                    matchmap.put("create_time",create_time);
                                    matchmap.put("update_time",update_time);
                                    matchmap.put("gamers_num",gamers_num);
                                }else{
                                    matchname2.setText(name.trim());
                                    matchname2watch.append(Html.fromHtml(context.getString(R.string.online)+"<font color='#FF0000'>"+gamers_num+"</font>"));
                                    setImageForImageView(mapthumb, matchimageView2);
                                    matchmap2.put("id",id);
                                    matchmap2.put("name",name.trim());
                                    matchmap2.put("gamestate",gamestate);
                                    matchmap2.put("starttime",starttime);
                                    matchmap2.put("matchtype",matchtype);
                                    matchmap2.put("totalmileage",totalmileage);
                                    matchmap2.put("mapid",mapid);
                                    matchmap2.put("mapname",mapname);
                                    matchmap2.put("mapthumb",mapthumb);
                                    matchmap2.put("maptype",maptype);
                                    matchmap2.put("province",province);
                                    matchmap2.put("city",city);
                                    matchmap2.put("scenery_type",scenery_type);
                                    matchmap2.put("map_introduction",map_introduction);
                                    matchmap2.put("map_property",map_property);
                                    matchmap2.put("whether_public",whether_public);
                                    matchmap2.put("status",status);
                                    matchmap2.put("param",param);
                                    matchmap2.put("create_time",create_time);
                                    matchmap2.put("update_time",update_time);
                                    matchmap2.put("gamers_num",gamers_num);
                                }
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
            }

            // A failed request is ignored: the maps stay empty, so start3d then sends a null
            // matchId and leaves the server's match unchanged.
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    /**
     * Pages wrap around the three images by position modulo 3; for example position 301 gives 301
     * % 3 = 1, which shows image_banner2.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int id = position % imageIds.length;
            // Each page gets a new ImageView and nothing is reused; the pager keeps only the pages
            // around the current one and passes the rest to destroyItem.
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(imageIds[id]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(imageView);
            // destroyItem takes the page out of mList again; nothing in this class reads from it.
            mList.add(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so matching is by
            // identity.
            return view == object;
        }

        @Override
        public int getCount() {
            // With a count of Integer.MAX_VALUE and a start page of 300, the user can swipe back
            // 300 pages and forward almost without end.
            return Integer.MAX_VALUE;// 当前无限循环
        }

        // Removes the page the pager no longer keeps, so the container and mList hold only the
        // pages around the current one.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            mList.remove(object);
        }

    };

    /**
     * The page listener keeps index and the dots in step with the pager, and the touch listener
     * pauses auto-advance; both have to be set before onViewCreated jumps to page 300.
     */
    public void addListener() {
        viewPager.setOnPageChangeListener(onPageChangeListener); //add a listener of viewpager
        viewPager.setOnTouchListener(onTouchListener);
    }

    private Timer timer;
    public void startSwitch() {
        // A new timer for each view, since onDestroyView cancels the last one. The timer thread
        // never touches the pager directly; it posts message 1 so the page change runs on the main
        // thread where the handler was created.
        timer = new Timer();
        // First tick after 4000 ms, then every 5000 ms; run() executes on the Timer's own
        // background thread.
        timer.schedule(new TimerTask() {
            public void run() {
                // A tick during a touch is dropped rather than postponed, so after release the
                // banner moves on the next scheduled tick.
                if (isContinue) {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }, 4000, 5000);
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swipes by the user also land here, so the handler continues counting from wherever
            // the user left the pager.
            index = position;
            // For example page 302 selects dot 302 % 3 = 2.
            setCurrentDot(index % imageIds.length);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // DOWN and MOVE pause auto-advance; UP, CANCEL and any other action resume it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isContinue = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    isContinue = false;
                    break;
                default:
                    isContinue = true;
                    break;
            }
            // Returns false so the pager still receives the event and can be swiped.
            return false;
        }

    };

    /**
     * Adds one dot per banner image using the rg_selector drawable; a disabled dot marks the
     * current page.
     */
    private void initRadioButton(int size) {
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.rg_selector);
            imageView.setPadding(20, 0, 0, 0);
            group.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Disabling child 0 marks the first dot as current, which matches the start page 300
            // (300 % 3 = 0); doing it on each pass gives the same result.
            group.getChildAt(0).setEnabled(false);
        }
    }

    /**
     * Disables the new dot and re-enables the previous one; for example with preIndex 0 and page
     * 301, dot 1 is disabled, dot 0 enabled and preIndex becomes 1.
     */
    private void setCurrentDot(int index) {
        if (group.getChildAt(index) != null) {
            group.getChildAt(index).setEnabled(false);
        }
        if (group.getChildAt(preIndex) != null) {
            group.getChildAt(preIndex).setEnabled(true);
            // preIndex only changes when a dot exists at it, so before the dots are built it stays
            // at 0.
            preIndex = index;
        }
    }

    /**
     * Static with a weak reference, so messages still in the queue do not keep a destroyed
     * fragment alive; it moves the pager through the static index and viewPager fields.
     */
    public static class MyHandler extends Handler {

        private WeakReference<HomeFragment> weakReference;
        public MyHandler(HomeFragment fragment) {
            this.weakReference = new WeakReference<HomeFragment>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            // The message's what value is not checked; once the fragment has been collected, a
            // message does nothing.
            if (this.weakReference.get() != null) {
                // Moves to the next page; setCurrentItem then triggers onPageSelected, which
                // stores the same value in index and moves the dot.
                index++;
                viewPager
                        .setCurrentItem(index);
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops the ticks once the view is gone; startSwitch makes a new timer
        // when the view is created again.
        if (timer != null) {
            // preIndex goes back to 0 so that the dots built for the next view start from the
            // first dot; index is set again by the jump to page 300.
            preIndex = 0;
            timer.cancel();
        }
    }

    /**
     * 设置图片
     *
     * @param imageView
     *            imageview展示图片的容器.
     */
    private void setImageForImageView(String imageUrl, ImageView imageView) {
        // Delegates the loading of imageUrl into imageView to ImageLoaderUtil.courseImageLoader.
        ImageLoaderUtil.courseImageLoader(imageView,imageUrl);
    }

}

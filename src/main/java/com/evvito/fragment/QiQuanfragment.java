/*
 * Shows a scrollable feed of posts, each with images, likes and replies, loaded from a server as
 * JSON through xUtils POST requests. loadContent binds the activity's views and listeners, then
 * getQiQuan fetches the first page and parses it through initData into the shared list. load
 * appends later pages, and pull-to-refresh rebuilds everything. The static showreply records which
 * post, and optionally which reply, the user is answering, in static fields that the send button
 * later reads. For that reason loadContent must run before showreply. onResume uses AppContext.tag
 * to choose between a full reload and a local change to the list.
 */
package com.evvito.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.Praise;
import com.evvito.Entity.QiQuan;
import com.evvito.Entity.Reply;
import com.evvito.PublishQiQuanActivity;
import com.evvito.R;
import com.evvito.adapter.QiQuanListAdapter;
import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;
import uk.co.imallan.jellyrefresh.PullToRefreshLayout;

public class QiQuanfragment extends Fragment {

    public ListView qiquanlist;
    /**
     * Backing list of the adapter. It is replaced with a new list on every full load, while paging
     * and local replies change it in place.
     */
    private List<QiQuan> list;
    private QiQuan qiQuan;
    private ImageView addpublish;
    private ImageView talk;
    private ImageView img_chat;
    private QiQuanListAdapter qiQuanListAdapter;

    private ArrayList<String> imagelist;



    public static int[] praised_jsonArray_len;


    private String[] imgarray;


    private ArrayList<String> imglist;

    /**
     * These views are static so the static showreply can reach them. Each loadContent or refresh
     * rebinds them to the current activity's views.
     */
    private static RelativeLayout qiquan_layout;
    private static EditText replytext;
    private static String replynickname;
    private static Context context;
    private String URL = "http://203.0.113.10/evvito/index.php";
    /**
     * Set to 1 once load gets an empty page, which stops the "more" footer from showing again. A
     * refresh or onHiddenChanged puts it back to 0.
     */
    private int lasttag = 0;
    /**
     * Set to 1 after the first successful getQiQuan response. Nothing else reads it in the code
     * shown.
     */
    private int showtag = 0;
    private Handler handler = new Handler();
    private RelativeLayout aq_qiquan;
    private static TextView more;
    /**
     * Written by showreply and read by the send button: 0 sends through sendComment, and any other
     * value sends through sendReplypeople.
     */
    private static int replysendcode = 0;
    private static String userid;
    private Button sendmessage_bn;
    /**
     * Id of the post being answered. showreply sets it, and both send paths put it in their
     * request as quan_id.
     */
    private static String quanId;
    private JellyRefreshLayout pullToRefresh;
    private int lastItem;


    /**
     * Scratch lists refilled for each parsed post. After a parse they hold the lists of the last
     * post handled.
     */
    private ArrayList<Reply> replies;

    private ArrayList<Praise> praises;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // SOFT_INPUT_ADJUST_PAN pans the window instead of resizing it, so the reply box at the
        // bottom stays visible when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return inflater.inflate(R.layout.activity_qiquan, container, false);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hide and show, so every visibility change clears the end-of-feed flag and
        // reloads from the first page.
        lasttag=0;
        loadContent();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadContent() {
        // Every view is looked up through the activity rather than the fragment's own view. This
        // assumes the fragment's layout is already attached to the activity's hierarchy.
        context = getActivity();
        replytext = (EditText) getActivity().findViewById(R.id.et_replytext);
        more = (TextView) getActivity().findViewById(R.id.tv_more);
        more.setVisibility(View.GONE);
        aq_qiquan = (RelativeLayout) getActivity().findViewById(R.id.aq_qiquan);
        pullToRefresh = (JellyRefreshLayout) getActivity().findViewById(R.id.pulltorefresh);
        addpublish = (ImageView) getActivity().findViewById(R.id.v_im_top_publish);
        talk = (ImageView) getActivity().findViewById(R.id.v_im_top_talk);
        qiquan_layout = (RelativeLayout) getActivity().findViewById(R.id.linquan_layout);

        sendmessage_bn = (Button) getActivity().findViewById(R.id.bt_send);
        sendmessage_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                replysendcode==0直接回复  ==1回复别人
                if (AppContext.getCurrentUser() == null) {
                    Toast.makeText(getActivity(), getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
                } else {
                    // For a direct comment, empty text sends nothing. Otherwise the reply only
                    // appears once sendComment gets a success response.
                    if (replysendcode == 0) {

                        if (replytext.getText() == null || replytext.getText().toString().equals("")) {

                        } else {


                            sendComment(quanId);
                        }
                    } else {


                        // For a reply to someone else, the reply is added to the post at
                        // com_position before the request is sent. It stays in the list even if
                        // the server call fails.
                        Reply reply = new Reply();
                        if (replytext.getText().toString() != null)
                            reply.setContent(replytext.getText().toString());
                        reply.setNickName(AppContext.getCurrentUser().getNickname());
                        reply.setReplynickname(replynickname);
                        list.get(com_position).getReplyArrayList().add(reply);
                        qiQuanListAdapter.notifyDataSetChanged();
                        qiquan_layout.setVisibility(View.GONE);
                        // Must run before replytext is cleared, because sendReplypeople reads the
                        // text from the field. The field is cleared only in that request's success
                        // callback.
                        sendReplypeople();


                    }
                }

            }
        });
        addpublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (AppContext.getCurrentUser() == null || AppContext.getCurrentUser().getUserID() == null) {

                    Toast.makeText(getActivity(), R.string.pleaselogin, Toast.LENGTH_SHORT).show();
                } else {


                    Intent intent = new Intent(getActivity(), PublishQiQuanActivity.class);
                    // Request code 101 is the one onActivityResult handles by calling loadContent
                    // again.
                    startActivityForResult(intent, 101);
                }

            }
        });
        qiquanlist = (ListView) getActivity().findViewById(R.id.aq_listview);
        qiquanlist.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The footer check runs only when scrolling stops. Example: with 20 rows and
                // position 19 as the last visible one, the footer appears unless lasttag is 1.
                if (scrollState == SCROLL_STATE_IDLE) {

                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // 这是滚到最后一行

                        if (lasttag != 1) {
                            more.setVisibility(View.VISIBLE);
                        }

                    } else {
                        more.setVisibility(View.GONE);

                    }
                    // The click listener is set again on each idle event. Each time it replaces
                    // the earlier listener rather than adding a new one.
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            load();
                        }
                    });
                }
                // When the user starts dragging, the reply panel closes and the keyboard is
                // hidden, so no half-typed reply floats over the list.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    qiquan_layout.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) qiquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(qiquan_layout.getWindowToken(), 0);
                }


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Index of the last visible row. Example: with first visible 5 and 4 visible rows,
                // lastItem is 8.
                lastItem = firstVisibleItem + visibleItemCount - 1;
            }

        });
        praised_jsonArray_len = new int[2];
        // A new list is used here, so the adapter that getQiQuan creates never shares rows with
        // the one shown before.
        list = new ArrayList<QiQuan>();
        getQiQuan();

        pullToRefresh.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {


                try {
                    // A refresh repeats the view binding and listener setup of loadContent, then
                    // refetches page one. Any exception is printed and does not reach the refresh
                    // layout.
                    lasttag = 0;
                    replytext = (EditText) getActivity().findViewById(R.id.et_replytext);


                    pullToRefresh = (JellyRefreshLayout) getActivity().findViewById(R.id.pulltorefresh);
                    addpublish = (ImageView) getActivity().findViewById(R.id.v_im_top_publish);

                    qiquan_layout = (RelativeLayout) getActivity().findViewById(R.id.linquan_layout);
                    pullToRefresh.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // Returning false leaves the touch unconsumed, so the refresh layout
                            // still handles the drag after the reply panel is closed.
                            qiquan_layout.setVisibility(View.GONE);
                            InputMethodManager imm = (InputMethodManager) qiquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(qiquan_layout.getWindowToken(), 0);
                            return false;
                        }
                    });


                    sendmessage_bn = (Button) getActivity().findViewById(R.id.bt_send);
                    sendmessage_bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
//                replysendcode==0直接回复  ==1回复别人
                            if (AppContext.getCurrentUser() == null) {
                                Toast.makeText(getActivity(), getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
                            } else {
                                if (replysendcode == 0) {

                                    if (replytext.getText() == null || replytext.getText().toString().equals("")) {

                                    } else {


                                        sendComment(quanId);
                                    }
                                } else {


                                    Reply reply = new Reply();
                                    if (replytext.getText().toString() != null)
                                        reply.setContent(replytext.getText().toString());
                                    reply.setNickName(AppContext.getCurrentUser().getNickname());
                                    reply.setReplynickname(replynickname);
                                    list.get(com_position).getReplyArrayList().add(reply);
                                    qiQuanListAdapter.notifyDataSetChanged();
                                    qiquan_layout.setVisibility(View.GONE);
                                    sendReplypeople();


                                }
                            }

                        }
                    });


                    addpublish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            if (AppContext.getCurrentUser() == null || AppContext.getCurrentUser().getUserID() == null) {
                                Toast.makeText(getActivity(), getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(getActivity(), PublishQiQuanActivity.class);
                                // This path uses request code 1, while the publish button set up
                                // in loadContent uses 101.
                                startActivityForResult(intent, 1);
                            }
                        }
                    });
                    qiquanlist = (ListView) getActivity().findViewById(R.id.aq_listview);
                    // Reset before getQiQuan so its onSuccess fills a fresh list and binds a new
                    // adapter to it.
                    praised_jsonArray_len = new int[2];
                    list = new ArrayList<QiQuan>();
                    getQiQuan();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The view is inflated with no parent because the refresh layout takes it as its loading
        // indicator.
        View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.view_loading, null);
        pullToRefresh.setLoadingView(loadingView);
    }

    /**
     * Static entry point that prepares the reply panel; loadContent must already have bound the
     * static views and context. replytag 0 targets the post itself. Any other value targets the
     * given reply, whose author becomes the addressee. position must be the post's index in list,
     * since both send paths append to that entry.
     */
    public static void showreply(String id, int position, TextView comname, int replytag, Reply reply) {

        if (replytag == 0) {
            more.setVisibility(View.GONE);
            replysendcode = 0;
            qiquan_layout.setVisibility(View.VISIBLE);
            quanId = id;

            com_position = position;
            // The hint is set and the keyboard toggled only when the edit box actually takes
            // focus.
            if (replytext.requestFocus()) {
                replytext.setHint("");


                InputMethodManager imm = (InputMethodManager) qiquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state, showing it if it is hidden.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }

        } else {
            replysendcode = 1;
            replynickname = reply.getNickName();
            more.setVisibility(View.GONE);
            qiquan_layout.setVisibility(View.VISIBLE);
            quanId = id;
            userid = reply.getUserId();
            // A reply with a null id leaves parent_id holding whatever an earlier call stored. A
            // non-numeric id throws NumberFormatException here.
            if (reply.getId() != null)
                parent_id = Integer.parseInt(reply.getId());

            com_position = position;
            if (replytext.requestFocus()) {
                // Example: for a reply by "Li", the hint is the replytag string followed by "Li:".
                replytext.setHint(context.getString(R.string.replytag) + reply.getNickName() + ":");


                InputMethodManager imm = (InputMethodManager) qiquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }


        }
    }

    /**
     * Index in list of the post being answered. Both send paths append the new Reply there.
     */
    private static int com_position;

    /**
     * Numeric id of the reply being answered, sent as parent_id by sendReplypeople.
     */
    private static int parent_id;

    public void getQiQuan() {


        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "getQQ");
        // user_id is sent only when a logged-in user with an id exists. It goes along with the
        // request for the feed.
        if (AppContext.getCurrentUser() != null&&AppContext.getCurrentUser().getUserID()!=null)
            requestParams.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, requestParams, new RequestCallBack<String>() {

            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (getActivity() == null) return;
                String result = responseInfo.result;
                JSONObject jsonObject = null;


                try {

                    jsonObject = new JSONObject(result);
                    int message_code = jsonObject.getInt("message_code");
                    String message_info = jsonObject.getString("message_info");
                    // Posts are parsed only when message_code is 1. The adapter below is still
                    // created on any other code or on a JSON error, so the list shows whatever
                    // list holds, possibly nothing.
                    if (message_code == 1) {

                        if (showtag == 0) {

                            showtag = 1;
                        }

                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        initData(jsonArray, jsonArray.length());
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // praises here is the last list assigned to that field, which after initData is
                // the like list of the last post parsed.
                qiQuanListAdapter = new QiQuanListAdapter(getActivity(), list, praises);
                qiquanlist.setAdapter(qiQuanListAdapter);

                // Touching the reply panel hides it and discards any typed text. Returning false
                // lets the touch continue to the panel's children.
                qiquan_layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        qiquan_layout.setVisibility(View.GONE);
                        replytext.setText("");
                        return false;
                    }
                });
                System.out.println("后执行");
                // The refresh indicator is cleared after a 500 ms delay rather than right away.
                pullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefresh.setRefreshing(false);
                    }
                }, 500);
            }


            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure the spinner stops, a toast appears, and the current adapter
                // and list stay as they were.
                pullToRefresh.setRefreshing(false);
                Toast.makeText(context, R.string.network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void load() {

        // Requires at least one loaded post: with a count of 0, list.get(-1) throws. The last
        // post's id is the paging cursor sent as min_id.
        int count = qiQuanListAdapter.getCount();

        System.out.println("最后一个动态的count" + count);
        String loadId = list.get(count - 1).getId();
        System.out.println("最后一个动态的id" + loadId);
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("min_id", loadId);
        requestParams.addBodyParameter("t", "getQQ");
        // Unlike getQiQuan, this checks only for a current user, so a user with a null id still
        // sends user_id.
        if (AppContext.getCurrentUser() != null)
            requestParams.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, requestParams, new RequestCallBack<String>() {

            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (getActivity() == null) return;

                // The footer is hidden as soon as any response arrives, before it is parsed.
                more.setVisibility(View.GONE);
                String result = responseInfo.result;
                JSONObject jsonObject = null;


                try {

                    jsonObject = new JSONObject(result);
                    int message_code = jsonObject.getInt("message_code");
                    String message_info = jsonObject.getString("message_info");
                    if (message_code == 1) {

                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // The first empty page shows the "no more" toast and sets lasttag. This
                        // returns early, so notifyDataSetChanged and the panel touch listener
                        // below are skipped.
                        if (jsonArray.length() == 0&& lasttag==0 ) {
                            Toast.makeText(getActivity(), R.string.nothavemore, Toast.LENGTH_SHORT).show();
                            more.setVisibility(View.GONE);
                            lasttag=1;
                            return;
                        }

                        // Same per-post parsing as initData, but each reply here reads only id,
                        // nickname, content, user_id and be_reply_user_name. A JSONException skips
                        // just that post and the loop goes on with the next one.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            imagelist = new ArrayList<String>();
                            imglist = new ArrayList<String>();
                            imgarray = new String[6];
                            try {
                                String id = jsonArray.getJSONObject(i).getString("id");
                                String user_id = jsonArray.getJSONObject(i).getString("user_id");
                                jsonArray.getJSONObject(i).getString("content");
                                JSONObject json_con=new JSONObject(jsonArray.getJSONObject(i).getString("content"));
                                String text = json_con.getString("text");

                                // The keys img0 to img5 must all be present, or getString throws
                                // and the whole post is skipped. Empty values are dropped: with
                                // img0 = "a.jpg" and the rest empty, imglist holds one path.
                                for (int a = 0; a < 6; a++) {
                                    imgarray[a] = json_con.getString("img"+a);
                                    if(imgarray[a]!=null&& !imgarray[a].equals(""))
                                        imglist.add(imgarray[a]);


                                }

                                System.out.println("先执行");
                                String createtime = jsonArray.getJSONObject(i).getString("create_time");
                                String nickname = jsonArray.getJSONObject(i).getString("nickname");
                                String headimg = jsonArray.getJSONObject(i).getString("headimg");

                                jsonArray.getJSONObject(i).getString("tel");

                                int is_praised = jsonArray.getJSONObject(i).getInt("is_praised");
                                System.out.println("上滑的" + jsonArray.getJSONObject(i).toString());
                                JSONArray praised_users = jsonArray.getJSONObject(i).getJSONArray("praised_users");


                                JSONArray replyArray = jsonArray.getJSONObject(i).getJSONArray("replies");
                                praises = new ArrayList<>();
                                replies = new ArrayList<>();
                                for (int r = 0; r < replyArray.length(); r++) {
                                    Reply reply = new Reply();
                                    reply.setId(replyArray.getJSONObject(r).getString("id"));
                                    reply.setNickName(replyArray.getJSONObject(r).getString("user_nickname"));
                                    reply.setContent(replyArray.getJSONObject(r).getString("content"));
                                    reply.setUserId(replyArray.getJSONObject(r).getString("user_id"));
                                    reply.setReplynickname(replyArray.getJSONObject(r).getString("be_reply_user_name"));
                                    replies.add(reply);
                                }

                                for (int p = 0; p < praised_users.length(); p++) {
                                    Praise praise = new Praise();
                                    praise.setNickName(praised_users.getJSONObject(p).getString("user_nickname"));
                                    praise.setUserId(praised_users.getJSONObject(p).getString("user_id"));
                                    praises.add(praise);
                                }
                                qiQuan = new QiQuan();
                                qiQuan.setContent(text);
                                qiQuan.setTime(createtime);
                                qiQuan.setName(nickname);
                                qiQuan.setHeadimg(headimg);
                                qiQuan.setPraiseArrayList(praises);
                                qiQuan.setReplyArrayList(replies);
                                qiQuan.setId(id);
                                qiQuan.setUserid(user_id);
                                qiQuan.setIspraised(is_praised);
                                System.out.println("上滑的is_praised"+is_praised);

                                System.out.println("上滑的id"+id);
                                qiQuan.setImagepath(imglist);
                                // New posts are appended to the end of the existing list, after
                                // the rows already shown.
                                list.add(qiQuan);



                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                qiquan_layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        qiquan_layout.setVisibility(View.GONE);
                        replytext.setText("");
                        return false;
                    }
                });
                System.out.println("后执行");

                // Refreshes the existing adapter, which is bound to list, so appended rows appear
                // without rebinding.
                qiQuanListAdapter.notifyDataSetChanged();
            }


            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * Parses the first len entries of jsonArray into QiQuan objects and appends them to list. Each
     * post is built inside its own try, so one malformed entry is skipped and the rest are kept.
     * The content field is itself a JSON string holding the text and six image keys.
     */
    private void initData(JSONArray jsonArray, int len) {
        for (int i = 0; i < len; i++) {
            imagelist = new ArrayList<String>();
            imglist = new ArrayList<String>();
            imgarray = new String[6];
            try {
                String id = jsonArray.getJSONObject(i).getString("id");
                String user_id = jsonArray.getJSONObject(i).getString("user_id");
                jsonArray.getJSONObject(i).getString("content");
                // content arrives as a string and is parsed a second time as its own JSON object.
                JSONObject json_con=new JSONObject(jsonArray.getJSONObject(i).getString("content"));
                String text = json_con.getString("text");


                // Each of img0 to img5 must exist, or getString throws and the post is dropped.
                // Only non-empty values become image paths.
                for (int a = 0; a < 6; a++) {
                    imgarray[a] = json_con.getString("img"+a);
                    if(imgarray[a]!=null&& !imgarray[a].equals(""))
                    imglist.add(imgarray[a]);


                }


                System.out.println("先执行");


                String createtime = jsonArray.getJSONObject(i).getString("create_time");
                String nickname = jsonArray.getJSONObject(i).getString("nickname");
                String headimg = jsonArray.getJSONObject(i).getString("headimg");
                jsonArray.getJSONObject(i).getString("tel");
                int ispraised = jsonArray.getJSONObject(i).getInt("is_praised");

                JSONArray praised_users = jsonArray.getJSONObject(i).getJSONArray("praised_users");

                JSONArray replies = jsonArray.getJSONObject(i).getJSONArray("replies");
                // New lists are created for each post, so posts never share reply or like lists.
                // Later code that appends to a post's replies changes only that post.
                this.praises = new ArrayList<>();
                this.replies = new ArrayList<>();
                for (int r = 0; r < replies.length(); r++) {
                    Reply reply = new Reply();
                    reply.setId(replies.getJSONObject(r).getString("id"));
                    reply.setNickName(replies.getJSONObject(r).getString("user_nickname"));
                    reply.setContent(replies.getJSONObject(r).getString("content"));
                    reply.setUserId(replies.getJSONObject(r).getString("user_id"));
                    // Each reply here also carries parent_id and be_reply_user_id.
                    // be_reply_user_name is stored both as the reply nickname and as
                    // be_reply_user_nickname.
                    reply.setParentid(replies.getJSONObject(r).getString("parent_id"));
                    reply.setReplynickname(replies.getJSONObject(r).getString("be_reply_user_name"));
                    reply.setBe_reply_user_id(replies.getJSONObject(r).getString("be_reply_user_id"));
                    reply.setBe_reply_user_nickname(replies.getJSONObject(r).getString("be_reply_user_name"));

                    this.replies.add(reply);
                }

                praised_users.length();
                for (int p = 0; p < praised_users.length(); p++) {

                    Praise praise = new Praise();
                    praise.setNickName(praised_users.getJSONObject(p).getString("user_nickname"));
                    praise.setUserId(praised_users.getJSONObject(p).getString("user_id"));
                    this.praises.add(praise);
                }

                qiQuan = new QiQuan();
                qiQuan.setContent(text);
                qiQuan.setTime(createtime);
                qiQuan.setName(nickname);
                qiQuan.setHeadimg(headimg);
                qiQuan.setPraiseArrayList(praises);
                qiQuan.setReplyArrayList(this.replies);
                qiQuan.setImagepath(imglist);
                qiQuan.setId(id);
                qiQuan.setIspraised(ispraised);
                qiQuan.setUserid(user_id);
                // Posts are appended in the order the server returned them.
                list.add(qiQuan);


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }


    @Override
    public void onResume() {
        super.onResume();
        System.out.println("先走onResume");
        // AppContext.tag chooses how the feed is restored. With tag 0 the whole feed is refetched
        // on every resume, which also covers returning from the publish screen.
        if (AppContext.tag == 0) {
            loadContent();
            System.out.println("先走loadCntent");


        } else if (AppContext.tag == 1) {
            // Tag 1 is consumed here and reset to 0. The post at deleteposition is removed locally
            // and no request is made.
            AppContext.tag = 0;

            if (AppContext.deleteposition != null && !AppContext.deleteposition.equals("")) {

                System.out.println("走setSelection");

                // Example: with deleteposition "3", the post at index 3 is removed and the list
                // scrolls to row 2. With "0", it stays at row 0.
                list.remove(list.get(Integer.parseInt(AppContext.deleteposition)));
                qiQuanListAdapter.notifyDataSetChanged();
                if (Integer.parseInt(AppContext.deleteposition) > 0)
                    qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition) - 1);
                else qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition));
            }

        } else if (AppContext.tag == 2) {
            // Tag 2 is not reset. The adapter is refreshed and the list jumps to deleteposition as
            // it stands.
            if (AppContext.deleteposition != null && !AppContext.deleteposition.equals("")) {

                System.out.println("走setSelection2");
                qiQuanListAdapter.notifyDataSetChanged();

                qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition));
            }
        } else if (AppContext.tag == 4) {
            if (AppContext.deleteposition != null && !AppContext.deleteposition.equals("")) {
                // actiontag 0 and 1 refresh the rows and scroll one row above the target. Any
                // other actiontag only scrolls, without refreshing.
                if (AppContext.actiontag == 0) {
                    System.out.println("走点赞");

                    qiQuanListAdapter.notifyDataSetChanged();

                    if (Integer.parseInt(AppContext.deleteposition) > 0)
                        qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition) - 1);
                    else qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition));
                } else if (AppContext.actiontag == 1) {
                    System.out.println("走回复");
                    qiQuanListAdapter.notifyDataSetChanged();
                    if (Integer.parseInt(AppContext.deleteposition) > 0)
                        qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition) - 1);
                    else qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition));
                } else{
                    qiquanlist.setSelection(Integer.parseInt(AppContext.deleteposition));

                }
            }
        }

    }

    /**
     * Posts a direct comment on the given post. t goes in the body and the other fields in the
     * query string. The comment is shown only after a message_code of 1, and it is appended to the
     * post at com_position.
     */
    private void sendComment(String quantransid) {
        //上传发送的评论到后台

        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "reply");
        params.addQueryStringParameter("user_id", "" + AppContext.getCurrentUser().getUserID());
        params.addQueryStringParameter("quan_id", "" + quantransid);
        params.addQueryStringParameter("user_nickname", AppContext.getCurrentUser().getNickname());
        params.addQueryStringParameter("text", replytext.getText().toString());

        HttpUtils httpUtils = new HttpUtils();
        // Sets the default HTTP cache expiry of this HttpUtils instance to 0.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            System.out.println("结果" + jsonObject);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");

                            if (messagecode == 1) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String replyid = data.getString("id");
                                String userid = data.getString("user_id");
                                String nickname_one = data.getString("user_nickname");
                                Reply reply = new Reply();
                                // The content is read back from replytext when the response
                                // arrives, so it is whatever the field holds at that moment.
                                reply.setContent(replytext.getText().toString());
                                reply.setNickName(AppContext.getCurrentUser().getNickname());
                                reply.setUserId(userid);
                                reply.setId(replyid);

                                list.get(com_position).getReplyArrayList().add(reply);
                                qiQuanListAdapter.notifyDataSetChanged();
                                qiquan_layout.setVisibility(View.GONE);
                                replytext.setText("");
                                InputMethodManager imm = (InputMethodManager) qiquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(qiquan_layout.getWindowToken(), 0);

                            } else {
                                // On any message_code other than 1, a toast appears and the text
                                // stays in the box so it can be sent again.
                                Toast.makeText(getActivity(), R.string.comfailure, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    public void onFailure(com.lidroid.xutils.exception.HttpException e, String s) {
                    }
                }
        );
    }

    /**
     * Posts a reply to another user's reply, using the static target fields that showreply filled
     * in. The reply is already in the list by the time this runs.
     */
    private void sendReplypeople() {
        //上传发送的评论到后台

        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "replyOthers");
        requestParams.addQueryStringParameter("user_id", "" + AppContext.getCurrentUser().getUserID());
        requestParams.addQueryStringParameter("quan_id", "" + quanId);
        requestParams.addQueryStringParameter("user_nickname", AppContext.getCurrentUser().getNickname());
        requestParams.addQueryStringParameter("text", replytext.getText().toString());
        // parent_id, userid and replynickname come from the reply chosen in showreply.
        requestParams.addQueryStringParameter("parent_id", "" + parent_id);
        requestParams.addQueryStringParameter("be_reply_user_id", userid);
        requestParams.addQueryStringParameter("be_reply_user_name", replynickname);

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, requestParams, new RequestCallBack<String>() {

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // The response is only checked to be valid JSON, and its content is
                            // not read. If it fails to parse, the text box and keyboard stay as
                            // they are.
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            replytext.setText("");
                            InputMethodManager imm = (InputMethodManager) qiquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(qiquan_layout.getWindowToken(), 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    public void onFailure(com.lidroid.xutils.exception.HttpException e, String s) {
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == -1) {
            // The position extra is read before the request code is examined.
            String position = data.getStringExtra("position");
            switch (requestCode) {
                case 100:
                    list.remove(position);
                    qiquanlist.setSelection(Integer.parseInt(position));
                    qiQuanListAdapter.notifyDataSetInvalidated();

                    break;
                case 101:
                    // Case 101 matches the request code given by the publish button in
                    // loadContent. It rebinds the views and refetches page one.
                    loadContent();
                    break;
            }

        }
    }

}

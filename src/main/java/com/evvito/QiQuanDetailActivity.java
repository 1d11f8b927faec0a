/*
 * Shows one circle post passed in the launching intent, using either a single-image layout or an
 * image-grid layout chosen by the "pictype" extra, along with author, decoded text, relative time,
 * likes and replies. Liking, unliking, commenting, replying to a reply and deleting are each sent
 * as a POST to one endpoint, with a "t" parameter naming the action. Their success callbacks
 * update the in-memory QiQuan and rebuild the affected views. The reply input bar is held in
 * static fields so the public static showkeyset can open it, and the replycode and replyperson
 * values it sets decide what the send button does next. On leaving, the activity writes tag and
 * deleteposition into AppContext, keyed by the "position" extra.
 */
package com.evvito;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.DateUtil;
import com.evvito.Entity.Praise;
import com.evvito.Entity.QiQuan;
import com.evvito.Entity.Reply;
import com.evvito.adapter.QiQuanGridAdapter;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.utils.ImageLoadingDialog;
import com.evvito.view.GridViewForListView;
import com.evvito.view.ReplyView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class QiQuanDetailActivity extends BaseActivity{
    private QiQuan qiQuan;
    private TextView nickname,content,createtime,delete,praise_tv;
    private RoundedImageView headimg;
    private ImageView contentimage_iv,reply_iv,praise_iv,back,deletecontent;
    private Dialog dialog;
    private ArrayList<Praise> praiselist;
    private LinearLayout linbottom,replylayout;
    private GridViewForListView gridview;
    private Button sendmessage_bn;
    /**
     * Layout selector from the intent: 0 inflates the single-image layout, any other value
     * inflates the grid layout.
     */
    private int pictype=0;
    private String praise_name="";
    private View inflate;
    /**
     * These static fields are assigned in initView and showkeyset and read by the static
     * showkeyset, so they refer to whichever instance ran initView last.
     */
    private static String replynickname;
    private static Context context;
    private static EditText et_content;
    private static RelativeLayout linquan_layout;
    private ArrayList<Reply> replylist;
    private static Reply replyperson;
    /**
     * Prefix joined to each relative image path of the post; the author's head image is used as
     * given, without this prefix.
     */
    private String imageURL = "http://203.0.113.10/evvito/";
    /**
     * Single endpoint for every request here; the "t" body parameter selects the action.
     */
    private String URL = "http://203.0.113.10/evvito/index.php";
    /**
     * Index string from the intent. It is parsed with Integer.parseInt for every ReplyView, so it
     * must be a decimal integer string. It is also copied to AppContext.deleteposition on exit.
     */
    private String position;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras give pictype 0 and a null position.
        pictype=getIntent().getIntExtra("pictype",0);
        position=getIntent().getStringExtra("position");
        if (pictype==0){
            setContentView(R.layout.activity_qiquan_click_details);
            back= (ImageView) findViewById(R.id.v_im_top_back);
            back.setVisibility(View.VISIBLE);
            contentimage_iv= (ImageView) findViewById(R.id.content_image);
            qiQuan= (QiQuan) getIntent().getSerializableExtra("qiquan");
            // Only the first image path is shown. With an empty list the view is hidden, so the
            // click handler below, which reads index 0, cannot fire.
            if (qiQuan.getImagepath().size()>0){
                setImageForImageView(imageURL+qiQuan.getImagepath().get(0),contentimage_iv);
            }else{
                contentimage_iv.setVisibility(View.GONE);
            }
            contentimage_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the viewer in mode "0" with only this one URL and null for the list
                    // and index.
                    ImageLoadingDialog imageloadingdialog=new ImageLoadingDialog(QiQuanDetailActivity.this,imageURL+qiQuan.getImagepath().get(0),"0",null,null);
                    imageloadingdialog.show();
                    // Removes the dialog window's decor padding and sets width to match parent, so
                    // the image spans the screen width while its height wraps.
                    Window window=imageloadingdialog.getWindow();
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                }
            });
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing by the back icon records tag 4 plus this post's position in
                    // AppContext, the same as onBackPressed.
                    finish();
                    AppContext.tag=4;
                    AppContext.deleteposition=position;
                }
            });
            initView();
        }else{
            linbottom= (LinearLayout) findViewById(R.id.linearlayout_bottom);
            setContentView(R.layout.activity_qiquan_click_moredetails);
            back= (ImageView) findViewById(R.id.v_im_top_back);
            back.setVisibility(View.VISIBLE);
            qiQuan=(QiQuan)getIntent().getSerializableExtra("qiquan");
            gridview= (GridViewForListView) findViewById(R.id.gridview);
            // The adapter receives the whole image-path list, so each cell corresponds to the same
            // index used in the click handler.
            gridview.setAdapter(new QiQuanGridAdapter(QiQuanDetailActivity.this,gridview,qiQuan.getImagepath()));
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Inside this handler, position is the int grid index, which shadows the
                    // activity's String field. The viewer gets mode "1", the full list and the
                    // index as a string, for example "2" for the third cell.
                    ImageLoadingDialog imageloadingdialog=new ImageLoadingDialog(QiQuanDetailActivity.this,imageURL+qiQuan.getImagepath().get(position),"1",qiQuan.getImagepath(),position+"");
                    imageloadingdialog.show();
                    Window window=imageloadingdialog.getWindow();
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);

                }
            });
            initView();
        }
        // Registered after either branch. In the single-image branch it replaces the identical
        // listener set earlier.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                AppContext.tag=4;
                AppContext.deleteposition=position;
            }
        });
    }

    @Override
    public void initView() {
        // Stored statically so showkeyset can read string resources without an instance.
        context=this;
        replylist=new ArrayList<Reply>();
        nickname= (TextView) findViewById(R.id.nickname);
        replylayout= (LinearLayout) findViewById(R.id.reply_layout);
        nickname.setText(qiQuan.getName());
        deletecontent= (ImageView) findViewById(R.id.deleteimg);
        // The delete icon is shown only when a user is logged in and their ID equals the post's
        // author ID; otherwise it stays hidden.
        if (AppContext.getCurrentUser()!=null && AppContext.getCurrentUser().getUserID()!=null){
            if (qiQuan.getUserid().equals(AppContext.getCurrentUser().getUserID())){
                deletecontent.setVisibility(View.VISIBLE);
                deletecontent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The confirmation's positive button calls deleteconfirm, and the negative
                        // button only dismisses the dialog.
                        AlertDialog.Builder dialogconfirm=new AlertDialog.Builder(QiQuanDetailActivity.this);
                        dialogconfirm.setMessage(getString(R.string.suredelete));
                        dialogconfirm.setPositiveButton(QiQuanDetailActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteconfirm();
                            }
                        });
                        dialogconfirm.setNegativeButton(QiQuanDetailActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogcon, int which) {
                                dialogcon.dismiss();
                            }
                        });
                        dialogconfirm.create();
                        dialogconfirm.show();
                    }
                });
            }else{
                deletecontent.setVisibility(View.GONE);
            }
        }else{
            deletecontent.setVisibility(View.GONE);
        }
        praiselist=new ArrayList<Praise>();
        initTop(null,getString(R.string.Details));
        createtime = (TextView) findViewById(R.id.createtime);
        content = (TextView) findViewById(R.id.content_text);
        linquan_layout = (RelativeLayout) findViewById(R.id.linquan_layout);
        et_content = (EditText) findViewById(R.id.et_replytext);
        sendmessage_bn= (Button) findViewById(R.id.bt_send);
        sendmessage_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows the replynull toast and sends nothing.
                if (et_content.getText().toString()!=null && !et_content.getText().toString().equals("")){
                    // replycode 0 means a comment on the post. sendComment adds it to the list
                    // only after the server answers with a non-zero code.
                    if (replycode==0){
                        Reply replyquestion=new Reply();
                        replyquestion.setNickName(AppContext.getCurrentUser().getNickname());
                        replyquestion.setContent(et_content.getText().toString());
                        sendComment(qiQuan.getId(),replyquestion);
                    }else{
                        if (AppContext.getCurrentUser()==null){
                            Toast.makeText(QiQuanDetailActivity.this,getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
                        }else{
                            Reply replyquestion1=new Reply();
                            replyquestion1.setNickName(AppContext.getCurrentUser().getNickname());
                            replyquestion1.setContent(et_content.getText().toString());
                            // replynickname was set by showkeyset from the reply being answered.
                            replyquestion1.setReplynickname(replynickname);
                            QiQuanDetailActivity.this.qiQuan.getReplyArrayList().add(replyquestion1);
                            if (QiQuanDetailActivity.this.qiQuan.getReplyArrayList()!=null){
                                replylayout.removeAllViews();
                                for (int i=0;i<QiQuanDetailActivity.this.qiQuan.getReplyArrayList().size();i++){
                                    replylayout.setVisibility(View.VISIBLE);
                                    // Each ReplyView gets the whole list and its own index, plus
                                    // the post ID, the parsed list position and 1.
                                    ReplyView reply=new ReplyView(QiQuanDetailActivity.this,QiQuanDetailActivity.this.qiQuan.getReplyArrayList(),i,QiQuanDetailActivity.this.qiQuan.getId(),Integer.parseInt(position),1);
                                    replylayout.addView(reply);
                                    // Marks in AppContext that replies changed; clickPraise sets
                                    // the same field to 0.
                                    AppContext.actiontag=1;
                                    replylayout.setVisibility(View.VISIBLE);
                                }
                                // Must run before the input is cleared below, because
                                // sendreplypeople reads its "text" parameter from et_content.
                                sendreplypeople(QiQuanDetailActivity.this.qiQuan.getId());
                            }else{
                                replylayout.setVisibility(View.GONE);
                            }
                            linquan_layout.setVisibility(View.GONE);
                            et_content.setText("");
                            // Hides the keyboard using the input bar's window token.
                            InputMethodManager imm =(InputMethodManager) linquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(linquan_layout.getWindowToken(), 0);
                        }
                    }
                }else{
                    Toast.makeText(QiQuanDetailActivity.this,getString(R.string.replynull),Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The post text arrives URL-encoded, so "a%20b" shows as "a b" and "+" becomes a space. If
        // decoding throws, the exception is printed and the text view keeps its layout default.
        try {
            content.setText(URLDecoder.decode(qiQuan.getContent(),"UTF-8"));
        }catch (Exception e){
            e.printStackTrace();
        }
        praise_tv= (TextView) findViewById(R.id.praised_name);
        praise_iv= (ImageView) findViewById(R.id.bt_praise);
        reply_iv= (ImageView) findViewById(R.id.reply);
        headimg= (RoundedImageView) findViewById(R.id.headimg);
        // An empty head-image string selects the bundled default avatar.
        if (qiQuan.getHeadimg().equals("")){
            headimg.setImageResource(R.mipmap.image_morenpeople);
        }else{
            setImageForImageView(qiQuan.getHeadimg(),headimg);
        }
        DateUtil dateUtil=new DateUtil(this);
        createtime.setText(dateUtil.friendly_time(qiQuan.getTime()));
        // Sets the like icon, its "0"/"1" tag and the liker names that the click handler below
        // depends on.
        showPraisePeople(qiQuan.getIspraised(), qiQuan.getPraiseArrayList(),praise_tv,praise_iv);
        replylayout.setVisibility(View.GONE);
        // Replies render only when the list is non-empty; otherwise the section stays hidden by
        // the line above.
        if (qiQuan.getReplyArrayList().size()!=0){
            if (qiQuan.getReplyArrayList()!=null){
                replylayout.setVisibility(View.VISIBLE);
                replylayout.removeAllViews();
                for (int i=0;i<qiQuan.getReplyArrayList().size();i++){
                    ReplyView reply=new ReplyView(QiQuanDetailActivity.this,qiQuan.getReplyArrayList(),i,qiQuan.getId(),Integer.parseInt(position),1);
                    replylayout.addView(reply);
                }
            }else{
                replylayout.setVisibility(View.GONE);
            }

        }
        // The icon's tag holds the like state: "0" means not liked and sends a like, which needs a
        // logged-in user with a nickname, and "1" sends an unlike.
        praise_iv.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (praise_iv.getTag().equals("0")){
                    if (AppContext.getCurrentUser()!=null && AppContext.getCurrentUser().getNickname()!=null){
                        clickPraise(praise_tv,praise_iv);
                    }else{
                        Toast.makeText(QiQuanDetailActivity.this,getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
                    }
                }else{
                    cancelPraise(praise_tv,praise_iv);
                }
            }
        });
        reply_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppContext.getCurrentUser()!= null && AppContext.getCurrentUser().getNickname()!=null){
                    // Opens the input bar in post-comment mode with no target reply.
                    showkeyset(0,null);
                }else{
                    Toast.makeText(QiQuanDetailActivity.this,getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * 0 for a comment on the post, 1 for a reply to a reply. It is set by showkeyset and read by
     * the send button.
     */
    private static int replycode=0;
    // Shows the reply input; replytag 0 comments on the post, otherwise replies to the given reply
    public static void showkeyset(int replytag,Reply reply){
        // Stored even when null. sendreplypeople later reads its ID and user ID as the parent of
        // the new reply.
        replyperson=reply;
        if (replytag==0){
            linquan_layout.setVisibility(View.VISIBLE);
            et_content.setFocusable(true);
            replycode=0;
            // The keyboard is toggled only when the field actually gains focus. The hint is
            // cleared for post comments and set to the replytag string plus the target's nickname
            // and ":" for replies.
            if (et_content.requestFocus()) {
                et_content.setHint("");
                InputMethodManager imm =(InputMethodManager) linquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }else{
            linquan_layout.setVisibility(View.VISIBLE);
            et_content.setFocusable(true);
            // Also remembered statically for the local Reply and the be_reply_user_name parameter.
            replynickname=reply.getNickName();
            replycode=1;
            if (et_content.requestFocus()) {
                et_content.setHint(context.getString(R.string.replytag)+reply.getNickName()+":");
                InputMethodManager imm =(InputMethodManager) linquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
    @Override
    public void updateUi(Message message) {

    }
    /**
     * Delegates loading, and any caching, to ImageLoaderUtil.
     */
    private void setImageForImageView(String imageUrl, ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
    }

    /**
     * Joins the liker nicknames with commas and no trailing comma, so [A, B, C] gives "A,B,C".
     * With ispraise 0 the icon is always unselected with tag "0", and names show only for a
     * non-empty list.
     */
    private void showPraisePeople(int ispraise, ArrayList<Praise> praise, TextView like_name, ImageView like) {
        if (ispraise == 0) {
            like_name.setVisibility(View.GONE);
            like.setImageResource(R.mipmap.bt_zan);
            like.setTag("0");
            String praise_names = "";
            for (int i = 0; i < praise.size(); i++) {
                if (i == praise.size() - 1) {
                    praise_names = praise_names + praise.get(i).getNickName();
                } else {
                    praise_names = praise_names + praise.get(i).getNickName() + ",";
                }
            }
            if (praise != null  && praise.size()!=0) {
                if (praise_names != "") {
                    like_name.setVisibility(View.VISIBLE);
                    like_name.setPadding(25, 10, 0, 10);
                    like_name.setText(praise_names);
                } else {
                    like_name.setVisibility(View.GONE);
                }
            }
        } else {
           // With ispraise non-zero, a non-empty list shows the names and the selected icon with
           // tag "1". An empty list falls back to the unselected icon with tag "0" and hides the
           // names.
           like_name.setVisibility(View.GONE);
            like.setImageResource(R.mipmap.bt_zan);
            like.setTag("0");
            String praise_names = "";
            for (int i = 0; i < praise.size(); i++) {
                if (i == praise.size() - 1) {
                    praise_names = praise_names + praise.get(i).getNickName();
                } else {
                    praise_names = praise_names + praise.get(i).getNickName() + ",";
                }
            }
            if (praise != null  && praise.size()!=0) {
                if (praise_names != "") {
                    like_name.setVisibility(View.VISIBLE);
                    like_name.setPadding(25, 10, 0, 10);
                } else {
                    like_name.setVisibility(View.GONE);
                }
                like_name.setText(praise_names);
                like.setImageResource(R.mipmap.bt_zan_sel);
                like.setTag("1");
            }else{
                like_name.setVisibility(View.GONE);
                like.setImageResource(R.mipmap.bt_zan);
                like.setTag("0");
            }
        }
    }
    /**
     * Sends t=praise in the body and the user and post identifiers as query parameters. On success
     * it appends the current user locally and redraws the names and the selected icon.
     */
    private void clickPraise(final TextView likename, final ImageView like){
        RequestParams params=new RequestParams();
        params.addBodyParameter("t","praise");
        params.addQueryStringParameter("user_id",""+ AppContext.getCurrentUser().getUserID());
        params.addQueryStringParameter("quan_id",""+qiQuan.getId());
        params.addQueryStringParameter("user_nickname", AppContext.getCurrentUser().getNickname());
        HttpUtils utils=new HttpUtils();
        // A cache expiry of 0 keeps repeated identical requests from being answered from the
        // xUtils cache.
        utils.configDefaultHttpCacheExpiry(0);
        utils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    Praise praise=new Praise();
                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                    // These reads are not kept, but each throws JSONException if its key is
                    // missing or has the wrong type. The catch then skips the whole local update.
                    jsonObject.getInt("message_code");
                    jsonObject.getString("message_info");
                    jsonObject.getJSONArray("data");
                    praise.setNickName(AppContext.getCurrentUser().getNickname());
                    praise.setUserId(AppContext.getCurrentUser().getUserID());
                    // Creates the list when the post has none yet, so the first like still becomes
                    // a one-element list.
                    if (qiQuan.getPraiseArrayList() != null) {
                        ArrayList<Praise> praiselist = qiQuan.getPraiseArrayList();
                        praiselist.add(praise);
                        qiQuan.setPraiseArrayList(praiselist);
                    } else {
                        ArrayList<Praise> praiselist = new ArrayList<Praise>();
                        praiselist.add(praise);
                        qiQuan.setPraiseArrayList(praiselist);
                    }
                    qiQuan.setIspraised(1);
                    String praisename = "";
                    // The views are refreshed on each iteration whose nickname is non-null, so
                    // after the last one the text holds the full joined string, for example "A,B"
                    // once B likes a post already liked by A.
                    for (int i = 0; i < qiQuan.getPraiseArrayList().size(); i++) {
                        if (i == qiQuan.getPraiseArrayList().size() - 1) {
                            praisename = praisename + qiQuan.getPraiseArrayList().get(i).getNickName();
                        } else {
                            praisename = praisename + qiQuan.getPraiseArrayList().get(i).getNickName() + ",";
                        }
                        if (qiQuan.getPraiseArrayList() != null && qiQuan.getPraiseArrayList().get(i).getNickName() != null) {
                            likename.setVisibility(View.VISIBLE);
                            likename.setText(praisename);
                            likename.setPadding(25, 10, 0, 10);
                            AppContext.actiontag=0;
                            like.setTag("1");
                            like.setImageResource(R.mipmap.bt_zan_sel);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
    /**
     * Sends the same action and parameters as clickPraise. On success it removes the current
     * user's entries from the local list, clears ispraised and redraws the names and the
     * unselected icon.
     */
    private void cancelPraise(final TextView likename, final ImageView like){
        RequestParams params=new RequestParams();
        params.addBodyParameter("t","praise");
        params.addQueryStringParameter("user_id",""+ AppContext.getCurrentUser().getUserID());
        params.addQueryStringParameter("quan_id",""+qiQuan.getId());
        params.addQueryStringParameter("user_nickname", AppContext.getCurrentUser().getNickname());
        HttpUtils utils=new HttpUtils();
        utils.configDefaultHttpCacheExpiry(0);
        utils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    new Praise();
                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                    jsonObject.getInt("message_code");
                    jsonObject.getString("message_info");
                    jsonObject.getJSONArray("data");
                    qiQuan.getPraiseArrayList().size();
                    if (AppContext.getCurrentUser()!=null && !AppContext.getCurrentUser().getUserID().equals("")){
                        for (int i = 0; i <qiQuan. getPraiseArrayList().size(); i++) {
                            // Matches by user ID, not nickname, and sets ispraised to 0 for each
                            // match.
                            if (qiQuan.getPraiseArrayList().get(i).getUserId().equals(AppContext.getCurrentUser().getUserID())) {
                                qiQuan.getPraiseArrayList().remove(qiQuan.getPraiseArrayList().get(i));
                                qiQuan.setIspraised(0);
                            }
                        }
                    }
                    String praisename = "";
                    for (int i = 0; i < qiQuan.getPraiseArrayList().size(); i++) {
                        if (i == qiQuan.getPraiseArrayList().size() - 1) {
                            praisename = praisename + qiQuan.getPraiseArrayList().get(i).getNickName();
                        } else {
                            praisename = praisename + qiQuan.getPraiseArrayList().get(i).getNickName() + ",";
                        }
                    }
                    likename.setText(praisename);
                    // When no likers remain, the joined string is empty and the names row is
                    // hidden.
                    if (praisename.equals("")){
                        likename.setVisibility(View.GONE);
                    }else{
                        likename.setVisibility(View.VISIBLE);
                    }
                    like.setImageResource(R.mipmap.bt_zan);
                    like.setTag("0");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
    /**
     * Posts a comment on the post with the text read from et_content when the request is built.
     * The reply is added to the post and the list is rebuilt only when message_code is non-zero.
     */
    private void sendComment(String id, final Reply replyquestion) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "reply");
        params.addBodyParameter("user_id", "" + AppContext.getCurrentUser().getUserID());
        params.addBodyParameter("quan_id", "" + id);
        params.addBodyParameter("user_nickname", AppContext.getCurrentUser().getNickname());
        params.addBodyParameter("text", et_content.getText().toString());
        HttpUtils utils = new HttpUtils();
        utils.configDefaultHttpCacheExpiry(0);
        utils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    System.out.println("结果详情3"+jsonObject);
                    int messagecode = jsonObject.getInt("message_code");
                    jsonObject.getString("message_info");
                    if (messagecode != 0) {
                        // The server's id and user_id are stored on the reply, so it can later
                        // serve as replyperson, whose ID and user ID become parent_id and
                        // be_reply_user_id in sendreplypeople.
                        JSONObject data = jsonObject.getJSONObject("data");
                        String qiquan_id = data.getString("id");
                        String user_id = data.getString("user_id");
                        data.getString("user_nickname");
                        replyquestion.setId(qiquan_id);
                        replyquestion.setUserId(user_id);
                        QiQuanDetailActivity.this.qiQuan.getReplyArrayList().add(replyquestion);
                        // Clears and rebuilds every ReplyView so each one gets its updated index
                        // into the grown list.
                        replylayout.removeAllViews();
                        replylayout.setVisibility(View.GONE);
                        if (QiQuanDetailActivity.this.qiQuan.getReplyArrayList() != null) {
                            for (int i = 0; i < QiQuanDetailActivity.this.qiQuan.getReplyArrayList().size(); i++) {
                                replylayout.setVisibility(View.VISIBLE);
                                ReplyView reply = new ReplyView(QiQuanDetailActivity.this, QiQuanDetailActivity.this.qiQuan.getReplyArrayList(), i, QiQuanDetailActivity.this.qiQuan.getId(), Integer.parseInt(position), 1);
                                replylayout.addView(reply);
                                AppContext.actiontag = 1;
                                replylayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            replylayout.setVisibility(View.GONE);
                        }
                        // After a successful send, the input bar closes, the text is cleared and
                        // the keyboard is hidden.
                        linquan_layout.setVisibility(View.GONE);
                        et_content.setText("");
                        InputMethodManager imm = (InputMethodManager) linquan_layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(linquan_layout.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    /**
     * Deletes the post as the current user. Only a message_code whose string form is "1" counts as
     * success: it shows a toast, records tag 1 and this position in AppContext, and finishes. Any
     * other code shows a failure toast and keeps the screen open.
     */
    private void deleteconfirm(){
        RequestParams requestParams=new RequestParams();
        requestParams.addBodyParameter("t","delQQ");
        requestParams.addBodyParameter("quan_id",qiQuan.getId());
        requestParams.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        HttpUtils httpUtils=new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try{
                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                    // getString also accepts a numeric JSON value and returns its text, so both 1
                    // and "1" match.
                    String returncode=jsonObject.getString("message_code");
                    if (returncode.equals("1")){
                        Toast.makeText(QiQuanDetailActivity.this,getString(R.string.deletesucess),Toast.LENGTH_SHORT).show();
                        AppContext.deleteposition=position;
                        AppContext.tag=1;
                        QiQuanDetailActivity.this.finish();
                    }else{
                        Toast.makeText(QiQuanDetailActivity.this,"删除失败",Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
    /**
     * Back navigation records tag 4 and this post's position, the same as the back icon.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppContext.tag=4;
        AppContext.deleteposition=position;
    }

    /**
     * Sends a reply to another reply, identified by replyperson's ID and user ID plus the
     * replynickname name. The response is only printed, so the locally added reply stays in the
     * list whatever the server answers.
     */
    private void sendreplypeople(String id){
        RequestParams requestParams=new RequestParams();
        requestParams.addBodyParameter("t","replyOthers");
        requestParams.addQueryStringParameter("user_id",""+ AppContext.getCurrentUser().getUserID());
        requestParams.addQueryStringParameter("quan_id",""+id);
        requestParams.addQueryStringParameter("user_nickname", AppContext.getCurrentUser().getNickname());
        requestParams.addQueryStringParameter("text", et_content.getText().toString());
        requestParams.addQueryStringParameter("parent_id",""+replyperson.getId());
        requestParams.addQueryStringParameter("be_reply_user_id", replyperson.getUserId());
        requestParams.addQueryStringParameter("be_reply_user_name", replynickname);
        HttpUtils httpUtils=new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                    System.out.println("结果2"+jsonObject);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
    // Ignores clicks that follow the previous one within MIN_CLICK_DELAY_TIME milliseconds
    public abstract class NoDoubleClickListener implements View.OnClickListener {

        /**
         * The gap must be strictly greater than 400 ms. With clicks at 1000, 1300 and 1450 ms,
         * 1000 passes, 1300 is dropped because the gap is 300, and 1450 passes because the gap
         * from the last accepted click is 450.
         */
        public static final int MIN_CLICK_DELAY_TIME = 400;
        /**
         * Per listener instance, and updated only when a click is accepted, so dropped clicks do
         * not extend the wait.
         */
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        /**
         * Empty default. Subclasses override it to act on accepted clicks, as the like icon's
         * listener does.
         */
        void onNoDoubleClick(View v) {
        }
    }
}

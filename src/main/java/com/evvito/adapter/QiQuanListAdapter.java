/*
 * Binds a list of QiQuan posts to a list view, using one of two row layouts chosen by image count:
 * a single image view for zero or one picture, or a grid for more. getView inflates a new row, or
 * reuses one through a ViewHolder kept as the row's tag. It then fills in the avatar, name,
 * URL-decoded text, time, reply views and praise line, and wires the click listeners. The praise
 * button toggles through clickPraise and cancelPraise, which post to the server and, when the
 * reply code is 1, edit the post's praise list in the shared data list and redraw the praise line.
 * The button's tag, "0" or "1", is written by showPraisePeople and the praise callbacks, and the
 * click listener reads it to choose which request to send.
 */
package com.evvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.DateUtil;
import com.evvito.Entity.Praise;
import com.evvito.Entity.QiQuan;
import com.evvito.Entity.Reply;
import com.evvito.QiQuanDetailActivity;
import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.fragment.QiQuanfragment;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 骑圈适配器
 */
public class QiQuanListAdapter extends BaseAdapter {

    /**
     * Used for inflating, toasts, strings and dialogs, and cast to Activity when a row is tapped,
     * so row taps only work when the adapter is built with an Activity.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Holds the caller's list by reference, so the praise callbacks below edit the same QiQuan
     * objects the caller holds.
     */
    private List<QiQuan> data;
    private Handler handler;
    public ArrayList<String> url;
    /**
     * imageURL is prefixed to each relative post image path, while avatar strings are passed to
     * the loader unchanged; URL is the endpoint both praise requests post to.
     */
    private String reply = "", imageURL = "http://203.0.113.10/evvito/", URL = "http://203.0.113.10/evvito/index.php";
    private int index;
    private ArrayList<Reply> replyArrayList;

    /**
     * Keeps the given context and list; getView looks each post up in this list by position.
     */
    public QiQuanListAdapter(Context context, List<QiQuan> data, ArrayList<Praise> praises) {
        this.context = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * 根据图片张数设置item类型
     * type=0 只有一张图片或者没有图片  type=1 多张图片
     */
    @Override
    public int getItemViewType(int position) {
        // Example: zero or one path gives type 0 and three paths give type 1; the image path list
        // must not be null or this throws.
        return data.get(position).getImagepath().size() <= 1 ? 0 : 1;
    }

    /**
     * 设置类型数量
     */
    @Override
    public int getViewTypeCount() {
        // Must cover both values returned by getItemViewType, because the list view keeps one
        // recycle pool per type and so passes back a convertView of the matching layout.
        return 2;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when posts are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A final copy of the holder so the anonymous listeners can reach this row's views; the
        // listeners are replaced on every bind, so they always point at the holder of the post
        // currently shown.
        final ViewHolder clickHolder;
        //当前位置的item类型
        final int type = getItemViewType(position);
        if (type == 0) {
            // Debug logging of the row type and picture count only.
            System.out.println("item-type:" + type + "图片张数：" + data.get(position).getPic());

        } else {
            System.out.println("item-type:" + type + "图片张数：" + data.get(position).getImagepath().size());
        }
        ViewHolder holder = null;
        // A null convertView means there is no recycled row, so the layout for this type is
        // inflated and its children are looked up once; a recycled row already carries a holder
        // for the same layout.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.activity_qiquan_details, null);

                holder.headimg = (RoundedImageView) convertView.findViewById(R.id.headimg);//头像
                holder.name = (TextView) convertView.findViewById(R.id.nickname);//名称
                holder.content = (TextView) convertView.findViewById(R.id.content_text);//内容
                holder.pic = (ImageView) convertView.findViewById(R.id.content_image);//内容图片
                holder.time = (TextView) convertView.findViewById(R.id.createtime);//时间
                holder.like = (ImageView) convertView.findViewById(R.id.bt_praise);//点赞按钮
                holder.like_name = (TextView) convertView.findViewById(R.id.praised_name);//显示赞人的列表
                holder.discuss = (ImageView) convertView.findViewById(R.id.reply);//评论按钮
                holder.replylayout = (LinearLayout) convertView.findViewById(R.id.reply_layout);//回复布局

            } else {

                convertView = LayoutInflater.from(context).inflate(R.layout.activity_qiquan_moredetails, null);

                holder.headimg = (RoundedImageView) convertView.findViewById(R.id.headimg);//头像
                holder.name = (TextView) convertView.findViewById(R.id.nickname);//名称
                holder.content = (TextView) convertView.findViewById(R.id.content_text);//内容
                holder.gridView = (GridViewForListView) convertView.findViewById(R.id.gridview);//图片集合
                holder.gridView.setClickable(true);
                holder.gridView.setPressed(true);
                holder.gridView.setEnabled(true);
                holder.time = (TextView) convertView.findViewById(R.id.createtime);//时间
                holder.like = (ImageView) convertView.findViewById(R.id.bt_praise);//点赞按钮
                holder.like_name = (TextView) convertView.findViewById(R.id.praised_name);//显示赞人的列表
                holder.discuss = (ImageView) convertView.findViewById(R.id.reply);//评论按钮
                holder.replylayout = (LinearLayout) convertView.findViewById(R.id.reply_layout);//回复布局
            }

            // Storing the holder as the tag lets later binds skip the findViewById lookups.
            convertView.setTag(holder);

        } else {

            //获取ViewHolder实例
            holder = (ViewHolder) convertView.getTag();
        }

        //根据类型设置显示内容
        if (type == 0) {
            //显示姓名
            convertView.setVisibility(View.VISIBLE);
            holder.name.setText(data.get(position).getName());
            //判断头像是不是为空
            if (data.get(position).getHeadimg().equals("")) {

                holder.headimg.setImageResource(R.mipmap.image_morenpeople);
            } else {

                //设置图片
                setImageForImageView((data.get(position).getHeadimg()), holder.headimg);
            }
            //初始化点赞
            holder.like_name.setText("");
            // Reset first because a recycled row may still show the previous post's praise names
            // and replies.
            holder.replylayout.setVisibility(View.GONE);
            //如果有图片就显示
            if (data.get(position).getImagepath().size() > 0) {
                holder.pic.setVisibility(View.VISIBLE);
                //图片加载
                setImageForImageView((imageURL + data.get(position).getImagepath().get(0)), holder.pic);

            } else {
                holder.pic.setVisibility(View.GONE);
            }

            //回复列表显示
            if (data.get(position).getReplyArrayList() != null) {
                holder.replylayout.setVisibility(View.VISIBLE);
                // Old reply views are cleared before rebuilding, because a recycled row would
                // otherwise keep the replies of whatever post it showed before.
                holder.replylayout.removeAllViews();
                for (int i = 0; i < data.get(position).getReplyArrayList().size(); i++) {
                    // Each ReplyView gets the whole reply list plus its own index i, the post id
                    // and the row position, so a post with 3 replies adds views for indexes 0, 1
                    // and 2.
                    ReplyView replyView = new ReplyView(context, data.get(position).getReplyArrayList(), i, data.get(position).getId(), position, 0);
                    holder.replylayout.addView(replyView);

                }
            } else {
                holder.replylayout.setVisibility(View.GONE);
            }

            //时间转换
            DateUtil dateUtil = new DateUtil(context);
            // The post's time is converted to a display string by DateUtil.friendly_time and shown
            // as is.
            String time = dateUtil.friendly_time(data.get(position).getTime());
            holder.time.setText(time);
            try {

                // Content is stored URL-encoded, for example "a+b%2Cc" becomes "a b,c"; if
                // decoding throws, the trace is printed and the view keeps its earlier text.
                holder.content.setText(URLDecoder.decode(data.get(position).getContent(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //点赞的人的名字显示
            showPraisePeople(data.get(position).getIspraised(), data.get(position).getPraiseArrayList(), holder.like_name, holder.like, position);
            //点击事件中使用的holder
            clickHolder = holder;
            //点赞按钮的点击事件
            holder.like.setOnClickListener(new NoDoubleClickListener() {

                @Override
                public void onNoDoubleClick(View v) {
                    //判断这个赞是没有点过
                    if (clickHolder.like.getTag().equals("0")) {

                        if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getNickname() != null) {
                            clickPraise(clickHolder.like_name, clickHolder.like, position);
                        } else {
                            Toast.makeText(context, context.getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        //取消点赞
                        cancelPraise(clickHolder.like_name, clickHolder.like, position);
                    }
                }
            });

            //点击评论按钮事件
            holder.discuss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getNickname() != null) {
                        clickHolder.replylayout.removeAllViews();
                        // Hands the post id and row position to the fragment's reply input, then
                        // redraws this row's replies from the list as it stands now.
                        QiQuanfragment.showreply(data.get(position).getId(), position, null, 0, null);
                        if (data.get(position).getReplyArrayList() != null) {
                            clickHolder.replylayout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < data.get(position).getReplyArrayList().size(); i++) {
                                ReplyView replyView = new ReplyView(context, data.get(position).getReplyArrayList(), i, data.get(position).getId(), position, 0);
                                clickHolder.replylayout.addView(replyView);
                            }

                        } else {
                            clickHolder.replylayout.setVisibility(View.GONE);
                        }

                    } else {

                        Toast.makeText(context, context.getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            try {
                // Only the single-image layout binds pic; tapping it opens the first image at its
                // full URL in mode "0" with no image list.
                if (holder.pic != null) {
                    holder.pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ImageLoadingDialog imageLoadingDialog = new ImageLoadingDialog(context, imageURL + data.get(position).getImagepath().get(0), "0", null, null);
                            imageLoadingDialog.show();

                            Window window = imageLoadingDialog.getWindow();
                            // Zero decor padding with width MATCH_PARENT lets the dialog span the
                            // full screen width, while its height wraps the image.
                            window.getDecorView().setPadding(0, 0, 0, 0);
                            android.view.WindowManager.LayoutParams lp = window.getAttributes();
                            lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(lp);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped post travels as an extra, which requires QiQuan to be
                    // Serializable or Parcelable, and the position is sent as a String; request
                    // code 100 lets the hosting activity pick up the result.
                    Intent intent = new Intent(context, QiQuanDetailActivity.class);
                    intent.putExtra("pictype", 0);
                    intent.putExtra("qiquan", data.get(position));
                    intent.putExtra("position", "" + position);

                    ((Activity) context).startActivityForResult(intent, 100);
                }
            });

            convertView.setVisibility(View.VISIBLE);

        } else {

            // Multi-image rows use the same avatar fallback as single-image rows.
            if (data.get(position).getHeadimg().equals("")) {
                holder.headimg.setImageResource(R.mipmap.image_morenpeople);
            } else {
                setImageForImageView((data.get(position).getHeadimg()), holder.headimg);
            }
            // The multi-image layout binds gridView, so this normally holds; if it were null, the
            // row would be returned with none of its fields bound.
            if (holder.gridView != null) {
                convertView.setVisibility(View.VISIBLE);
            //显示名字
            holder.name.setText(data.get(position).getName());

            holder.like_name.setText("");
            // Hidden first, so it only shows again if showPraisePeople finds names to list.
            holder.like_name.setVisibility(View.GONE);
            //显示赞
            showPraisePeople(data.get(position).getIspraised(), data.get(position).getPraiseArrayList(), holder.like_name, holder.like, position);

            if (data.get(position).getReplyArrayList() != null) {
                holder.replylayout.setVisibility(View.VISIBLE);
                holder.replylayout.removeAllViews();
                for (int i = 0; i < data.get(position).getReplyArrayList().size(); i++) {
                    ReplyView replyView = new ReplyView(context, data.get(position).getReplyArrayList(), i, data.get(position).getId(), position, 0);
                    holder.replylayout.addView(replyView);

                }
            } else {
                holder.replylayout.setVisibility(View.GONE);
            }
            //时间转换
            DateUtil dateUtil = new DateUtil(context);
            String time = dateUtil.friendly_time(data.get(position).getTime());
            //设置时间

            holder.time.setText(time);

            // The raw text is set before decoding, so if decoding throws, the still-encoded text
            // stays visible.
            holder.content.setText(data.get(position).getContent());
            try {

                holder.content.setText(URLDecoder.decode(data.get(position).getContent(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            //设置图片适配器
            holder.gridView.setAdapter(new QiQuanGridAdapter(context, holder.gridView, data.get(position).getImagepath()));
            //图片的点击事件监听
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                    //显示多张图片数组
                    ImageLoadingDialog imageLoadingDialog = new ImageLoadingDialog(context, imageURL + data.get(position).getImagepath().get(which), "1", data.get(position).getImagepath(), which + "");
                    imageLoadingDialog.show();

                    Window window = imageLoadingDialog.getWindow();
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    android.view.WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                }
            });

            // Same role as the single-image branch: the listeners below reach this row's views
            // through clickHolder.
            clickHolder = holder;
            //点赞按钮的点击事件
            holder.like.setOnClickListener(new NoDoubleClickListener() {

                @Override
                public void onNoDoubleClick(View v) {
                    //根据按钮标记判断是否点过赞
                    if (clickHolder.like.getTag().equals("0")) {

                        if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getNickname() != null) {
                            clickPraise(clickHolder.like_name, clickHolder.like, position);
                        } else {
                            Toast.makeText(context, context.getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
                        }
                    } else  {
                        //取消点赞
                        cancelPraise(clickHolder.like_name, clickHolder.like, position);
                    }
                }
            });

            //点击评论按钮事件

            holder.discuss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This branch checks getUserID rather than the nickname, and only clears the
                    // reply layout before opening the reply input, without adding the reply views
                    // back.
                    if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null) {
                        clickHolder.replylayout.removeAllViews();
                        QiQuanfragment.showreply(data.get(position).getId(), position, null, 0, null);
                    } else {
                        Toast.makeText(context, context.getString(R.string.pleaselogin), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //整个item的点击监听
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pictype 1 tells the detail screen that the post is a multi-image one; all
                    // other extras match the single-image row.
                    Intent intent = new Intent(context, QiQuanDetailActivity.class);
                    intent.putExtra("pictype", 1);

                    intent.putExtra("qiquan", data.get(position));
                    intent.putExtra("position", "" + position);

                    ((Activity) context).startActivityForResult(intent, 100);
                }
            });

            }

        }

        return convertView;
    }

    /**
     * 设置ImageView显示图片
     *
     * @param imageUrl
     * @param imageView
     */
    private void setImageForImageView(String imageUrl, ImageView imageView) {

        // All image loading goes through ImageLoaderUtil, which takes the view first and then the
        // URL.
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
    }

    /**
     * 点赞的人显示
     */
    private void showPraisePeople(int ispraised, ArrayList<Praise> praiseArrayList, TextView like_name, ImageView like, int position) {
        // Names are joined with commas, so ["A","B","C"] gives "A,B,C". With ispraised 0 the
        // button stays unselected with tag "0", although names can still show. Otherwise it turns
        // selected with tag "1" only when the list yields names, and falls back to "0" when the
        // list is empty.
        if (ispraised == 0) {
            //未点赞
            like_name.setVisibility(View.GONE);
            like.setImageResource(R.mipmap.bt_zan);
            like.setTag("0");
            String praises = "";
            // The list is read before its null check below, so it must be non-null here.
            for (int i = 0; i < praiseArrayList.size(); i++) {

                if (i == praiseArrayList.size() - 1) {

                    praises += praiseArrayList.get(i).getNickName();

                } else {
                    praises += praiseArrayList.get(i).getNickName() + ",";
                }
            }
            if (praiseArrayList == null || praiseArrayList.size() == 0) {

            } else {
                if (praises != "") {
                    like_name.setVisibility(View.VISIBLE);

                    // Padding is in pixels: 25 on the left and 10 above and below.
                    like_name.setPadding(25, 10, 0, 10);
                    like_name.setText(praises);
                } else {
                    like_name.setVisibility(View.GONE);
                }
            }


        } else {

            like_name.setVisibility(View.GONE);
            like.setImageResource(R.mipmap.bt_zan);
            like.setTag("0");
            String praises = "";
            for (int i = 0; i < praiseArrayList.size(); i++) {

                if (i == praiseArrayList.size() - 1) {

                    praises += praiseArrayList.get(i).getNickName();

                } else {
                    praises += praiseArrayList.get(i).getNickName() + ",";
                }
            }
            if (praiseArrayList == null || praiseArrayList.size() == 0) {

                //点赞列表为空
                like_name.setVisibility(View.GONE);
                like.setImageResource(R.mipmap.bt_zan);
                like.setTag("0");
            } else {
                if (praises != "") {
                    like_name.setVisibility(View.VISIBLE);
                    like_name.setPadding(25, 10, 0, 10);

                    like_name.setText(praises);
                    like.setImageResource(R.mipmap.bt_zan_sel);
                    like.setTag("1");
                } else {
                    like_name.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * 点赞请求，成功后更新点赞列表显示
     */
    private void clickPraise(final TextView likename, final ImageView like, int position) {

        // Sends t=praise in the body, with the user id, post id and nickname as query parameters;
        // cancelPraise builds exactly the same parameters.
        RequestParams params = new RequestParams();

        params.addBodyParameter("t", "praise");
        params.addQueryStringParameter("user_id", AppContext.getCurrentUser().getUserID() + "");
        params.addQueryStringParameter("quan_id", data.get(position).getId() + "");
        params.addQueryStringParameter("user_nickname", AppContext.getCurrentUser().getNickname());

        HttpUtils http = new HttpUtils();
        // An expiry of 0 keeps the xUtils cache from answering a repeated identical request.
        http.configDefaultHttpCacheExpiry(0);
        // xUtils delivers the callback on the main thread, which is why the callbacks can update
        // the views directly.
        http.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {

                    Praise praise = new Praise();
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int message_code = jsonObject.getInt("message_code");
                    String message_info = jsonObject.getString("message_info");
                    // Only code 1 goes on, so any other code leaves the list and button untouched;
                    // a missing "data" array throws, and the exception is caught and printed
                    // below.
                    if (message_code != 1) return;
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    //在本地点赞列表中加入当前用户
                    if (data.get(position).getPraiseArrayList().size() != 0) {

                        ArrayList<Praise> praiseArrayList = data.get(position).getPraiseArrayList();
                        praise.setNickName(AppContext.getCurrentUser().getNickname());
                        praise.setUserId(AppContext.getCurrentUser().getUserID());
                        praiseArrayList.add(praise);
                        data.get(position).setPraiseArrayList(praiseArrayList);
                    } else {

                        ArrayList<Praise> praiseArrayList = new ArrayList<Praise>();
                        praise.setNickName(AppContext.getCurrentUser().getNickname());
                        praise.setUserId(AppContext.getCurrentUser().getUserID());
                        praiseArrayList.add(praise);
                        data.get(position).setPraiseArrayList(praiseArrayList);
                    }
                    // Marking the post as praised makes a later rebind show the button selected.
                    data.get(position).setIspraised(1);
                    String praises = "";
                    // The text is rewritten on each pass and is complete after the last one; for
                    // example, ["A"] plus the user "Me" ends as "A,Me".
                    for (int k = 0; k < data.get(position).getPraiseArrayList().size(); k++) {

                        System.out.println("点击的下标添加人名" + "i" + "-----" + position);
                        if (k == data.get(position).getPraiseArrayList().size() - 1) {

                            praises += data.get(position).getPraiseArrayList().get(k).getNickName();

                        } else {
                            praises += data.get(position).getPraiseArrayList().get(k).getNickName() + ",";
                        }

                        if (data.get(position).getPraiseArrayList() == null) {

                        } else {
                            // The line is only shown, and the button only turned selected, for
                            // entries that have a nickname.
                            if (data.get(position).getPraiseArrayList().get(k).getNickName() != null) {

                                likename.setVisibility(View.VISIBLE);
                                likename.setPadding(25, 10, 0, 10);
                                likename.setText(praises);
                                //改变赞的图片
                                like.setTag("1");
                                like.setImageResource(R.mipmap.bt_zan_sel);

                            }
                        }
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
     * Sends the same request as clickPraise; on code 1 it removes the current user's entries from
     * the post's praise list and redraws the line.
     */
    private void cancelPraise(final TextView likename, final ImageView like, int position) {
        RequestParams params = new RequestParams();

        params.addBodyParameter("t", "praise");
        params.addQueryStringParameter("user_id", AppContext.getCurrentUser().getUserID() + "");
        params.addQueryStringParameter("quan_id", data.get(position).getId() + "");
        params.addQueryStringParameter("user_nickname", AppContext.getCurrentUser().getNickname());

        HttpUtils http = new HttpUtils();
        http.configDefaultHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                //从本地点赞列表中移除当前用户并刷新显示
                try {
                    Praise praise = new Praise();
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int message_code = jsonObject.getInt("message_code");
                    String message_info = jsonObject.getString("message_info");
                    if (message_code != 1) return;
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    int p_size = data.get(position).getPraiseArrayList().size();
                    System.out.println("赞的长度" + p_size);
                    int k = 0;
                    // The index still advances after a removal; for example, [A, Me, B] with the
                    // user Me: k=0 keeps A, k=1 removes Me leaving [A, B], and k=2 ends the loop.
                    while (k < data.get(position).getPraiseArrayList().size()) {
                        System.out.println(data.get(position).getPraiseArrayList().get(k).getUserId() + "这是用户id");
                        // Each entry's user id must be non-null, since equals is called on it.
                        if (data.get(position).getPraiseArrayList().get(k).getUserId().equals(AppContext.getCurrentUser().getUserID())) {

                            data.get(position).getPraiseArrayList().remove(data.get(position).getPraiseArrayList().get(k));

                        }
                        k++;
                    }
                    String praises = "";
                    for (int i = 0; i < data.get(position).getPraiseArrayList().size(); i++) {

                        if (i == data.get(position).getPraiseArrayList().size() - 1) {

                            praises += data.get(position).getPraiseArrayList().get(i).getNickName();

                        } else {
                            praises += data.get(position).getPraiseArrayList().get(i).getNickName() + ",";
                        }
                    }

                    // The post is marked unpraised; the names line is hidden once no names are
                    // left, and the tag goes back to "0" so the next tap sends a praise.
                    data.get(position).setIspraised(0);
                    likename.setText(praises);
                    if (praises.equals("")) {
                        likename.setVisibility(View.GONE);
                    } else {
                        likename.setVisibility(View.VISIBLE);
                    }
                    like.setImageResource(R.mipmap.bt_zan);
                    like.setTag("0");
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
     * Subclasses override onNoDoubleClick, and onClick forwards a tap only when more than 250 ms
     * have passed since the last accepted one. Taps at 1000, 1200 and 1300 ms forward the first
     * and third, because the dropped tap does not reset the timer. Each instance has its own
     * timer, and getView makes new instances on every bind.
     */
    public abstract class NoDoubleClickListener implements View.OnClickListener {
        /**
         * The delay is in milliseconds and is compared against wall-clock time from Calendar.
         */
        public static final int MIN_CLICK_DELAY_TIME = 250;
        private long lastClickTime = 0;

        void onNoDoubleClick(View v) {
        }

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }
    }

    /**
     * Caches one row's child views; pic stays null in grid rows and gridView stays null in
     * single-image rows.
     */
    private class ViewHolder {

        RoundedImageView headimg;
        TextView name;
        TextView content;
        ImageView pic;
        TextView time;
        ImageView like;
        TextView like_name;
        ImageView discuss;
        LinearLayout replylayout;
        GridViewForListView gridView;

    }
}

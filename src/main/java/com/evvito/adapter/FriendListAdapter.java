/*
 * Backs a list view that shows two kinds of rows from one shared list of maps: friend requests
 * (type 0) with agree and hulue buttons, and existing friends (type 1) with a delete button.
 * getView picks the layout from each row's "type" value, fills it from the map and wires each
 * button to an asynchronous POST. When the reply carries message_code 1, the row is either removed
 * locally or reloadFriends is called. reloadFriends refetches both groups, clears and rebuilds the
 * same list in place, adds a hidden placeholder map when a group is absent, and then calls
 * notifyDataSetChanged so the view redraws.
 */
package com.evvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter {

    //json
    private String  f_id,f_nickname,f_username,f_headimg,f_mileage,f_rideyuan,f_grade,f_medal;
    /**
     * Scratch fields written by reloadFriends for each entry of the request array before its
     * values are copied into a new row map, so afterwards they hold only the last entry's values;
     * b_username is also overwritten by getView on each request row it binds.
     */
    private String  b_id,b_nickname,b_username,b_headimg,b_mileage,b_rideyuan,b_grade,b_medal;

    /**
     * bb_id takes each request entry's id and ff_id (below) each friend entry's id while rows are
     * rebuilt.
     */
    private String bb_id,bb_username;
    private String ff_id,ff_username;
    //记录是否有想认识你或我的好友数据  有值置为1  没有值为0
    private int beflag=0;
    /**
     * Set by reloadFriends to 1 when the "friends" array is present and 0 when it is absent, then
     * stored in each row map's "friendsflag" entry, which getView reads.
     */
    private int friendsflag=0;
    /**
     * Set to 0 for the first entry of each array and 1 for every later one; getView shows the
     * afs_tag view only on rows whose "tag" is 0, so each group shows it once at its top.
     */
    private int tag;


    /**
     * getViewTypeCount returns this, so the list keeps request rows and friend rows in separate
     * recycle pools; every row's "type" must therefore be 0 or 1.
     */
    final int VIEW_TYPE_COUNT = 2;
    final int TYPE_FRIEND_REQUEST = 0;
    final int TYPE_FRIEND = 1;

    /**
     * The agree button posts to URL, the hulue and delete buttons post to delURL, and
     * reloadFriends posts to getURL; each request sends user_id, and the button requests also send
     * target_user_id.
     */
    private String URL = "http://203.0.113.10/evvito/index.php?t=addFriend";
    private String delURL ="http://203.0.113.10/evvito/index.php?t=delFriend";
    private String getURL ="http://203.0.113.10/evvito/index.php?t=getFriends";

    private Context context;
    /**
     * The caller's own list, not a copy. Every map in it needs Integer "type" and "tag" entries,
     * plus "beflag" for type 0 or "friendsflag" for type 1; a missing entry makes the unboxing in
     * getView throw a NullPointerException.
     */
    private List<Map<String, Object>> data;
    LayoutInflater inflater;

    private LayoutInflater layoutInflater;
    private List<Map<String,Object>> list;
    private List<Map<String,Object>> friendslist;


    @Override
    public int getItemViewType(int position) {
        // The cast and unboxing throw if the row map has no Integer under "type".
        return ((Integer) data.get(position).get("type")).intValue();
    }


    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }


    /**
     * Only stores the reference, so removals and reloads made by this adapter change the caller's
     * list as well.
     */
    public FriendListAdapter(Context context,
                       List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Counts the placeholder maps that reloadFriends adds for absent groups, even though
        // getView hides those rows.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids of later rows shift whenever a row is removed.
        return position;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;
        // A recycled view comes only from the same view type, so its cached holder matches the
        // layout inflated for that type.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == TYPE_FRIEND_REQUEST) {
                // Both layouts are searched for the same ids; if a layout lacks one of them, that
                // holder field stays null.
                convertView = LayoutInflater.from(context).inflate( R.layout.activity_newfriend_settings, null);
                holder.image = (ImageView) convertView.findViewById(R.id.afs_image);
                holder.name = (TextView) convertView.findViewById(R.id.afs_friend_name);

                holder.duanwei = (TextView) convertView.findViewById(R.id.afs_duanwei_value);
                holder.xunzhang = (TextView) convertView.findViewById(R.id.afs_xunzhang_value);
                holder.qiyuan = (TextView) convertView.findViewById(R.id.afs_qiyuan_value);
                holder.licheng = (TextView) convertView.findViewById(R.id.afs_licheng_value);
                holder.agree = (Button) convertView.findViewById(R.id.afs_agree);
                holder.hulue =(Button) convertView.findViewById(R.id.afs_hulue);
                holder.delete = (Button) convertView.findViewById(R.id.afs_delete);
                holder.tag = (TextView) convertView.findViewById(R.id.afs_tag);

            }else {
                convertView = LayoutInflater.from(context).inflate( R.layout.activity_friend_settings, null);
                holder.image = (ImageView) convertView.findViewById(R.id.afs_image);
                holder.name = (TextView) convertView.findViewById(R.id.afs_friend_name);

                holder.duanwei = (TextView) convertView.findViewById(R.id.afs_duanwei_value);
                holder.xunzhang = (TextView) convertView.findViewById(R.id.afs_xunzhang_value);
                holder.qiyuan = (TextView) convertView.findViewById(R.id.afs_qiyuan_value);
                holder.licheng = (TextView) convertView.findViewById(R.id.afs_licheng_value);
                holder.agree = (Button) convertView.findViewById(R.id.afs_agree);
                holder.hulue =(Button) convertView.findViewById(R.id.afs_hulue);
                holder.delete = (Button) convertView.findViewById(R.id.afs_delete);
                holder.tag = (TextView) convertView.findViewById(R.id.afs_tag);


            }
            // Caching the holder on the view skips repeated findViewById calls when the row is
            // recycled.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (type == TYPE_FRIEND_REQUEST)
        { //之前的想认识你 将 获得的数据重新加载到ui上

            // Only the first row of the group (tag 0) shows the afs_tag view.
            if(((Integer) data.get(position).get("tag")).intValue()==0){
                holder.tag.setVisibility(View.VISIBLE);
            }
            else{ holder.tag.setVisibility(View.GONE); }

            // Placeholder maps from reloadFriends carry beflag 0, so their row view is hidden with
            // GONE instead of being filled.
            if (((Integer) data.get(position).get("beflag")).intValue() == 0 )
            {  convertView.setVisibility(View.GONE); }

            else{


                // These fields are overwritten by every bound request row; the click listeners
                // below read from data.get(position) instead.
                b_id = (String) data.get(position).get("id");
                b_username = (String) data.get(position).get("username");

                setImageForImageView((String) data.get(position).get("image") ,  holder.image);
                holder.name.setText((String) data.get(position).get("name"));
                // Visibility is set on every bind because the view may be recycled from a row
                // where it was different, for example a placeholder hidden with GONE, which is
                // undone further down.
                holder.hulue.setVisibility(View.VISIBLE);

                // The hulue button posts the current user and the row's id to delURL and, when
                // message_code is 1, drops the row at the index captured when it was bound, with
                // no server reload.
                holder.hulue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestParams params = new RequestParams();
                        // If getCurrentUser() returns null, calling getUserID on it throws here,
                        // inside the click handler.
                        params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
                        params.addBodyParameter("target_user_id", (String) data.get(position).get("id"));

                        //删除好友
                        HttpUtils http = new HttpUtils();        //新建HttpUtils对象
                        http.send(HttpRequest.HttpMethod.POST,          //  发送请求消息
                                delURL,              //  服务器地址
                                params,                                    //  请求参数
                                new RequestCallBack<String>() {            //  回调函数
                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) { //  请求成功
                                        try {


                                            // A reply that is not JSON or has no message_code
                                            // throws a JSONException, which is only printed, so
                                            // the list stays as it was.
                                            JSONObject obj = new JSONObject(responseInfo.result);
                                            int message_code = obj.getInt("message_code");

                                            if (message_code == 1) {
                                                  data.remove(position);
                                                notifyDataSetChanged();
                                              }
                                              // The value is discarded; a missing "message_info"
                                              // throws only after the row has already been
                                              // removed.
                                              obj.getString("message_info");

                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Network failures are ignored: nothing changes on screen.
                                    @Override
                                    public void onFailure(HttpException error, String msg) {   //  请求失败
                                    }
                                });

                    }
                });
                holder.agree.setVisibility(View.VISIBLE);
                // The agree button posts the same two ids to URL and, when message_code is 1,
                // refetches both groups through reloadFriends rather than editing the list
                // locally.
                holder.agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        RequestParams params = new RequestParams();
                        params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
                        params.addBodyParameter("target_user_id", (String) data.get(position).get("id"));
                        // 添自己已经认识的为好友
                        HttpUtils http = new HttpUtils();        //新建HttpUtils对象
                        http.send(HttpRequest.HttpMethod.POST,          //  发送请求消息
                                URL,              //  服务器地址
                                params,                                    //  请求参数
                                new RequestCallBack<String>() {            //  回调函数
                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) { //  请求成功
                                        try {
                                            JSONObject obj = new JSONObject(responseInfo.result);
                                            int message_code = obj.getInt("message_code");
                                            obj.getString("message_info");
                                             if (message_code == 1){
                                               //重新加载好友
                                                 FriendListAdapter.this.reloadFriends();

                                             }
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(HttpException error, String msg) {   //  请求失败
                                    }
                                });

                    }
                });
                // Request rows never show delete; friend rows hide agree and hulue instead.
                holder.delete.setVisibility(View.GONE);

                // The map keys duanwei, xunzhang, qiyuan and licheng hold the server's grade,
                // medal, rideyuan and mileage values (see reloadFriends).
                holder.duanwei.setText((String)  data.get(position).get("duanwei"));
                holder.xunzhang.setText((String) data.get(position).get("xunzhang"));
                holder.qiyuan.setText((String) data.get(position).get("qiyuan"));
                // String concatenation appends the unit, for example "12.5" becomes "12.5km"; a
                // null value shows as "nullkm".
                holder.licheng.setText((String) data.get(position).get("licheng")+"km");
                convertView.setVisibility(View.VISIBLE);
            }

        } else {
            // Same rule as for requests: afs_tag is visible only on the first friend row.
            if (((Integer) data.get(position).get("tag")).intValue()==0){
                holder.tag.setVisibility(View.VISIBLE);

            }else{
                holder.tag.setVisibility(View.GONE);
            }

            //之前的我的好友数据
            if (((Integer) data.get(position).get("friendsflag")).intValue() == 0) {
                // Placeholder friend maps carry friendsflag 0 and are hidden the same way as
                // request placeholders.
                convertView.setVisibility(View.GONE);

            } else {
                //id 删除时用到 不用在此显示
                f_username = (String) data.get(position).get("username");
                //将返回的好友数据 加载到 ui 上
                try {
                    // A NullPointerException while loading the avatar is printed, and the rest of
                    // the row is still filled in.
                    setImageForImageView((String) data.get(position).get("image") ,  holder.image);
                }catch (java.lang.NullPointerException e){
                    e.printStackTrace();
                }

                holder.name.setText((String) data.get(position).get("name"));

                holder.hulue.setVisibility(View.GONE);
                holder.agree.setVisibility(View.GONE);
                // Delete is the only action on a friend row; agree and hulue are hidden in case
                // the view previously showed them.
                holder.delete.setVisibility(View.VISIBLE);
                // Unlike hulue, a successful delete refetches both groups from the server instead
                // of removing the row locally.
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        RequestParams params = new RequestParams();
                        params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
                        params.addBodyParameter("target_user_id", (String) data.get(position).get("id"));

                        //删除好友
                        HttpUtils http = new HttpUtils();        //新建HttpUtils对象
                        http.send(HttpRequest.HttpMethod.POST,          //  发送请求消息
                                delURL,              //  服务器地址
                                params,                                    //  请求参数
                                new RequestCallBack<String>() {            //  回调函数
                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) { //  请求成功
                                        try {
                                             JSONObject obj = new JSONObject(responseInfo.result);
                                            int message_code = obj.getInt("message_code");

                                            if (message_code == 1) {
                                                // 重新加载好友列表
                                               reloadFriends();
                                            }
                                            obj.getString("message_info");
                                         }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onFailure(HttpException error, String msg) {   //  请求失败
                                    }
                                });

                    }
                });
                // Same field mapping and "km" suffix as on request rows.
                holder.duanwei.setText((String)  data.get(position).get("duanwei"));
                holder.xunzhang.setText((String) data.get(position).get("xunzhang"));
                holder.qiyuan.setText((String) data.get(position).get("qiyuan"));
                holder.licheng.setText((String) data.get(position).get("licheng")+"km");
                // Needed because a recycled view may have been hidden when it last showed a
                // placeholder.
                convertView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }


    /**
     * Delegates to ImageLoaderUtil.courseImageLoader, passing the arguments in the view-then-url
     * order that method takes.
     */
    private void setImageForImageView(String imageUrl,ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView,  imageUrl);

    }

     /**
      * Holds the child views of one inflated row so that getView can refill them without searching
      * the layout again.
      */
     private class ViewHolder {
        ImageView image;
        TextView name;
        TextView duanwei;
        TextView xunzhang;
        TextView qiyuan;
        TextView licheng;
        Button agree;
        Button hulue;
        Button delete;
        TextView tag;

    }

  /**
   * Posts the current user id to getURL and, in the callback, replaces the contents of data with
   * request rows followed by friend rows, then redraws.
   */
  private void reloadFriends(){

      RequestParams params = new RequestParams();
      params.addBodyParameter("user_id",AppContext.getCurrentUser().getUserID());
      //获取好友列表
      HttpUtils  http = new HttpUtils();
      http.send(HttpRequest.HttpMethod.POST,getURL,params,
              new RequestCallBack<String>() {
                  @Override
                  public void onSuccess(ResponseInfo<String> responseInfo) {
                      try {

                          // The list is emptied before the reply is checked, so a parse error or a
                          // message_code other than 1 leaves it empty when notifyDataSetChanged
                          // runs.
                          FriendListAdapter.this.data.clear();

                          JSONObject obj = new JSONObject(responseInfo.result);
                          int message_code = obj.getInt("message_code");
                          obj.getString("message_info");
                          // Only message_code 1 rebuilds the rows; any other code leaves the list
                          // cleared.
                          if (message_code == 1) {
                              JSONObject data_j = obj.getJSONObject("data");

                              if (FriendListAdapter.this.data != null) {

                                  // optJSONArray returns null when the key is absent or its value
                                  // is not an array; that case adds a single placeholder map (type
                                  // 0, beflag 0, tag 0), which getView hides.
                                  JSONArray beFriend = data_j.optJSONArray("want2befriend");
                                   if (beFriend == null) {
                                      beflag=0;
                                      Map<String, Object> map = new HashMap<String, Object>();
                                      map.put("type", 0);
                                      map.put("beflag", 0);
                                      map.put("tag", 0);
                                      data.add(map);
                                  }
                                  else {

                                      beflag=1;
                                       // Tags go 0, 1, 1, … by index, for example three requests
                                       // get tags 0, 1, 1. An empty array adds no rows and no
                                       // placeholder either.
                                       for (int i = 0; i < beFriend.length(); i++) {
                                          if (i == 0)
                                              tag = 0;
                                          else
                                              tag = 1;
                                           // getString throws a JSONException if an entry lacks
                                           // any of these fields, which stops the rebuild; rows
                                           // added before that point stay in the list.
                                           bb_id = beFriend.getJSONObject(i).getString("id");
                                           b_username = beFriend.getJSONObject(i).getString("username");
                                           b_nickname = beFriend.getJSONObject(i).getString("nickname");
                                           b_headimg = beFriend.getJSONObject(i).getString("headimg");
                                           b_mileage = beFriend.getJSONObject(i).getString("mileage");
                                           b_rideyuan = beFriend.getJSONObject(i).getString("rideyuan");
                                           b_grade = beFriend.getJSONObject(i).getString("grade");
                                           b_medal = beFriend.getJSONObject(i).getString("medal");

                                           Map<String, Object> map = new HashMap<String, Object>();
                                           // beflag is 1 on this path, so getView shows these
                                           // rows.
                                           map.put("beflag",beflag);
                                           map.put("type", 0);
                                           map.put("id", bb_id);
                                           map.put("tag",tag);
                                           map.put("username", bb_username);
                                           map.put("image", b_headimg);
                                           map.put("name",b_nickname);
                                           map.put("duanwei",b_grade);
                                           map.put("xunzhang",b_medal);
                                           map.put("qiyuan",b_rideyuan);
                                           map.put("licheng",b_mileage);
                                           data.add(map);
                                       }
                                   }

                                  // Friend rows are appended after all request rows. For example,
                                  // two requests and no "friends" key give three maps: two visible
                                  // type 0 rows, then one hidden type 1 placeholder.
                                  JSONArray myFriends = data_j.optJSONArray("friends");
                                   if (myFriends == null) {

                                      friendsflag=0;
                                      Map<String, Object> map = new HashMap<String, Object>();
                                       map.put("type", 1);
                                      map.put("friendsflag", 0);
                                      map.put("tag", 0);

                                      data.add(map);
                                  }
                                  else {

                                      // Marks every map built in the loop below with friendsflag 1
                                      // so that getView shows it.
                                      friendsflag=1;
                                       for (int i = 0; i < myFriends.length(); i++) {
                                          if (i == 0)
                                              tag = 0;
                                          else
                                              tag = 1;
                                           // Same field-by-field copy as for requests; a missing
                                           // field throws and ends the loop.
                                           ff_id = myFriends.getJSONObject(i).getString("id");
                                           f_username = myFriends.getJSONObject(i).getString("username");
                                           f_nickname = myFriends.getJSONObject(i).getString("nickname");
                                           f_headimg = myFriends.getJSONObject(i).getString("headimg");
                                           f_mileage = myFriends.getJSONObject(i).getString("mileage");
                                           f_rideyuan = myFriends.getJSONObject(i).getString("rideyuan");
                                           f_grade = myFriends.getJSONObject(i).getString("grade");
                                           f_medal = myFriends.getJSONObject(i).getString("medal");

                                           Map<String, Object> map = new HashMap<String, Object>();
                                           map.put("friendsflag",friendsflag);
                                           map.put("id", ff_id);
                                            map.put("type",1);
                                           map.put("tag",tag);
                                           map.put("username", ff_username);
                                           map.put("image", f_headimg);
                                           map.put("name",f_nickname);
                                           map.put("duanwei",f_grade);
                                           map.put("xunzhang",f_medal);
                                           map.put("qiyuan",f_rideyuan);
                                           map.put("licheng",f_mileage);

                                           data.add(map);
                                       }
                                   }

                              }
                              }


                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                      // Runs even after a JSONException, so the view redraws with whatever rows
                      // were added before the failure.
                      notifyDataSetChanged();

                   }

                  // On a network failure nothing is cleared and no redraw is requested, so the old
                  // rows remain.
                  @Override
                  public void onFailure(HttpException error, String msg) {
                  }


              });

    }


}

/*
 * Searches for another user by an exact 11-character keyword and lists the hit. Tapping the search
 * image calls searchUser, which posts the trimmed keyword. A successful reply is parsed into a
 * map, appended to the shared list and shown through a new FriendAddListAdapter. The list is both
 * the adapter's data and the click handler's test of whether results are already on screen.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.adapter.FriendAddListAdapter;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendAddActivity extends BaseActivity {

    private TextView keycode;
    private ImageView search;
    private ListView listView = null;
    /**
     * Rows shown in the ListView. Each map uses the keys the adapter is built from, such as image,
     * name, duanwei and licheng.
     */
    private List<Map<String, Object>> list;
    /**
     * Fields of the most recent hit; each successful search overwrites them before they are copied
     * into a new row map.
     */
    private String f_id;
    private String f_username;
    private String f_nickname;
    private String f_headimg;
    private String f_mileage;
    private String f_rideyuan;
    private String f_grade;
    private String f_medal;

    //key搜搜
    private String URL="http://203.0.113.10/evvito/index.php?t=searchUser";
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);
        listView = (ListView)findViewById(R.id.afs_listiview);
        keycode = (TextView)findViewById(R.id.afs_ed_search);
        search = (ImageView) findViewById(R.id.afs_bg_search);
        list = new ArrayList<Map<String,Object>>();
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no rows yet, the handler searches at once; otherwise it compares each shown
                // username with the typed text.
                if(list.size()==0){
                    searchUser();
                }else{
                    for(int i = 0;i<list.size();i++){
                        // For each shown row whose username differs from the typed text, the
                        // handler removes the first row, refreshes the adapter and sends a new
                        // search. When every row matches, no request is made.
                        if(!list.get(i).get("username").equals(keycode.getText().toString())){
                            list.remove(0);
                            ((FriendAddListAdapter) listView.getAdapter()).notifyDataSetChanged();
                            searchUser();
                        }
                    }
                }
            }
        });
    }

    private void searchUser() {
        RequestParams params = new RequestParams();
        // Length is checked on the untrimmed text but the trimmed text is sent, so padding spaces
        // count toward the 11. Any other length sends nothing and shows nothing.
        if(keycode.getText().toString().trim()!=null&&keycode.getText().length()==11){
            params.addBodyParameter("keywords",keycode.getText().toString().trim());

            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {

                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        int messagecode = jsonObject.getInt("message_code");
                        String messageinfo = jsonObject.getString("message_info");
                        // Only message_code 1 carries a data object; any other code shows the
                        // search-failure toast.
                        if (messagecode == 1) {
                            JSONObject object = jsonObject.getJSONObject("data");
                            f_id = object.getString("id");
                            f_username = object.getString("username");
                            f_nickname = object.getString("nickname");
                            f_headimg = object.getString("headimg");
                            f_mileage = object.getString("mileage");
                            f_rideyuan = object.getString("rideyuan");
                            f_grade = object.getString("grade");
                            f_medal = object.getString("medal");

                            Map<String ,Object> map= new HashMap<>();

                            map.put("id",f_id);
                            map.put("username",f_username);
                            map.put("image", f_headimg);
                            map.put("name", f_nickname);
                            map.put("duanwei", f_grade);
                            map.put("xunzhang", f_medal);
                            map.put("qiyuan",f_rideyuan);
                            map.put("licheng",f_mileage);


                            list.add(map);

                            // A new adapter is set on every hit instead of notifying the old one,
                            // so the view always reflects the current list.
                            listView.setAdapter(new FriendAddListAdapter(FriendAddActivity.this,list));


                        } else {
                            Toast.makeText(FriendAddActivity.this,getString(R.string.searchfailure),Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // If the JSON is malformed or a field is missing before list.add, the
                        // error only prints and list is unchanged.
                        e.printStackTrace();
                    }
                }

                // Network failures are ignored: no toast and no change to the list.
                @Override
                public void onFailure(HttpException e, String s) {

                }
            });
        }
    }

    @Override
    public void initView() {

    }

    @Override
    public void updateUi(Message result) {

    }

    @Override
    protected void initTop(View.OnClickListener listener, String msg) {
        super.initTop(listener, msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

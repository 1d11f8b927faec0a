/*
 * Shows a list of maps or matches loaded from the server, picking the endpoint from the "accode"
 * intent extra. onCreate gets the list from getData and hands that same list object to the
 * adapter. The asynchronous response later appends rows to it and notifies the adapter, so rows
 * appear only after the request returns. Tapping a row opens PractiseItemActivity with the row's
 * id and the current user's id, or opens LoginActivity when no user is signed in. The add button
 * opens CreateTwoDActivity and closes this screen.
 */
package com.evvito;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.adapter.PractiseAdapter;
import com.evvito.context.AppContext;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 训练列表
 */
public class PractiseActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back;
    private RequestParams params = null;
    private ListView listView = null;
    /**
     * Row data shared by the adapter and the network callback; each map holds thumb, name, city,
     * game_state, total_mileage, id, param and match_type as strings.
     */
    private List<Map<String, String>> list = null;
    /**
     * Thumbnail URLs in response order, so urls[i] belongs to row i; the finished array is also
     * stored in ImagesUrl.Urls.
     */
    private String[] urls;
    private PractiseAdapter adapter = null;
    /**
     * Initial endpoint only; getData always overwrites it from the intent extra before sending.
     */
    private String URL = "http://203.0.113.10/evvito//index.php?t=getMaps&maptype=2";
    private TextView create;
    private String mapid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practise);
        back = (ImageView) findViewById(R.id.v_im_top_back);
        listView = (ListView) findViewById(R.id.listView_xunlian);
        // getData returns at once with an empty list, and the callback fills it later.
        list = getData();
        System.out.println("list-------------" + list);
        // The adapter must hold the same list instance the callback appends to, or
        // notifyDataSetChanged would not show the new rows.
        adapter = new PractiseAdapter(list, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user object and its id must both be non-null; otherwise the tap goes to
                // login instead.
                if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null){
                    Intent intent = new Intent(PractiseActivity.this, PractiseItemActivity.class);
                    // position indexes list directly, which matches the adapter's row order
                    // because both use the same list.
                    intent.putExtra("id", list.get(position).get("id"));
                    intent.putExtra("userid", AppContext.getCurrentUser().getUserID());
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(PractiseActivity.this, LoginActivity.class);
                    intent.putExtra("fromType", 1);
                    startActivity(intent);
                }
                }
        });
        create = (TextView) findViewById(R.id.v_tt_top_add);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PractiseActivity.this, CreateTwoDActivity.class);
                startActivity(intent);
                // Finishing here means that leaving CreateTwoDActivity does not return to this
                // list.
                finish();
            }
        });
        initView();
    }


    @Override
    public void initView() {
        // A NullPointerException or ClassCastException from initTop is logged and ignored, leaving
        // the screen usable without a titled top bar.
        try {
            initTop(this, getString(R.string.trainning));
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateUi(Message message) {
    }

    public List<Map<String, String>> getData() {
        // Assigns a new instance to the field, so each call starts from an empty list that the
        // callback below fills.
        list = new ArrayList<Map<String, String>>();
        params = new RequestParams();
        // user_id is sent only for a signed-in user with an id; otherwise the request goes out
        // without it.
        if (AppContext.getCurrentUser()!=null&&AppContext.getCurrentUser().getUserID()!=null) {
            params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        }
        String accode = getIntent().getStringExtra("accode");
        System.out.println("accode-----------" + accode);
        // The "accode" extra must be present, since equals is called on it; "xunlian" selects maps
        // with maptype 2 and any other value selects matches with match_property 1.
        if (accode.equals("xunlian")) {
            URL = "http://203.0.113.10/evvito//index.php?t=getMaps&maptype=2";
        } else {
            URL = "http://203.0.113.10/evvito/index.php?t=getMatchs&match_property=1";
        }
        HttpUtils httpUtils = new HttpUtils();
        // A cache expiry of 0 keeps earlier responses from being reused, so each visit fetches
        // current data.
        httpUtils.configDefaultHttpCacheExpiry(0);
        //发送请求给服务器，并且添加上参数,开始联网连接
        httpUtils.send(HttpRequest.HttpMethod.POST,URL,params,new RequestCallBack<String>(){

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String s = responseInfo.result;
                try {
                    JSONObject jsonO = new JSONObject(s);
                    System.out.println("jsonO---->" + jsonO);
                    //得到的状态码
                    int messageCode = jsonO.getInt("message_code");
                    // Only message_code 1 produces rows; any other code leaves the list empty and
                    // shows nothing.
                    if (messageCode == 1) {
                        JSONArray jsonArray = jsonO.getJSONArray("data");
                        System.out.println("jsonArray---->" + jsonArray);
                        urls = new String[jsonArray.length()];
                        //显示匹配得到的信息
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Map<String, String> map = new HashMap<String, String>();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String mapthumb = jsonObject.getString("mapthumb");
                            System.out.println("mapthumb--->" + mapthumb);
                            urls[i] = mapthumb;
                            String name = jsonObject.getString("mapname");
                            int game_state = jsonObject.getInt("scenery_type");
                            String total = jsonObject.getString("total_mileage");
                            map.put("thumb", urls[i]);
                            map.put("name", name);
                            // Province and city are joined with no separator, e.g. province "A"
                            // and city "B" give "AB".
                            map.put("city", jsonObject.getString("province") + jsonObject.getString("city"));
                            // scenery_type is stored as its decimal string, e.g. 3 becomes "3".
                            map.put("game_state", game_state + "");
                            map.put("total_mileage", total);
                            map.put("id", jsonObject.getString("id"));
                            map.put("param", jsonObject.getString("param"));
                            map.put("match_type", jsonObject.getString("maptype"));
                            System.out.println("map---" + map);
                            list.add(map);

                        }
                        ImagesUrl.Urls = urls;
                        // Only reached after every element has parsed; a missing key throws to the
                        // catch below, skipping this notify.
                        adapter.notifyDataSetChanged();//更新适配器
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // A network failure leaves the list empty without telling the user.
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
        return list;
    }


    /**
     * Only the top back view closes the screen; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == back) {
            finish();
        }
    }
}

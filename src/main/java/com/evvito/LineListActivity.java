/*
 * Builds the list once, on create. It POSTs for maps of maptype 1, adding user_id only when a
 * logged-in user has one, and turns each returned object into a row map with the keys mapname,
 * scenery, city, total and param. The adapter shares the same list object, so the reply is applied
 * by clearing and refilling that list in place and then notifying the adapter. Thumbnail URLs go
 * to ImagesUrl.Urls in the same order as the rows.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvito.adapter.LineAdapter;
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
 * 3D线路列表: the 3D maps from the server; tapping a row rides it in the Unity scene (LineAdapter).
 */
public class LineListActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back;
    private ListView listView;
    /**
     * Owned here but read by LineAdapter; it must be changed in place and never reassigned, or the
     * adapter keeps showing the old object.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private LineAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_list);
        back = (ImageView) findViewById(R.id.v_im_top_back);
        back.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView_line);
        adapter = new LineAdapter(this, list);
        listView.setAdapter(adapter);
        initView();
        getData();
    }

    @Override
    public void initView() {
        initTop(this, "3D线路");
    }

    @Override
    public void updateUi(Message msg) {
    }

    private void getData() {
        RequestParams params = new RequestParams();
        if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null) {
            params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        }
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url + "?t=getMaps&maptype=1", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonO = new JSONObject(responseInfo.result);
                    // Any other message_code leaves the current rows as they are.
                    if (jsonO.getInt("message_code") == 1) {
                        JSONArray jsonArray = jsonO.getJSONArray("data");
                        // Sized to the reply so that urls[i] and the i-th row line up one to one.
                        String[] urls = new String[jsonArray.length()];
                        // Rows are collected apart from list, so a JSONException on any object
                        // leaves both the shown list and ImagesUrl.Urls unchanged.
                        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            urls[i] = jsonObject.getString("mapthumb");
                            map.put("mapname", jsonObject.getString("mapname"));
                            map.put("scenery", jsonObject.getString("scenery_type"));
                            // Province and city are joined with no separator, e.g. "浙江" and "杭州"
                            // become "浙江杭州".
                            map.put("city", jsonObject.getString("province") + jsonObject.getString("city"));
                            map.put("total", jsonObject.getString("total_mileage"));
                            // Kept as the unparsed string from the server and stored with the row
                            // as is.
                            map.put("param", jsonObject.getString("param"));
                            rows.add(map);
                        }
                        // LineAdapter takes each row's image from ImagesUrl.Urls by position.
                        ImagesUrl.Urls = urls;
                        list.clear();
                        list.addAll(rows);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request changes nothing, so the list keeps its rows, which are none on the
            // first load.
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == back) {
            finish();
        }
    }
}

/*
 * Lists the logged-in user's ride records in the reverse of the order the server sends them.
 * onCreate calls getData, which posts the current user's ID. The reply's data array is parsed into
 * one map per record, including values unpacked from a nested record_info JSON string. The maps
 * are then copied in reverse into list_des, which backs the HistoryAdapter.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.evvito.adapter.HistoryAdapter;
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

public class HistoryActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private HistoryAdapter adapter;
    /**
     * Records in server order, filled by the response callback.
     */
    private List<Map<String, String>> list = null;
    /**
     * The same records in reverse order; this is the list the adapter displays.
     */
    private List<Map<String, String>> list_des = null;
    private String URL="http://203.0.113.10/evvito/index.php?t=getQXRecord";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        listView = (ListView) findViewById(R.id.ah_listview);
        list = getData();
    }

    public List<Map<String, String>> getData() {
        list = new ArrayList<>();
        list_des = new ArrayList<>();
        RequestParams params = new RequestParams();
        // Requires a logged-in user, since the ID comes from AppContext.getCurrentUser().
        params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int message_code = jsonObject.getInt("message_code");
                    if (message_code == 1) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // An empty array shows the no-record toast; the adapter is still set
                        // below, with an empty list.
                        if (data.length() == 0) {
                            Toast.makeText(HistoryActivity.this, getString(R.string.record), Toast.LENGTH_SHORT).show();
                        } else {
                            if (data != null && !data.equals("")) {
                                for (int i = 0; i < data.length(); i++) {
                                    String id = data.getJSONObject(i).getString("id");
                                    String total_miles = data.getJSONObject(i).getString("total_miles");
                                    String target_id = data.getJSONObject(i).getString("target_id");
                                    String type = data.getJSONObject(i).getString("type");
                                    String image = data.getJSONObject(i).getString("image");
                                    String create_time = data.getJSONObject(i).getString("create_time");
                                    // record_info holds a JSON object encoded as a string, so it
                                    // is parsed a second time to read the avg_ and max_ values.
                                    JSONObject jo = new JSONObject(data.getJSONObject(i).getString("record_info"));
                                    String avg_speed = jo.getString("avg_speed");
                                    String avg_power = jo.getString("avg_power");
                                    String avg_cad = jo.getString("avg_cad");
                                    String avg_hr = jo.getString("avg_hr");
                                    String max_speed = jo.getString("max_speed");
                                    String max_power = jo.getString("max_power");
                                    String max_hr = jo.getString("max_hr");
                                    String max_cad = jo.getString("max_cad");
                                    // Every value is kept as a String, matching the map type the
                                    // adapter receives.
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("id", id);
                                    map.put("total_miles", total_miles);
                                    map.put("target_id",  target_id);
                                    map.put("type",  type);
                                    map.put("image", image);
                                    map.put("create_time",  create_time);
                                    map.put("avg_speed",avg_speed);
                                    map.put("avg_power",avg_power);
                                    map.put("avg_cad",avg_cad);
                                    map.put("avg_hr",avg_hr);
                                    map.put("max_speed",max_speed);
                                    map.put("max_power",max_power);
                                    map.put("max_hr",max_hr);
                                    map.put("max_cad",max_cad);
                                    list.add(map);
                                }
                            }
                        }
                        // Walks list from its last index down to 0, so with 3 records list_des
                        // holds the entries at indices 2, 1, 0.
                        for(int i = list.size()-1;i>-1;i--){
                            list_des.add(list.get(i));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so the adapter is set even when message_code is not 1
                // or parsing fails before the reversal; in those cases list_des stays empty.
                adapter = new HistoryAdapter(list_des,HistoryActivity.this);
                listView.setAdapter(adapter);
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure shows a literal connection-failed message and sets no adapter.
                Toast.makeText(HistoryActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }

        });
        // Returns the fresh list at once; the callback fills it later and also replaces the
        // adapter.
        return list;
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
}

/*
 * Reads the mileage and the two file paths from the starting intent and shows the mileage. The
 * publish button builds a multipart POST with the trimmed name, the mileage, an optional user id,
 * an optional thumbnail and the route database. The server's JSON reply is shown as a toast, and
 * the screen closes only when message_code is 1, so a rejected upload keeps the typed name for
 * another try.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 发布2D线路：给CreateTwoDActivity生成的线路命名，连同坡度图(filepath)和线路数据库(dbpath)上传
 */
public class EditMapActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back;
    private EditText name;
    private Button publish;
    /**
     * Kept as the text the caller sent; it is shown and uploaded unchanged and never parsed.
     */
    private String totalMileage;
    /**
     * May be null or name a file that does not exist; publish checks both before attaching it.
     */
    private String filepath;
    private String dbpath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_map);
        totalMileage = getIntent().getStringExtra("total_mileage");
        filepath = getIntent().getStringExtra("filepath");
        dbpath = getIntent().getStringExtra("dbpath");
        initView();
    }

    @Override
    public void initView() {
        initTop(this, "发布线路");
        back = (ImageView) findViewById(R.id.v_im_top_back);
        back.setOnClickListener(this);
        name = (EditText) findViewById(R.id.aem_name);
        ((TextView) findViewById(R.id.aem_mileage)).setText("总里程：" + totalMileage + " km");
        publish = (Button) findViewById(R.id.aem_publish);
        publish.setOnClickListener(this);
    }

    private void publish() {
        String mapname = name.getText().toString().trim();
        // Trimming first means a name made only of spaces is rejected too.
        if (mapname.equals("")) {
            Toast.makeText(this, "请输入线路名称", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        // A User created without login has a null ID, and then no user_id field is sent at all.
        if (AppContext.getCurrentUser() != null && AppContext.getCurrentUser().getUserID() != null) {
            params.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        }
        params.addBodyParameter("mapname", mapname);
        params.addBodyParameter("total_mileage", totalMileage);
        // 截图失败时filepath指向的文件不存在，只传数据库
        if (filepath != null && new File(filepath).exists()) {
            params.addBodyParameter("mapthumb", new File(filepath), "image/png");
        }
        // The database file is always attached, unlike the thumbnail.
        params.addBodyParameter("mapurl", new File(dbpath));
        HttpUtils httpUtils = new HttpUtils();
        // A cache expiry of 0 keeps an earlier cached reply from being reused for this request.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url + "?t=add2DMaps", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonO = new JSONObject(responseInfo.result);
                    Toast.makeText(EditMapActivity.this, jsonO.getString("message_info"), Toast.LENGTH_SHORT).show();
                    // Any other code leaves the screen open after showing the server's message.
                    if (jsonO.getInt("message_code") == 1) {
                        finish();
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON shows no toast at all, and the screen
                    // stays open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(EditMapActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void updateUi(Message msg) {
    }

    @Override
    public void onClick(View v) {
        if (v == back) {
            finish();
        } else if (v == publish) {
            publish();
        }
    }
}

/*
 * Downloads the GPX named by the gpxUrl extra with a GET, parses it with Gpx.parse and passes the
 * result to onGpxFetchedAndParsed. That method fills the name, distance and climb texts and the
 * elevation chart. A failed download and a failed parse each end in a toast and leave the chart
 * showing its loading text.
 */
package com.evvito;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.domain.Gpx;
import com.evvito.task.GpxFetchedAndParsed;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 路书详情：下载gpxUrl指向的GPX，显示线路名称、距离、累计爬升和海拔剖面图
 */
public class RouteBookActivity extends BaseActivity implements View.OnClickListener, GpxFetchedAndParsed {
    private ImageView back;
    private TextView name;
    private TextView distance;
    private TextView climb;
    private LineChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_book);
        initView();
        getGpx(getIntent().getStringExtra("gpxUrl"));
    }

    @Override
    public void initView() {
        initTop(this, "路书");
        back = (ImageView) findViewById(R.id.v_im_top_back);
        back.setOnClickListener(this);
        name = (TextView) findViewById(R.id.arb_name);
        distance = (TextView) findViewById(R.id.arb_distance);
        climb = (TextView) findViewById(R.id.arb_climb);
        chart = (LineChart) findViewById(R.id.arb_chart);
        chart.setDescription("");
        // The chart shows this no-data text until setData is called, so it doubles as the loading
        // message.
        chart.setNoDataTextDescription("正在加载路书");
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Only the left axis carries the elevation scale.
        chart.getAxisRight().setEnabled(false);
    }

    private void getGpx(String url) {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // Catching Exception keeps any parse error, not only checked ones, from
                    // escaping the reply callback.
                    onGpxFetchedAndParsed(Gpx.parse(responseInfo.result));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RouteBookActivity.this, "路书解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(RouteBookActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onGpxFetchedAndParsed(Gpx gpx) {
        name.setText(gpx.getName());
        // %.2f rounds to two decimals, e.g. 12.3456 km shows as 12.35 km.
        distance.setText(String.format("距离：%.2f km", gpx.getDistance()));
        climb.setText(String.format("累计爬升：%.0f m", gpx.getClimb()));
        // x 为到该点的累计距离(km)，y 为该点海拔(m)
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<Entry> yValues = new ArrayList<>();
        List<Gpx.Point> points = gpx.getPoints();
        // Running total: each point adds its distance from the previous one, so the first label is
        // 0.00; legs of 1.2 and 0.8 km give the labels 0.00, 1.20 and 2.00.
        double d = 0;
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) d += Gpx.distance(points.get(i - 1), points.get(i));
            xValues.add(String.format("%.2f", d));
            // The entry's x is the point's index, which matches its label in xValues.
            yValues.add(new Entry((float) points.get(i).ele, i));
        }
        LineDataSet line = new LineDataSet(yValues, "海拔(m)");
        line.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        line.setLineWidth(2f);
        line.setCircleSize(1f);
        line.setCircleColor(Color.rgb(0x1E, 0x88, 0xE5));
        // Fills the area under the elevation line.
        line.setDrawFilled(true);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(line);
        chart.setData(new LineData(xValues, dataSets));
    }

    @Override
    public void updateUi(Message msg) {
    }

    @Override
    public void onClick(View v) {
        if (v == back) {
            finish();
        }
    }
}

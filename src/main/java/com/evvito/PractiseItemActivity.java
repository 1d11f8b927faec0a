/*
 * Runs a simulated ride along a downloaded elevation profile. It fetches a list of maps, downloads
 * the SQLite file whose id matches the intent's "id" extra, and turns its original_data rows into
 * profile points and per-segment slope angles. A progress chart is then redrawn once a second.
 * Four more charts each second sample the shared AppContext speed, cadence, power and heart values
 * on one main-thread Handler, keeping running maxima, averages and per-sample lists. Distance
 * comes from the speed samples and, through compareTo, sets AppContext.slope and ends the ride
 * once it passes the route length. Leaving uploads a summary and, when the server returns a record
 * id, writes the samples to a FIT file.
 */
package com.evvito;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.garmin.fit.DeveloperDataIdMesg;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.FieldDescriptionMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitBaseType;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose state is held in fields shared by the Handler callbacks. Each runnable posts
 * itself again after 1000 ms, so each sample list grows by one entry per second until compareTo or
 * onDestroy removes the callbacks.
 */
public class PractiseItemActivity extends AppCompatActivity {
    private LineChart mChart, tapinChart, powerChart, heartChart, mapchart;
    private TextView sudu, tapin, power, heart, sudumax, suduavg, tapinmax, tapinavg, powermax, poweravg, heartmax, heartavg;
    private RelativeLayout imagesudu, imagetapin, imagepower, imageheart;
    /**
     * Average speed in metres per second, derived from km/h samples in Avgspeed; it is multiplied
     * by 3.6 again when uploaded.
     */
    private double avgspeed;
    private int speed;
    private int tapinInt, powerInt, heartInt;
    private double powerdou;
    private double avgtapin = 0;
    private double avgpower = 0;
    private double avgheart = 0;
    /**
     * Highest speed seen so far in whole km/h; it starts at 0, so a ride with only zero samples
     * reports 0.
     */
    private int max = 0;
    private int maxtapin = 0;
    private int maxpower = 0;
    private int maxheart = 0;
    /**
     * Running sums and sample counts feed the averages; each count is incremented by its runnable
     * before the matching Avg method divides by it.
     */
    private int sumsudu = 0;
    private int sumtapin = 0;
    private int sumpower = 0;
    private int sumheart = 0;
    private int count = 0;
    private int tapincount = 0;
    private int powercount = 0;
    private int heartcount = 0;
    /**
     * Set once the route is finished. It stops the speed runnable, keeps the end dialog from being
     * built twice and makes encodeHistoryFit drop the last sample.
     */
    private boolean isClose;
    /**
     * One map per second holding the key speed. powerList, canList, heartList and totalList are
     * filled in step under the keys power, candence, heart and totalmileage, and are later read by
     * the same index when the FIT file is written.
     */
    private ArrayList<Map<String, Integer>> speedList;
    private HashMap<String, Integer> speedmap;
    private ArrayList<Map<String, Integer>> powerList;
    private HashMap<String, Integer> powermap;
    private ArrayList<Map<String, Integer>> canList;
    private HashMap<String, Integer> canmap;
    private ArrayList<Map<String, Integer>> totalList;
    private HashMap<String, Integer> totalmap;
    private ArrayList<Map<String, Integer>> heartList;
    private HashMap<String, Integer> heartmap;
    /**
     * Main-thread handler used only as a timer for the self-reposting runnables; messages are
     * passed straight to the base class.
     */
    private Handler handlerThis;
    private Runnable sudurunnable, d_runnable, tapinrunnable, powerrunnable, heartrunnable;
    /**
     * Route length in metres, summed from the segment lengths in initSJBMarker; with rows in
     * increasing x it equals the last row's x. It stays 0 until the map is loaded.
     */
    private int t = 0;
    /**
     * Distance ridden in metres, recomputed on each speed sample as the sum of km/h samples
     * divided by 3.6, which counts each sample as one second.
     */
    private double totalmileage;
    /**
     * Rows of original_data with keys id, x and y; null until the map database has been read,
     * which compareTo checks before using it.
     */
    private List<Map<String, Integer>> marker;
    private double totalstr;
    private int o_c = 0;
    private String puodu;
    /**
     * Endpoint returning the map list as JSON with message_code and a data array of entries
     * holding id and mapurl.
     */
    private String URL = "http://203.0.113.10/evvito//index.php?t=getMaps&maptype=2";
    /**
     * Endpoint that receives the finished ride summary in onBackPressed.
     */
    private String backURL = "http://203.0.113.10/evvito/index.php?t=addQXRecord";
    private String[] urls;
    private ArrayList<String> xValues, x_rValues;
    private ArrayList<Entry> yValue, y_rValues;
    private LineDataSet line1, line2;
    /**
     * Per-row x, y and slope angle in degrees under the key puodu, built alongside marker so that
     * the same index addresses the same segment.
     */
    private List<Map<String, Float>> puodumap;
    /**
     * Appended last to the string hashed into the uniqueid upload parameter.
     */
    private String key = "YOUR_SIGN_KEY";
    private ArrayList<ILineDataSet> dataSets;
    /**
     * Part of the profile already ridden for the progress chart, cleared and rebuilt on every
     * drawLines call.
     */
    private ArrayList<Entry> yValueLine2 = new ArrayList<>();
    private File file;
    private File f;
    private List<Map<String, Integer>> x_rmarker, y_rmarker;
    private Map<String, Integer> map2;
    /**
     * Local path the map database is downloaded to, named after the launch time in milliseconds
     * under the ZhiQi folder.
     */
    private String dbpath;
    private static SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sample lists must exist before any runnable fires, since each run appends to them.
        speedList = new ArrayList<>();
        powerList = new ArrayList<>();
        canList = new ArrayList<>();
        heartList = new ArrayList<>();
        totalList = new ArrayList<>();
        setContentView(R.layout.activity_practise_item);
        mapchart = (LineChart) findViewById(R.id.spread_line_chartmap);
        imagesudu = (RelativeLayout) findViewById(R.id.axi_imagesudu);
        imagetapin = (RelativeLayout) findViewById(R.id.axi_imagetapin);
        imagepower = (RelativeLayout) findViewById(R.id.axi_imagepower);
        imageheart = (RelativeLayout) findViewById(R.id.axi_imageheart);
        mChart = (LineChart) findViewById(R.id.spread_line_chart);
        tapinChart = (LineChart) findViewById(R.id.spread_line_charttapin);
        powerChart = (LineChart) findViewById(R.id.spread_line_chartpower);
        heartChart = (LineChart) findViewById(R.id.spread_line_chartheart);
        sudu = (TextView) findViewById(R.id.api_sudu);
        tapin = (TextView) findViewById(R.id.api_tapin);
        power = (TextView) findViewById(R.id.api_power);
        heart = (TextView) findViewById(R.id.api_heart);
        sudumax = (TextView) findViewById(R.id.api_maxsudu);
        suduavg = (TextView) findViewById(R.id.api_avgsudu);
        tapinmax = (TextView) findViewById(R.id.api_maxtapin);
        tapinavg = (TextView) findViewById(R.id.api_avgtapin);
        powermax = (TextView) findViewById(R.id.api_maxpower);
        poweravg = (TextView) findViewById(R.id.api_avgpower);
        heartmax = (TextView) findViewById(R.id.api_maxheart);
        heartavg = (TextView) findViewById(R.id.api_avgheart);


        // Created on the main thread, so every posted runnable runs there and may touch the views
        // directly.
        handlerThis = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        // 创建目录
        String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZhiQi/";
        // Creates the ZhiQi folder on external storage, which holds both the downloaded database
        // and the FIT file; the result of mkdirs is not checked.
        File file = new File(dirpath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Because the name carries the current time, a file at this path normally does not exist
        // yet, which lets the download in initview go ahead.
        dbpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZhiQi/" + System.currentTimeMillis() + ".db";
        // Starts the map request; the live charts are started from its response.
        initview();
    }

    /**
     * Posts a request for all maps, downloads the database of the map whose id matches the
     * intent's "id" extra, then starts the four live charts. The profile runnable is scheduled
     * only after that download succeeds and the file is present.
     */
    private void initview() {
        yValue = new ArrayList<>();
        RequestParams requestParams = new RequestParams();
        // user_id is sent only when the current user has a non-empty id; otherwise the request
        // carries no body parameters.
        if (AppContext.getCurrentUser().getUserID() != null && !AppContext.getCurrentUser().getUserID().equals("")) {

            requestParams.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        }
        //请求所有地图
        HttpUtils httpUtils = new HttpUtils();
        // Cache expiry 0 makes each call reach the server instead of reusing a cached map list.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, URL, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String s = responseInfo.result;
                JSONArray jsonA;
                JSONObject jsonO = null;
                try {
                    jsonO = new JSONObject(s);
                    // Only message_code 1 counts as success. Any other value skips the download
                    // but still falls through to starting the charts.
                    if (jsonO.getInt("message_code") == 1) {
                        jsonA = jsonO.getJSONArray("data");
                        System.out.println("jsonArray---->" + jsonA);
                        f = new File(dbpath);
                        for (int i = 0; i < jsonA.length(); i++) {
                            jsonO = jsonA.getJSONObject(i);
                            String mapid = jsonO.getString("id");
                            String mapurl = jsonO.getString("mapurl");
                            // Several maps may be listed, but only the one whose id equals the
                            // intent's extra is downloaded; a missing extra matches none.
                            if (mapid.equals(getIntent().getStringExtra("id"))) {
                                // If the file already exists, the download is skipped, so the
                                // profile is never loaded and the progress runnable never starts.
                                if (!f.exists()) {
                                    httpUtils.download(mapurl, dbpath, new RequestCallBack<File>() {
                                        @Override
                                        public void onSuccess(ResponseInfo<File> responseInfo) {
                                            // Building the profile needs the file on disk; if it
                                            // is absent, nothing is scheduled.
                                            if (new File(dbpath).exists()) {
                                                System.out.println("打开数据库");
                                                openDatabase();
                                                // Fills marker, puodumap and the route length t,
                                                // which drawLines and compareTo rely on.
                                                initSJBMarker();
                                                System.out.println(marker.size() + "------marker.size()");
                                                // MPAndroidChart's Entry takes the value first, then
                                                // the x index. This origin point at x 0 ensures
                                                // drawLines always has a previous point j - 1 when
                                                // it interpolates.
                                                yValue.add(new Entry(0, 0)); // 起点，drawLines插值时取前一点
                                                for (int i = 0; i < marker.size(); i++) {
                                                    map2 = marker.get(i);
                                                    int s = map2.get("x");
                                                    System.out.println("map2---y" + map2.get("y"));
                                                    System.out.println("map2---x" + map2.get("x"));
                                                    float one = map2.get("y");
                                                    // The row's y (height) becomes the value and its x
                                                    // (metres) the x index; a row with x 500 and y 12
                                                    // becomes a point at index 500 with value 12.
                                                    Entry e = new Entry(one, s);
                                                    yValue.add(e);
                                                }
                                                // First profile redraw comes one second later, and
                                                // the runnable keeps itself going from there.
                                                handlerThis.postDelayed(runnable, 1000);
                                            }
                                        }

                                        @Override
                                        public void onFailure(HttpException e, String s) {

                                        }

                                        @Override
                                        public void onLoading(long total, long current, boolean isUploading) {
                                            super.onLoading(total, current, isUploading);
                                        }
                                    });
                                }
                            }
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // These four calls come after the try, so the live charts start even when parsing
                // fails or no map matched; they do not start when the request itself fails.
                suduChartDraw();
                tapinChartDraw();
                powerChartDraw();
                heartChartDraw();
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes all five pending callbacks, so none of them reposts itself or touches views
        // after the activity is destroyed.
        handlerThis.removeCallbacks(runnable);
        handlerThis.removeCallbacks(sudurunnable);
        handlerThis.removeCallbacks(tapinrunnable);
        handlerThis.removeCallbacks(powerrunnable);
        handlerThis.removeCallbacks(heartrunnable);
    }

    /**
     * Redraws the profile with the current distance once a second while totalmileage has not
     * passed the route length t; compareTo also removes it when the route is finished.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The distance is cut to whole metres before being passed on as a float.
            drawLines((int) totalmileage, yValue);
            if (totalmileage <= t) {
                handlerThis.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * 绘制地图剖面及当前进度
     *
     * @param currentMeters
     */
    private void drawLines(float currentMeters, ArrayList<Entry> yValueLine) {
        // Rebuilds the whole progress chart. line1 is the full profile and line2 the part already
        // ridden, ending at a point interpolated on the current segment. The x labels run from 0
        // to the route length t, one per metre.
        int totalM = t;
        yValueLine2.clear();
        dataSets = new ArrayList<>();
        xValues = new ArrayList<>();
        //绘制x数据
        for (int i = 0; i <= totalM; i++) {
            xValues.add(i + "");
        }
        // line2 always starts at the origin, matching the first entry of yValueLine.
        yValueLine2.add(new Entry(0, 0));
        for (int j = 0; j < yValueLine.size(); j++) {
            System.out.println("===================================");
            // The first profile point beyond the current distance closes the ridden part. The
            // first point sits at x 0 and currentMeters must be positive, so j is at least 1 here
            // and j - 1 is valid.
            if (currentMeters > 0 && currentMeters < yValueLine.get(j).getXIndex()) {
                float y;
                //下降
                if (yValueLine.get(j - 1).getVal() > yValueLine.get(j).getVal()) {
                    y = ((yValueLine.get(j - 1).getVal() - yValueLine.get(j).getVal()) / (yValueLine.get(j).getXIndex() - yValueLine.get(j - 1).getXIndex())) * (yValueLine.get(j).getXIndex() - currentMeters) + yValueLine.get(j).getVal();
                } else {
                    y = ((currentMeters - yValueLine.get(j - 1).getXIndex()) * (yValueLine.get(j).getVal() - yValueLine.get(j - 1).getVal()) / (yValueLine.get(j).getXIndex() - yValueLine.get(j - 1).getXIndex())) + yValueLine.get(j - 1).getVal();
                }
                // The interpolated point is stored at the whole-metre index, and the scan stops
                // there.
                yValueLine2.add(new Entry(y, (int) currentMeters));
                System.out.println("currentMeters比getXIndex[" + yValueLine.get(j).getXIndex() + "]小：" + currentMeters);
                break;
            } else if (currentMeters >= yValueLine.get(j).getXIndex()) {
                yValueLine2.add(new Entry(yValueLine.get(j).getVal(), yValueLine.get(j).getXIndex()));
                System.out.println("currentMeters比getXIndex[" + yValueLine.get(j).getXIndex() + "]大：" + currentMeters);
            }
        }
        //创建Y值
        line1 = new LineDataSet(yValueLine, "line1");
        line1.setAxisDependency(YAxis.AxisDependency.LEFT);
        line1.setLineWidth(1f);
        line1.setColor(Color.WHITE);
        line1.setCircleSize(2.5f);
        line1.setCircleColor(Color.WHITE);
        line1.setCircleColorHole(Color.WHITE);
        line1.setDrawCircleHole(true);
        dataSets.add(line1);

        line2 = new LineDataSet(yValueLine2, "line2");
        line2.setAxisDependency(YAxis.AxisDependency.LEFT);
        line2.setLineWidth(1f);
        line2.setColor(Color.WHITE);
        line2.setCircleSize(2.5f);
        line2.setCircleColor(Color.WHITE);
        line2.setCircleColorHole(Color.WHITE);
        // Only line2 is filled, which shades the ridden part of the profile.
        line2.setDrawFilled(true);
        line2.setDrawCircleHole(true);


        dataSets.add(line2);
        //生成LineData
        LineData data = new LineData(xValues, dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(12f);
        mapchart.setData(data);
        showChart(mapchart);

    }

    /**
     * 显示图像
     *
     * @param lineChart
     */
    private void showChart(LineChart lineChart) {
        // Styles the given chart without touching its data. It turns off borders and the grid
        // background, enables touch, drag and scale, puts the x axis at the bottom and hides the
        // right axis. It also resets zoom with fitScreen and sets a small round white legend.
        lineChart.setDrawBorders(false);
        lineChart.setDescription("");// 数据描述
        // 如果没有数据的时候，会显示这个，类似listview的emtpyview
        lineChart.setNoDataTextDescription("如果传给MPAndroidChart的数据为空，那么你将看到这段");
        lineChart.setDrawGridBackground(false); // 是否显示表格颜色
        lineChart.setTouchEnabled(true); // 设置是否可以触摸
        /**
         * 有三种X轴的显示位置样式：
         * TOP：顶部
         * BOTTOM:低部
         * BOTH_SIDED:两边都显示
         */
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.setDragEnabled(true); // 是否可以拖拽
        lineChart.setScaleEnabled(true);// 是否可以缩放
        lineChart.getAxisRight().setEnabled(false);
        // 图表自动适应屏幕
        lineChart.fitScreen();
        /********************************************
         *  y轴左侧
         */
        lineChart.getAxisLeft().setTextColor(getResources().getColor(R.color.white));
        //是否将y轴以0开始
        lineChart.getAxisLeft().setStartAtZero(true);

        /***********************************************
         * X坐标轴线
         */
        lineChart.getXAxis().setTextColor(getResources().getColor(R.color.white));
        lineChart.getXAxis().setAxisMinValue(0);
        // 获取左下角图例
        Legend mLegend = lineChart.getLegend();
        mLegend.setForm(Legend.LegendForm.CIRCLE);// 样式
        mLegend.setFormSize(6f);// 图例形状大小
        mLegend.setTextColor(Color.WHITE);// 颜色

    }


    /**
     * Opens the downloaded file f, which initview must have set, creating an empty database if the
     * file is missing; the caller owns the returned handle and must close it.
     */
    public SQLiteDatabase openDatabase() {
        // 打开下载的地图数据库
        return SQLiteDatabase.openOrCreateDatabase(f, null);
    }


    /**
     * Sets up the speed chart with an empty LineData, then starts a runnable that runs once a
     * second. Each run reads AppContext.speed, stores it, updates maximum, average and distance,
     * and appends it to the chart. It stops rescheduling once isClose is set.
     */
    private void suduChartDraw() {
        mChart.setDescription("");
        mChart.setNoDataTextDescription("暂时尚无数据");
        //是否可触摸发生交互
        mChart.setTouchEnabled(true);
        //是否可拖拽
        mChart.setDragEnabled(true);
        //是否可缩放
        mChart.setScaleEnabled(true);
        //是否绘制网格背景
        mChart.setDrawGridBackground(false);
        //是否两指同时缩放XY轴
        mChart.setPinchZoom(true);

        // An empty LineData is needed because addEntry reads lineChart.getData() and only creates
        // its data set on first use.
        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);
        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();
        //设置折线图组名和颜色
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        /***************************************************
         * X轴
         */
        XAxis xl = mChart.getXAxis();
        xl.setTextColor(Color.WHITE);
        //格线
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setSpaceBetweenLabels(5);
        //启用或禁用x轴
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        /***************************************************
         * y轴
         */
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisMaxValue(90f);
        leftAxis.setAxisMinValue(40f);
        leftAxis.setStartAtZero(true);
        //格线
        leftAxis.setDrawGridLines(true);
        //右侧的y轴
        YAxis rightAxis = mChart.getAxisRight();
        //是否显示
        rightAxis.setEnabled(false);

        speed = AppContext.speed;
        sudurunnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every run, so the speed loop ends by itself once the route is
                // finished, even if its callback was not removed.
                if (!isClose) {
                    speedmap = new HashMap<>();
                    speedmap.put("speed", AppContext.speed);
                    speedList.add(speedmap);
                    speed = AppContext.speed;
                    System.out.println("App=======" + speed);
                    sudu.setText(speed + "km/h");
                    // count is raised before Maxspeed and Avgspeed run, so the first average
                    // divides by 1, not 0.
                    count++;

                    Maxspeed(AppContext.speed);
                    Avgspeed(AppContext.speed);

                    // Plots the same value that was just recorded and shown.
                    addEntry(speed, mChart);
                    handlerThis.postDelayed(sudurunnable, 1000);
                }
            }
        };
        handlerThis.postDelayed(sudurunnable, 1000);

    }


    /**
     * Same chart setup as for speed but with a cadence axis. Its runnable runs once a second,
     * records AppContext.cadence under the key candence, updates the cadence maximum and average,
     * and plots the value.
     */
    private void tapinChartDraw() {
        tapinChart.setDescription("");
        tapinChart.setNoDataTextDescription("暂时尚无数据");
        //是否可触摸发生交互
        tapinChart.setTouchEnabled(true);
        //是否可拖拽
        tapinChart.setDragEnabled(true);
        //是否可缩放
        tapinChart.setScaleEnabled(true);
        //是否绘制网格背景
        tapinChart.setDrawGridBackground(false);
        //是否两指同时缩放XY轴
        tapinChart.setPinchZoom(true);

        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        tapinChart.setData(data);
        // get the legend (only possible after setting data)
        Legend l = tapinChart.getLegend();
        //设置折线图组名和颜色
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        /***************************************************
         * X轴
         */
        XAxis xl = tapinChart.getXAxis();
        xl.setTextColor(Color.WHITE);
        //格线
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setSpaceBetweenLabels(5);
        //启用或禁用x轴
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        /***************************************************
         * y轴
         */
        YAxis leftAxis = tapinChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisMaxValue(300f);
        leftAxis.setAxisMinValue(40f);
        leftAxis.setStartAtZero(true);
        //格线
        leftAxis.setDrawGridLines(true);
        //右侧的y轴
        YAxis rightAxis = tapinChart.getAxisRight();
        //是否显示
        rightAxis.setEnabled(false);

        System.out.println("111111111111111111111111");
        tapinInt = AppContext.cadence;
        // isClose is checked only when the runnable is created, so this loop runs until compareTo
        // or onDestroy removes its callback.
        if (!isClose) {
            tapinrunnable = new Runnable() {
                @Override
                public void run() {
                    canmap = new HashMap<>();
                    canmap.put("candence", AppContext.cadence);
                    canList.add(canmap);
                    tapinInt = AppContext.cadence;
                    System.out.println("App=======" + tapinInt);
                    tapin.setText(tapinInt + "RPM");
                    // tapincount must be raised before Avgtapin, which divides by it.
                    tapincount++;

                    Maxtapin(AppContext.cadence);
                    Avgtapin(AppContext.cadence);
                    addEntry(tapinInt, tapinChart);
                    handlerThis.postDelayed(tapinrunnable, 1000);
                }
            };
        }
        handlerThis.postDelayed(tapinrunnable, 1000);
    }

    /**
     * Sets up the power chart with a 0 to 1000 axis and starts the power runnable, which runs once
     * a second.
     */
    private void powerChartDraw() {

        powerChart.setDescription("");
        powerChart.setNoDataTextDescription("暂时尚无数据");
        //是否可触摸发生交互
        powerChart.setTouchEnabled(true);
        //是否可拖拽
        powerChart.setDragEnabled(true);
        //是否可缩放
        powerChart.setScaleEnabled(true);
        //是否绘制网格背景
        powerChart.setDrawGridBackground(false);
        //是否两指同时缩放XY轴
        powerChart.setPinchZoom(true);

        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        powerChart.setData(data);
        // get the legend (only possible after setting data)
        Legend l = powerChart.getLegend();
        //设置折线图组名和颜色
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        /***************************************************
         * X轴
         */
        XAxis xl = powerChart.getXAxis();
        xl.setTextColor(Color.WHITE);
        //格线
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setSpaceBetweenLabels(5);
        //启用或禁用x轴
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        /***************************************************
         * y轴
         */
        YAxis leftAxis = powerChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisMaxValue(1000f);
        leftAxis.setStartAtZero(true);
        //格线
        leftAxis.setDrawGridLines(true);
        //右侧的y轴
        YAxis rightAxis = powerChart.getAxisRight();
        //是否显示
        rightAxis.setEnabled(false);

        System.out.println("111111111111111111111111");
        powerdou = AppContext.power;
        if (!isClose) {
            powerrunnable = new Runnable() {
                @Override
                public void run() {
                    powermap = new HashMap<>();
                    // The list keeps the truncated value while the display, maximum and average
                    // use the rounded one; a reading of 249.7 puts 249 in the list and 250
                    // everywhere else.
                    powermap.put("power", (int) AppContext.power);
                    powerList.add(powermap);
                    // Math.round gives a whole number that is kept in a double, so the label reads
                    // like 250.0W.
                    powerdou = Math.round(AppContext.power);
                    System.out.println("App=======" + String.valueOf(power));
                    power.setText(powerdou + "W");
                    powercount++;
                    // powercount has already been raised, so Avgpower does not divide by zero.
                    powerInt = (int) powerdou;
                    Maxpower(powerInt);

                    Avgpower(powerInt);
                    addEntry(powerInt, powerChart);
                    handlerThis.postDelayed(powerrunnable, 1000);
                }
            };
        }
        handlerThis.postDelayed(powerrunnable, 1000);
    }

    /**
     * Heart rate chart with a 40 to 200 axis. Its runnable records AppContext.heart once a second
     * and updates the maximum and average.
     */
    private void heartChartDraw() {
        heartChart.setDescription("");
        heartChart.setNoDataTextDescription("暂时尚无数据");
        //是否可触摸发生交互
        heartChart.setTouchEnabled(true);
        //是否可拖拽
        heartChart.setDragEnabled(true);
        //是否可缩放
        heartChart.setScaleEnabled(true);
        //是否绘制网格背景
        heartChart.setDrawGridBackground(false);
        //是否两指同时缩放XY轴
        heartChart.setPinchZoom(true);

        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        heartChart.setData(data);
        // get the legend (only possible after setting data)
        Legend l = heartChart.getLegend();
        //设置折线图组名和颜色
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        /***************************************************
         * X轴
         */
        XAxis xl = heartChart.getXAxis();
        xl.setTextColor(Color.WHITE);
        //格线
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);
        xl.setSpaceBetweenLabels(5);
        //启用或禁用x轴
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        /***************************************************
         * y轴
         */
        YAxis leftAxis = heartChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisMaxValue(200f);
        leftAxis.setAxisMinValue(40f);
        leftAxis.setStartAtZero(true);
        //格线
        leftAxis.setDrawGridLines(true);
        //右侧的y轴
        YAxis rightAxis = heartChart.getAxisRight();
        //是否显示
        rightAxis.setEnabled(false);

        heartInt = AppContext.heart;
        if (!isClose) {
            heartrunnable = new Runnable() {
                @Override
                public void run() {
                    heartmap = new HashMap<>();
                    heartmap.put("heart", AppContext.heart);
                    heartList.add(heartmap);
                    heartInt = AppContext.heart;
                    heart.setText(heartInt + "BPM");
                    heartcount++;

                    Maxheart(AppContext.heart);

                    Avgheart(AppContext.heart);
                    addEntry(heartInt, heartChart);
                    handlerThis.postDelayed(heartrunnable, 1000);
                }
            };
        }
        handlerThis.postDelayed(heartrunnable, 1000);
    }

    /**
     * 踏频最大值
     */
    public void Maxtapin(int tapin) {
        //tapin传入的参数是当前的踏频，如果比maxtapin大就替换掉maxtapin
        if (tapin > maxtapin) {
            // Only a strictly greater reading replaces the maximum; the label is refreshed on
            // every call either way.
            maxtapin = tapin;
        }
        //把最大值设置到tapinmax里面
        tapinmax.setText(maxtapin + "");
    }

    /**
     * 踏频平均值
     */
    public void Avgtapin(int tapin) {
        // Integer sum over integer count uses integer division, so the average is truncated before
        // it is stored in the double; a sum of 250 over 3 samples gives 83, shown as 83.0.
        // tapincount must be nonzero.
        sumtapin += tapin;
        avgtapin = sumtapin / tapincount;
        tapinavg.setText(avgtapin + "");
    }

    /**
     * 速度最大值
     */
    public void Maxspeed(int speed) {
        //speed传入的参数是当前的速度，如果比max大就替换掉max
        if (speed > max) {
            max = speed;
        }
        //把最大值设置到sudumax里面
        sudumax.setText(max + "");
    }


    /**
     * 速度平均值
     */
    public void Avgspeed(int speed) {
        // Besides the shown average, this derives distance: avgspeed = sum / 3.6 / count in m/s,
        // and totalmileage = avgspeed * count, which is the speed sum over 3.6 since each sample
        // stands for one second. Samples 36 and 36 give sum 72, count 2, avgspeed 10 m/s and
        // totalmileage 20 m.
        sumsudu += speed;
        double avgkm = (double) sumsudu / (double) count;
        // The cast binds to avgkm * 100 only, and the following integer division by 100 drops the
        // decimals, so an average of 36.78 km/h is shown as 36.
        int s = (int) (avgkm * 100) / 100;
        avgspeed = (double) sumsudu / 3.6 / count;
        totalmileage = avgspeed * count;
        totalmap = new HashMap<>();
        // Distance is stored in whole metres, one entry per speed sample, so totalList keeps the
        // same length as speedList.
        totalmap.put("totalmileage", (int) totalmileage);
        totalList.add(totalmap);
        System.out.println("totalmileage---------------" + totalmileage);
        // Updates the current slope and checks for the route end using the new distance.
        compareTo();
        suduavg.setText(s + "");
    }

    /**
     * 功率最大值
     */
    public void Maxpower(int power) {
        //power传入的参数是当前的功率，如果比maxpower大就替换掉maxpower
        if (power > maxpower) {
            maxpower = power;
        }
        //把最大值设置到powermax里面
        powermax.setText(maxpower + "");
    }

    /**
     * 功率平均值
     */

    public void Avgpower(int power) {
        sumpower += power;
        // Integer division as in Avgtapin, so the average is a whole number; powercount must be
        // nonzero.
        avgpower = sumpower / powercount;
        poweravg.setText(avgpower + "");
    }

    /**
     * 心率最大值
     */
    public void Maxheart(int heart) {
        if (heart > maxheart) {
            maxheart = heart;
        }
        //把最大值设置到heartmax里面
        heartmax.setText(maxheart + "");
    }

    /**
     * 心率平均值
     */
    public void Avgheart(int heart) {
        sumheart += heart;
        // Integer division again, e.g. 301 over 2 samples gives 150, shown as 150.0.
        avgheart = sumheart / heartcount;
        heartavg.setText(avgheart + "");
    }

    /**
     * Appends one value to data set 0 of the chart, creating that set on first use. It adds a
     * matching x label equal to the previous label count and scrolls so the latest ten points stay
     * in view.
     */
    private void addEntry(int s, LineChart lineChart) {
        LineData data = lineChart.getData();
        ILineDataSet set = data.getDataSetByIndex(0);
        if (set == null) {
            set = createLineDataSet();
            data.addDataSet(set);
        }
        data.addXValue(data.getXValCount() + "");
        // The new entry's x index is the set's current entry count, so values sit at 0, 1, 2 and
        // so on in arrival order, in step with the labels added just before.
        data.addEntry(new Entry(s, set.getEntryCount()), 0);
        lineChart.notifyDataSetChanged();
        // Limits the visible window to ten x positions and moves it to start ten labels before the
        // end; with 25 labels the view starts at 15.
        lineChart.setVisibleXRangeMaximum(10);
        //X轴移动到最新值
        lineChart.moveViewToX(data.getXValCount() - 10);
    }

    /**
     * Reads every row of original_data into marker. For each row it then computes the segment
     * length from the previous row, adds it to the route length t, and stores the segment's slope
     * angle in puodumap. Rows are taken in the order the query returns them.
     */
    private void initSJBMarker() {
        // Uses its own handle, separate from any other openDatabase call, and closes it once the
        // rows are copied.
        SQLiteDatabase database = openDatabase();
        marker = new ArrayList<Map<String, Integer>>();
        Cursor cursor = database.rawQuery("select * from original_data", null);
        // An empty table leaves marker empty, so t stays 0 and no slopes are produced.
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int x = cursor.getInt(cursor.getColumnIndex("x"));
                int y = cursor.getInt(cursor.getColumnIndex("y"));
                Map<String, Integer> map = new HashMap<String, Integer>();
                map.put("id", id);
                map.put("x", x);
                map.put("y", y);
                marker.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        puodumap = new ArrayList<Map<String, Float>>();
        for (int i = 0; i < marker.size(); i++) {
            // The first segment is measured from the origin, so its rise over run is the row's own
            // y over x.
            if (i == 0) {
                int id = marker.get(i).get("id");
                int x = marker.get(i).get("x");
                float y = marker.get(i).get("y");
                System.out.println("id____" + id + "x_________" + x + "y_____________" + y);
                double x_d = Double.parseDouble(x + "");
                t += x_d;
                double y_d = Double.parseDouble(y + "");
                // Rise over run goes through atan to radians, then the factor 360 / 6.28 turns it
                // into degrees. For x 100 and y 5 the ratio is 0.05, atan gives about 0.0500 rad,
                // about 2.86 degrees, rounded to 3 here.
                double d = y_d / x_d;
                double b = Math.atan(d); // 弧度
                double a = (360 * b) / 6.28; // 角度
                System.out.println("b-----------" + b);
                System.out.println("a-----------" + a);
                // The first angle is rounded to a whole degree, while later ones keep four
                // decimals. If x and y are both 0, 0/0 gives NaN and Math.round turns it into 0.
                double a_d = Math.round(a);
                BigDecimal bd = new BigDecimal(a_d);
                bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP); // 取整
                puodu = bd + "";
                System.out.println("puodu2---------" + puodu);
                HashMap<String, Float> hashMap = new HashMap<>();
                hashMap.put("x", (float) x);
                hashMap.put("y", y);
                hashMap.put("puodu", Float.parseFloat(puodu));
                HashMap<String, String> x_puodumap = new HashMap<>();
                x_puodumap.put(x + "", puodu + "");
                HashMap<String, String> puodu_ymap = new HashMap<>();
                puodu_ymap.put("" + puodu, y + "");
                puodumap.add(hashMap);
            } else {
                try {
                    int id = marker.get(i).get("id");
                    int x = marker.get(i).get("x");
                    float y = marker.get(i).get("y");
                    // Later segments use the difference from the previous row; rows at (100, 5)
                    // and (300, 15) give a 200 m segment rising 10, about 2.8638 degrees.
                    double x_d = Double.parseDouble(x + "") - Double.parseDouble(marker.get(i - 1).get("x") + "");
                    double y_d = Double.parseDouble(y + "") - Double.parseDouble(marker.get(i - 1).get("y") + "");
                    System.out.println("id____" + id + "x_________" + x + "y_____________" + y);
                    double x_dd = x_d;
                    // Adds this segment's length to t; with x increasing row by row, t ends up
                    // equal to the last row's x.
                    t += x_dd;
                    double y_dd = y_d;


                    double d = y_dd / x_dd;
                    double b = Math.atan(d); // 弧度
                    double a = (360 * b) / 6.28; // 角度
                    // new BigDecimal throws NumberFormatException for NaN, which happens when two
                    // rows share both x and y; such a row then adds nothing to puodumap.
                    BigDecimal bd = new BigDecimal(a);
                    bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP); // 保留4位小数
                    puodu = bd + "";
                    System.out.println("puodu2---------" + puodu);
                    HashMap<String, Float> hashMap = new HashMap<>();
                    hashMap.put("x", (float) x);
                    hashMap.put("y", y);
                    // The four-decimal string is parsed back to a float for the slope value.
                    hashMap.put("puodu", Float.parseFloat(puodu));
                    HashMap<String, String> x_puodumap = new HashMap<>();
                    x_puodumap.put(x + "", puodu + "");
                    HashMap<String, String> puodu_ymap = new HashMap<>();
                    puodu_ymap.put("" + puodu + "", y + "");
                    puodumap.add(hashMap);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            for (int a = 0; a < marker.size(); a++) {
                System.out.println(marker.get(a).get("x") + marker.get(a).get("y") + "marker值");
            }
        }
    }

    /**
     * Called on every speed sample. It walks all segments and copies the slope of each one whose
     * start lies behind the current distance into AppContext.slope, so the last such segment wins.
     * Once the distance passes the route length t, it stops all five runnables and shows the end
     * dialog once.
     */
    private void compareTo() {
        // Set on every call, even before the map has been loaded.
        AppContext.isConnectLine = true;
        // 地图数据尚未加载
        if (marker == null) {
            return;
        }
        for (int i = 0; i < marker.size(); i++) {
            System.out.println("i==========11111111111-----" + i);
            // Segment i starts at the previous row's x, or at 0 for the first one. With rows at
            // 100 and 300 m, a distance of 150 m passes the starts 0 and 100, leaving the second
            // segment's slope.
            double total = i == 0 ? 0 : Double.parseDouble(marker.get(i - 1).get("x") + ""); // 本段起点(米)
            System.out.println("t----------------" + t);
            if (totalmileage > total) {
                System.out.println(total);
                // Reads the slope by the same index as marker, so puodumap needs one entry per
                // row.
                AppContext.slope = Float.parseFloat(puodumap.get(i).get("puodu") + "");
                System.out.println("puodu---------" + AppContext.slope);
                // Reached only inside the loop, so an empty profile never ends the ride here.
                if (totalmileage > t) {
                    handlerThis.removeCallbacks(sudurunnable);
                    handlerThis.removeCallbacks(runnable);
                    handlerThis.removeCallbacks(powerrunnable);
                    handlerThis.removeCallbacks(heartrunnable);
                    handlerThis.removeCallbacks(tapinrunnable);
                    // isClose keeps the dialog from being built twice.
                    if (!isClose) {
                        isClose = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.tourend));
                        // Finishing passes through onBackPressed, which uploads the summary; with
                        // isClose true, the FIT file leaves out the last sample.
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                                isClose = true;

                                onBackPressed();
                            }
                        });
                        // Restarting reopens this activity with the same intent and drops this
                        // ride without any upload.
                        builder.setNegativeButton(getString(R.string.restart), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                isClose = true;
                                reStartActivity();
                            }
                        });
                        builder.create().show();
                    }
                } else {
                    System.out.println("i==========2222-----" + i);
                    System.out.println("Double.parseDouble(marker.get(i))222222222222" + total);
                    System.out.println("puodu---------" + AppContext.slope);
                }
            }
        }
    }

    /**
     * 生成一个数据集
     *
     * @return
     */
    private LineDataSet createLineDataSet() {

        // Starts with a null entry list, which addEntry fills one value at a time; the line is
        // holo blue with white circles and white value labels.
        LineDataSet set = new LineDataSet(null, getString(R.string.adddata));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setCircleColor(Color.WHITE);
        set.setLineWidth(2f);
        set.setCircleSize(1f);
        set.setFillAlpha(128);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.WHITE);
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(10f);
        set.setDrawValues(true);

        return set;
    }

    private void reStartActivity() {
        // Reuses the original intent, so the new instance asks for the same map id.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Replaces the normal back behaviour. It posts the ride summary and finishes only after
        // the server answers, writing a FIT file when the reply carries a record id.
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("user_id", AppContext.getCurrentUser().getUserID());
        try {
            // Distance is sent in kilometres, rounded to two decimals: 12345 m gives 12.345 km,
            // 1234.5 rounds to 1235, and 12.35 is sent.
            totalstr = totalmileage / 1000.0;
            requestParams.addBodyParameter("total_miles", "" + Math.round(totalstr * 100) / 100.0);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // avgspeed is in m/s, so multiplying by 3.6 sends km/h. The other values go as their
            // plain string forms, with averages ending in .0.
            jsonObject.put("avg_speed", "" + avgspeed * 3.6);
            jsonObject.put("max_speed", "" + max);
            jsonObject.put("avg_power", "" + avgpower);
            System.out.println("上传之前的平均功率" + avgpower);
            jsonObject.put("max_power", "" + maxpower);
            jsonObject.put("avg_cad", "" + avgtapin);
            jsonObject.put("max_cad", "" + maxtapin);
            jsonObject.put("avg_hr", "" + avgheart);
            jsonObject.put("max_hr", "" + maxheart);
            // The whole summary goes as one JSON string in the record parameter.
            requestParams.addBodyParameter("record", "" + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.addBodyParameter("target_id", getIntent().getStringExtra("id"));
        requestParams.addBodyParameter("type", "2");

        requestParams.addBodyParameter("timestamp", System.currentTimeMillis() + "");
        double bd = Math.round(totalstr * 100) / 100.0;
        // uniqueid is the MD5 of the user id, rounded kilometres, target id, the literal 2, the
        // current time in milliseconds and the sign key, joined in that order.
        requestParams.addBodyParameter("uniqueid",
                getMD5(AppContext.getCurrentUser().getUserID() + bd + getIntent().getStringExtra("id") + 2 + System.currentTimeMillis() + key));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, backURL, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    // getString throws JSONException if message_info is missing, which skips the
                    // finish below.
                    jsonObject.getString("message_info");
                    // Only message_code 1 with a data object leads to the FIT file. Any reply that
                    // parses clears isConnectLine and finishes, whatever its code.
                    if (messagecode == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data != null) {
                            //历史记录id
                            String id = data.getString("id");
                            encodeHistoryFit(id);
                        }
                    }
                    AppContext.isConnectLine = false;

                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // The activity stays open, so pressing back again sends the upload again.
                Toast.makeText(PractiseItemActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes the ride samples with the FIT SDK to a file named History, then the record id, then
     * .fit, in the ZhiQi folder. It writes a file id, a developer data id and five developer field
     * descriptions, then one record per sample. This order is needed because each developer field
     * refers to its description, and each description to developer data index 0.
     */
    private void encodeHistoryFit(String id) {

        System.out.println("Encode Example Activity FIT File");
        FileEncoder encode;
        try {
            java.io.File dir = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZhiQi/");
            java.io.File file = new java.io.File(dir, "History" + id + ".fit");
            // Writes nothing unless the canonical file path lies inside the folder, so an id
            // containing path parts cannot place the file elsewhere.
            if (!isInsideDirectory(dir, file)) {
                System.err.println("Error opening file ExampleActivity.fit");
                return;
            }
            encode = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        } catch (FitRuntimeException e) {
            System.err.println("Error opening file ExampleActivity.fit");
            return;
        }

        // Generate FileIdMessage containing identifying information for this file
        FileIdMesg fileIdMesg = new FileIdMesg();
        fileIdMesg.setManufacturer(Manufacturer.DYNASTREAM);
        // The file id message uses fixed identifying values; the ACTIVITY type marks the file as a
        // recorded activity.
        fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
        fileIdMesg.setProduct(9001);
        fileIdMesg.setSerialNumber(1701L);
        encode.write(fileIdMesg);


        // 生成 DeveloperId message.
        byte[] appId = {
                (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x03,
                (byte) 0x05, (byte) 0x08, (byte) 0x0D, (byte) 0x15,
                (byte) 0x22, (byte) 0x37, (byte) 0x59, (byte) 0x90,
                (byte) 0xE9, (byte) 0x79, (byte) 0x62, (byte) 0xDB};

        DeveloperDataIdMesg developerIdMesg = new DeveloperDataIdMesg();

        // Copies the 16-byte application id one element at a time, since the message stores it as
        // an indexed array field.
        for (int i = 0; i < appId.length; i++) {
            developerIdMesg.setApplicationId(i, appId[i]);
        }
        developerIdMesg.setDeveloperDataIndex((short) 0);
        encode.write(developerIdMesg);

        // Create developer Field Descriptions
        FieldDescriptionMesg cadencefieldDescMesg = new FieldDescriptionMesg();
        cadencefieldDescMesg.setDeveloperDataIndex((short) 0);
        cadencefieldDescMesg.setFieldDefinitionNumber((short) 0);
        // Each description declares a UINT8 developer field, tied through setNativeFieldNum to the
        // matching standard record field; definition numbers 0 to 4 must stay unique under
        // developer data index 0.
        cadencefieldDescMesg.setFitBaseTypeId(FitBaseType.UINT8);
        cadencefieldDescMesg.setFieldName(0, "cadence");
        cadencefieldDescMesg.setUnits(0, "rpm");
        cadencefieldDescMesg.setNativeFieldNum((short) RecordMesg.CadenceFieldNum);
        encode.write(cadencefieldDescMesg);

        FieldDescriptionMesg speedFieldDescMesg = new FieldDescriptionMesg();
        speedFieldDescMesg.setDeveloperDataIndex((short) 0);
        speedFieldDescMesg.setFieldDefinitionNumber((short) 1);
        speedFieldDescMesg.setFitBaseTypeId(FitBaseType.UINT8);
        speedFieldDescMesg.setFieldName(0, "speed");
        speedFieldDescMesg.setUnits(0, "m/s");
        speedFieldDescMesg.setNativeFieldNum((short) RecordMesg.SpeedFieldNum);
        encode.write(speedFieldDescMesg);

        FieldDescriptionMesg powerFieldDescMesg = new FieldDescriptionMesg();
        powerFieldDescMesg.setDeveloperDataIndex((short) 0);
        powerFieldDescMesg.setFieldDefinitionNumber((short) 2);
        powerFieldDescMesg.setFitBaseTypeId(FitBaseType.UINT8);
        powerFieldDescMesg.setFieldName(0, "power");
        powerFieldDescMesg.setUnits(0, "W");
        powerFieldDescMesg.setNativeFieldNum((short) RecordMesg.PowerFieldNum);
        encode.write(powerFieldDescMesg);

        FieldDescriptionMesg heartFieldDescMesg = new FieldDescriptionMesg();
        heartFieldDescMesg.setDeveloperDataIndex((short) 0);
        heartFieldDescMesg.setFieldDefinitionNumber((short) 3);
        heartFieldDescMesg.setFitBaseTypeId(FitBaseType.UINT8);
        heartFieldDescMesg.setFieldName(0, "heart");
        heartFieldDescMesg.setUnits(0, "bpm");
        heartFieldDescMesg.setNativeFieldNum((short) RecordMesg.HeartRateFieldNum);
        encode.write(heartFieldDescMesg);

        FieldDescriptionMesg disfieldDescMesg = new FieldDescriptionMesg();
        disfieldDescMesg.setDeveloperDataIndex((short) 0);
        disfieldDescMesg.setFieldDefinitionNumber((short) 4);
        disfieldDescMesg.setFitBaseTypeId(FitBaseType.UINT8);
        disfieldDescMesg.setFieldName(0, "distance");
        disfieldDescMesg.setUnits(0, "km");
        disfieldDescMesg.setNativeFieldNum((short) RecordMesg.DistanceFieldNum);
        encode.write(disfieldDescMesg);

        // Create a Record Message containing developer data, defined by the FieldDescription messages previously written.
        RecordMesg record = new RecordMesg();

        // Each DeveloperField binds a description to the developer id message, and its current
        // value is written with every record that carries it.
        DeveloperField speedDevField = new DeveloperField(speedFieldDescMesg, developerIdMesg);
        DeveloperField powerDevField = new DeveloperField(powerFieldDescMesg, developerIdMesg);
        DeveloperField heartDevField = new DeveloperField(heartFieldDescMesg, developerIdMesg);
        DeveloperField cadenceDevField = new DeveloperField(cadencefieldDescMesg, developerIdMesg);
        DeveloperField distanceDevField = new DeveloperField(disfieldDescMesg, developerIdMesg);


        record.addDeveloperField(cadenceDevField);
        record.addDeveloperField(speedDevField);
        record.addDeveloperField(heartDevField);
        record.addDeveloperField(powerDevField);
        record.addDeveloperField(distanceDevField);

        // After the end dialog the last sample is left out. The other lists are read at the same
        // index as speedList, so each must hold at least that many entries.
        if (isClose) {
            for (int i = 0; i < speedList.size() - 1; i++) {
                System.out.println("speedList.size()" + speedList.size());
                System.out.println("i的值" + i);
                System.out.println("powerList.size" + powerList.size());
                record.setPower(powerList.get(i).get("power"));
                record.setCadence(canList.get(i).get("candence").shortValue());
                // Speed samples are in km/h, so dividing by 3.6 stores m/s; 36 becomes 10.
                record.setSpeed(speedList.get(i).get("speed") / 3.6f);
                record.setHeartRate(heartList.get(i).get("heart").shortValue());
                // The standard distance is in whole metres, while the developer distance divides
                // the Integer by 1000 in integer arithmetic, so 1999 m becomes 1 km.
                record.setDistance((float) totalList.get(i).get("totalmileage").intValue());
                cadenceDevField.setValue(canList.get(i).get("candence"));
                speedDevField.setValue(speedList.get(i).get("speed") / 3.6f);
                powerDevField.setValue(powerList.get(i).get("power"));
                heartDevField.setValue(heartList.get(i).get("heart"));
                distanceDevField.setValue(totalList.get(i).get("totalmileage") / 1000);

                encode.write(record);
            }


        } else {
            // Without isClose every sample is written.
            for (int i = 0; i < speedList.size(); i++) {
                record.setPower(powerList.get(i).get("power"));
                record.setCadence(canList.get(i).get("candence").shortValue());
                record.setSpeed(speedList.get(i).get("speed") / 3.6f);
                record.setHeartRate(heartList.get(i).get("heart").shortValue());
                record.setDistance((float) totalList.get(i).get("totalmileage").intValue());
                cadenceDevField.setValue(canList.get(i).get("candence"));
                speedDevField.setValue(speedList.get(i).get("speed") / 3.6f);
                powerDevField.setValue(powerList.get(i).get("power"));
                heartDevField.setValue(heartList.get(i).get("heart"));
                distanceDevField.setValue(totalList.get(i).get("totalmileage") / 1000);

                encode.write(record);

            }

        }


        // Close the file encode.
        try {
            // close completes the file; a failure here is only logged.
            encode.close();
        } catch (FitRuntimeException e) {
            System.err.println("Error closing encode.");
            return;
        }

        System.out.println("Encoded FIT file ExampleActivity.fit.");
    }

    /**
     * Compares canonical paths, so dot segments and links are resolved first. The separator added
     * to the base keeps a sibling folder such as ZhiQi2 from passing as inside ZhiQi. Any
     * IOException counts as outside.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //md5加密
    public String getMD5(String info) {
        // Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters for the 16-byte digest,
        // or an empty string if the algorithm or the encoding is unavailable.
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // toHexString drops leading zeros, so one-digit results are padded: the byte 0x0a
                // yields "a" and is written as "0a".
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            s = strBuf.toString();
            return s;
        } catch (NoSuchAlgorithmException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

}

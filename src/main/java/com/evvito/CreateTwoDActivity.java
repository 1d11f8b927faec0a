/*
 * Lets the user enter a list of slope segments (length and height per row), preview them as a
 * cumulative line chart, and then build, which saves a screenshot of the chart and an SQLite file
 * of cumulative points before opening EditMapActivity. The row list is shared by the adapter, the
 * preview and the database writer. Preview sets isPreviewed and rebuilds the chart, and it also
 * computes totalMileage, which build then passes on. Build must capture the chart image before
 * writing the database, and both paths are set before the intent reads them. Touch dispatch and
 * the layout listener clear the focus of a text field when the user taps outside it or the
 * keyboard closes.
 */
package com.evvito;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.adapter.CreatedListAdapter;
import com.evvito.view.ListViewForScrollView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateTwoDActivity extends BaseActivity implements View.OnLayoutChangeListener{
    private View activityRootView;
    private Context context;
    private ListViewForScrollView listView = null;
    private ImageView chooseall;
    /**
     * The same list object is handed to the adapter and read by setData and savetodb, so rows
     * added here appear on screen after notifyDataSetChanged.
     */
    private List<Map<String, Object>> list;
    private Map<String, Object> map;
    private Map<String, Object> map2;
    private CreatedListAdapter createdListAdapter;
    private RelativeLayout background;
    private LineChart mLineChart;
    private ArrayList<Entry> yValue;
    private ArrayList<String> xValues;
    /**
     * Sum of segment lengths as of the last preview. Build sends it as a string extra, so it
     * reflects the last preview, not later edits.
     */
    private float totalMileage = 0;
    private float totalHeight = 0;
    private Button addcode;
    private TextView build;
    private TextView preview;
    /**
     * A third of the screen height. The layout listener treats a change in the root view's bottom
     * edge larger than this as the keyboard opening or closing.
     */
    private int keyHeight = 0;
    private boolean isPreviewed = false;
    private int screenHeight = 0;
    private Button deletecode;
    private ArrayList<ILineDataSet> dataSets ;
    private LineDataSet line1;
    private String filepath;
    private String dbpath;
    /**
     * Running totals that savetodb adds to row by row. They start at 0 and are never reset in this
     * class.
     */
    private float x_s;
    private float y_s;
    private HashMap<Integer, String> xhashmap;
    private HashMap<Integer, String> yhashmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_created);
        this.context=this;
        activityRootView = (RelativeLayout)findViewById(R.id.ac_rootview);
        activityRootView.addOnLayoutChangeListener(this);
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // Example: a 1920 px tall display gives keyHeight 640.
        keyHeight = screenHeight / 3;
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isPreviewed = false;
    }

    @Override
    protected void initTop(View.OnClickListener listener, String title) {
        super.initTop(listener, title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void initView() {
        listView=(ListViewForScrollView)findViewById(R.id.ac_listview);
        list = getData();
        createdListAdapter =new CreatedListAdapter(this,list);
        listView.setAdapter(createdListAdapter);
        chooseall = (ImageView)findViewById(R.id.ac_choose_all);
        background = (RelativeLayout) findViewById(R.id.ac_hs);
        mLineChart = (LineChart)findViewById(R.id.spread_line_chart);
        build = (TextView)findViewById(R.id.v_im_top_build);
        build.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Building needs a preview press first. Adding a row clears the flag, so the new
                // row is checked by the next preview; other edits do not clear it.
                if (!isPreviewed){
                    Toast.makeText(CreateTwoDActivity.this, getString(R.string.priview),Toast.LENGTH_SHORT).show();
                    return;
                }
                // saveImage sets filepath and savetodb sets dbpath, so both calls must run before
                // the extras below are read. The screenshot is taken of what is currently on
                // screen, so the chart must be visible.
                saveImage(CreateTwoDActivity.this,mLineChart);
                savetodb();
                Intent intent = new Intent();
                intent.setClass(CreateTwoDActivity.this, EditMapActivity.class);
                intent.putExtra("total_mileage",totalMileage+"");
                intent.putExtra("filepath",filepath);
                intent.putExtra("dbpath",dbpath);
                startActivity(intent);
                // Closing this screen means returning from EditMapActivity does not come back to
                // the editor.
                finish();
            }
        });
        preview = (TextView)findViewById(R.id.ac_pvm);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPreviewed = true;
                // The chart is rebuilt from every row currently in the list.
                setData(mLineChart,list.size());
            }
        });
        addcode = (Button) findViewById(R.id.ac_addcode);
        addcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh map is needed on each click; reusing one instance would make several
                // rows share the same values.
                map = new HashMap<String, Object>();
                map.put("image", R.mipmap.image_iconblue);
                map.put("length", "" );
                map.put("height","" );
                map.put("puodu", "0.0000");
                // New rows start with empty length and height, so preview refuses them until they
                // are filled in, and building waits for a new preview.
                list.add(map);
                isPreviewed = false;
                // Prints the second row. After an add there are always at least two rows, because
                // getData starts with one.
                System.out.println("list----+==="+String.valueOf(list.get(1)));
                createdListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a finger-down event can clear focus. Every event, including this one, is still
        // passed on to the normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isHideInput(v, ev)) {
                v.clearFocus();
            }
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch point lies strictly
     * outside its rectangle in window coordinates. A null or non-text view gives false, so the
     * caller never clears focus on it.
     */
    private  boolean isHideInput(View v, MotionEvent ev) {
        if (v != null && v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0],
                    top = location[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        // Example with keyHeight 640: if the bottom edge moves from 1800 to 1100, the 700 px
        // shrink counts as the keyboard opening. If it grows by more than 640, the keyboard is
        // treated as closed and focus is dropped. Zero bottoms, as on the first layout, are
        // ignored.
        if (oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyHeight)) {
            //开启键盘
        }else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            //关闭键盘
            View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
    }

    private void savetodb() {
        xhashmap = new HashMap<>();
        yhashmap = new HashMap<>();
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/ZhiQi/";
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        // A timestamped name gives each build a new database file, which is why CREATE TABLE below
        // can run without checking whether the table exists.
        dbpath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/ZhiQi/"+System.currentTimeMillis()+".db";
        SQLiteDatabase db = context.openOrCreateDatabase(dbpath, Context.MODE_PRIVATE, null);

        db.execSQL("CREATE TABLE original_data (id integer  primary key autoincrement, x varchar(10),y varchar(10))");
        ContentValues cv = new ContentValues();
        for (int i = 0;i<list.size();i++){
            // Rows are read back through the list view and cast to string maps, so length and
            // height must hold numeric strings for parseFloat.
            HashMap<String, String> itemmap = (HashMap<String, String>) listView.getItemAtPosition(i);
            String xstr = itemmap.get("length");
            // Length is scaled by 1000 and both values accumulate. Example: rows (1.5, 2) then
            // (0.5, 1) store points (1500, 2) and (2000, 3).
            x_s += Float.parseFloat(xstr) * 1000;
            String ystr = itemmap.get("height");
            y_s += Float.parseFloat(ystr);
            System.out.println("X-----"+x_s);
            System.out.println("Y---------"+y_s);
            xhashmap.put(i,x_s+"");
            yhashmap.put(i,y_s+"");
            // The single ContentValues is reused, and each put overwrites x and y, so each insert
            // writes exactly one row per list entry.
            cv.put("x", xhashmap.get(i));
            cv.put("y",yhashmap.get(i));
            db.insert("original_data", "x", cv);
        }
        db.close();
    }

    /**
     * Grabs the whole window through the decor view's drawing cache and crops it to the given
     * view's on-screen rectangle, then writes a PNG. Returns the saved path, or null if the file
     * cannot be opened or the crop rectangle does not fit the bitmap.
     */
    public String saveImage(Activity context, View view) {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/ZhiQi/";
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/ZhiQi/preview"+ System.currentTimeMillis()+".png";
        // filepath is assigned before the capture, so it holds the planned path even when the
        // method returns null.
        filepath = savePath;


        String path = null;

        View cv = context.getWindow().getDecorView(); // 获取整个界面
        cv.setDrawingCacheEnabled(true); // 开启cache
        cv.buildDrawingCache(); // 创建cache
        Bitmap bmp = cv.getDrawingCache(); // 获取cache中的图片
        Rect frame = new Rect();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        // 截取范围
        try {
            System.out.println("v.getWidth()------"+view.getWidth()+"----------"+view.getHeight());
            // createBitmap throws IllegalArgumentException when the rectangle extends past the
            // captured bitmap. That case is caught below and yields null.
            bmp = Bitmap.createBitmap(bmp, location[0], location[1], view.getWidth(), view.getHeight());

            FileOutputStream foStream = new FileOutputStream(savePath);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, foStream);
            path = savePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            path=null;
        } catch (IllegalArgumentException e){
            path = null;
        }finally {
            // Runs in finally so the cache is released whether or not the crop and write succeed.
            cv.destroyDrawingCache();
        }

        return path;
    }

    @Override
    public void updateUi(Message msg) {

    }

    /**
     * Rebuilds the x labels and chart entries from scratch on each preview, accumulating lengths
     * into labels and heights into entry values. Example: rows (0, 0) and (1.234, 2) give labels
     * "0.0" and "1.23", and entries 0 at index 0 and 2 at index 1.
     */
    private void setData(LineChart mChart,int count) {
        xValues = new ArrayList<>();
        yValue = new ArrayList<>();
        totalMileage = 0;
        totalHeight = 0;
        // Build starts enabled and is disabled by any row with an empty field. Each such row also
        // shows its own toast.
        build.setEnabled(true);

        for (int i = 0; i < count; i++) {
            map2 = list.get(i);
            String lengthStr = map2.get("length").toString();
            if (lengthStr.equals(null)||lengthStr.equals("")) {
                Toast.makeText(this, getString(R.string.datanotice), Toast.LENGTH_LONG).show();
                build.setEnabled(false);
                // Skipping here adds neither a label nor an entry for this row.
                continue;
            }else{
                float length = Float.parseFloat(lengthStr);
                totalMileage += length;
                xValues.add(Math.round(totalMileage*100)/100.0f+"");
            }
            // When only height is empty, the label for this row has already been added before the
            // skip.
            if (map2.get("height").toString().equals(null)||map2.get("height").toString().equals("")) {
                Toast.makeText(this, getString(R.string.datanotice), Toast.LENGTH_LONG).show();
                build.setEnabled(false);
                continue;
            } else {
                float height = Float.parseFloat(map2.get("height").toString());
                totalHeight += height;
                // The second argument is the x index, which ties the entry to the label at
                // position i.
                yValue.add(new Entry(totalHeight, i));
                // The data set and chart data are recreated after each valid row, so the last
                // valid row's data is what the chart ends up with. showChart, and its animation,
                // runs once per valid row.
                dataSets = new ArrayList<>();
                line1 = new LineDataSet(yValue,"2D");
                line1.setAxisDependency(YAxis.AxisDependency.LEFT);
                line1.setLineWidth(2f);//线宽
                line1.setColor(Color.WHITE);//显示颜色
                line1.setCircleSize(2.5f);
                line1.setCircleColor(Color.WHITE);//圆形的颜色
                line1.setCircleColorHole(Color.WHITE); //圆形中间的颜色
                line1.setDrawCircleHole(true);//设置显示的圆形是空心还是实心

                dataSets.add(line1);

                LineData data = new LineData(xValues, dataSets);
                data.setValueTextColor(Color.WHITE);
                data.setValueTextSize(12f);
                mChart.setData(data);
                showChart(mChart);
            }
        }
    }

    private void showChart(LineChart lineChart){

        lineChart.setDrawBorders(false);  //是否在折线图上添加边框

        lineChart.setDescription("");// 数据描述

        lineChart.setNoDataTextDescription("如果传给MPAndroidChart的数据为空，那么你将看到这段");

        lineChart.setDrawGridBackground(false); // 是否显示表格颜色

        lineChart.setTouchEnabled(true); // 设置是否可以触摸
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.setDragEnabled(true);// 是否可以拖拽
        lineChart.setScaleEnabled(true);// 是否可以缩放

        lineChart.getAxisRight().setEnabled(false);

        // Resets any zoom or drag from an earlier preview so the new data is shown in full.
        lineChart.fitScreen();//设置图表填充

       lineChart.getAxisLeft().setTextColor(this.getResources().getColor(R.color.white));
        lineChart.getAxisLeft().setStartAtZero(true);

        lineChart.getXAxis().setTextColor(this.getResources().getColor(R.color.white));
        lineChart.getXAxis().setAxisMinValue(0);

        Legend mLegend = lineChart.getLegend(); // 设置比例图标示，就是那个一组y的value的

        mLegend.setForm(Legend.LegendForm.CIRCLE);// 样式

        mLegend.setFormSize(6f);// 图例大小

        mLegend.setTextColor(Color.WHITE);// 颜色

        // Animates the line along the x axis over 1500 ms.
        lineChart.animateX(1500);
    }

  //编辑中间坡度数据
    public List<Map<String,Object>> getData(){
        //坡度预览
        list=new ArrayList<>();
        // Runs once, giving a single starting row of zeros. Only this row carries the "code" key.
        for(int i=0;i<1;i++){
            map=new HashMap<String,Object>();
            map.put("image", R.mipmap.image_iconblue);
            map.put("code", "0");
            map.put("length", "0");
            map.put("height", "0");
            map.put("puodu", "0.0000");
            list.add(map);
        }
        return list;
    }
}

/*
 * Covers the route features under Robolectric: road books with search, 2D routes built from
 * segment rows and then published, listed and deleted, and the ride history with its FIT upload.
 * Each test logs a fresh rider in through rider and drives screens started from the returned hub.
 * Backend state is set up or checked directly with post calls. The After hook empties the static
 * AppContext.xzCode that the upload tests set.
 */
package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evvito.context.AppContext;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesTest extends AppHarness {
    @After
    public void noXingZheCode() {
        // xzCode is static, so a code left by one test would show the upload button in the next.
        AppContext.xzCode = "";
    }

    @Test
    public void aRoadBookOpensItsRouteFromTheGpx() {
        StartActivity hub = rider("13900000001");
        Activity books = start(RoadBookLineListActivity.class, new Intent(hub, RoadBookLineListActivity.class));
        // Both road books come from the backend; the list is ready once both names show.
        waitFor("road books", () -> findText(books, "西湖环湖路书") != null && findText(books, "千岛湖路书") != null);
        EditText search = (EditText) books.findViewById(R.id.ac_ed_login_search);
        search.setText("千岛");
        books.findViewById(R.id.ac_im_login_bg_search).performClick();
        // The search keeps only the matching book and drops the other.
        waitFor("the search", () -> findText(books, "西湖环湖路书") == null && findText(books, "千岛湖路书") != null);
        // An empty search brings the full list back.
        search.setText("");
        books.findViewById(R.id.ac_im_login_bg_search).performClick();
        waitFor("all road books", () -> findText(books, "西湖环湖路书") != null && findText(books, "千岛湖路书") != null);
        ((View) findText(books, "西湖环湖路书").getParent()).performClick();
        Activity book = follow();
        waitFor("the route", () -> findText(book, "西湖环湖") != null);
        // Distance, climb and the 5-point elevation profile peaking at 12 all come from the book's
        // GPX track.
        assertNotNull(findText(book, "距离：4.23 km"));
        assertNotNull(findText(book, "累计爬升：4 m"));
        LineData profile = ((LineChart) book.findViewById(R.id.arb_chart)).getData();
        assertEquals(5, profile.getEntryCount());
        assertEquals(12f, profile.getYMax(), 0);
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void a2DRouteIsBuiltPublishedListedAndDeleted() throws Exception {
        StartActivity hub = rider("13900000002");
        CreateTwoDActivity create = createFrom(hub);
        // Row 0 is the origin, so the three added rows take indexes 1 to 3.
        for (int i = 0; i < 3; i++) click(create, "添加");
        // Each segment is a length in km and a height change in metres: 1 km up 20, 2 km down 10,
        // 0.5 km up 40.
        segment(create, 1, "1", "20");
        segment(create, 2, "2", "-10");
        segment(create, 3, "0.5", "40");
        click(create, "预览");
        LineData preview = ((LineChart) create.findViewById(R.id.spread_line_chart)).getData();
        // x values are running distances 0, 1, 1+2=3, 3+0.5=3.5 km, and heights add up the same
        // way to 0, 20, 10, 50, so the maximum is 50.
        assertEquals("[0.0, 1.0, 3.0, 3.5]", preview.getXVals().toString());
        assertEquals(50f, preview.getYMax(), 0);
        click(create, "生成");
        // peek leaves the started intent in place, so follow below can still open it.
        Intent built = Shadows.shadowOf(app).peekNextStartedActivity();
        assertTrue(new File(built.getStringExtra("filepath")).length() > 0);
        // The generated database holds the same points with x in metres, e.g. 1 km becomes 1000.0.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(built.getStringExtra("dbpath"), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT x || ',' || y FROM original_data ORDER BY id", null)) {
            StringBuilder points = new StringBuilder();
            while (rows.moveToNext()) points.append(rows.getString(0)).append(' ');
            assertEquals("0.0,0.0 1000.0,20.0 3000.0,10.0 3500.0,50.0 ", points.toString());
        }
        Activity edit = follow();
        assertNotNull(findText(edit, "总里程：3.5 km"));
        ((EditText) edit.findViewById(R.id.aem_name)).setText("周末爬坡");
        click(edit, "发布");
        waitForToast("线路发布成功");
        assertTrue(edit.isFinishing());
        // getMaps with maptype 2 lists the published 2D routes.
        assertTrue(post("getMaps", "maptype=2").contains("周末爬坡"));
        // A second route with only the origin row, so there are two rows to delete.
        CreateTwoDActivity flat = createFrom(hub);
        click(flat, "预览");
        click(flat, "生成");
        Activity edit2 = follow();
        ((EditText) edit2.findViewById(R.id.aem_name)).setText("平路");
        click(edit2, "发布");
        waitFor("the second route", edit2::isFinishing);

        Activity mine = start(RouteActivity.class, new Intent(hub, RouteActivity.class));
        waitFor("my routes", () -> findText(mine, "周末爬坡") != null && findText(mine, "平路") != null);
        assertNotNull(findText(mine, "3.5km"));
        // the second row is tapped once the server has deleted the first, before the list takes in that reply
        ((View) findText(mine, "周末爬坡").getParent()).findViewById(R.id.am_delete).performClick();
        while (post("getMaps", "maptype=2").contains("周末爬坡")) Thread.sleep(10);
        ((View) findText(mine, "平路").getParent()).findViewById(R.id.am_delete).performClick();
        waitForToast("删除成功");
        // Both rows going away shows the second tap did not lose the first deletion's reply.
        waitFor("the rows gone", () -> findText(mine, "周末爬坡") == null && findText(mine, "平路") == null);
        assertFalse(post("getMaps", "maptype=2").contains("平路"));
    }

    @Test
    public void anEmptySegmentRowIsRefused() {
        CreateTwoDActivity create = createFrom(rider("13900000003"));
        click(create, "添加");
        click(create, "添加");
        // A lone "." gives a length with no digits, which makes the preview refuse with the
        // datanotice toast and keep build disabled.
        segment(create, 1, ".", "5");
        segment(create, 2, "1", "10");
        click(create, "预览");
        assertEquals(create.getString(R.string.datanotice), ShadowToast.getTextOfLatestToast());
        assertFalse(create.findViewById(R.id.v_im_top_build).isEnabled());
    }

    @Test
    public void aRowAddedAfterThePreviewWaitsForTheNextPreview() {
        CreateTwoDActivity create = createFrom(rider("13900000007"));
        click(create, "预览");
        // A row added after the preview makes that preview out of date.
        click(create, "添加");
        click(create, "生成");
        // Generating then asks for a new preview with the priview toast, and the screen stays
        // open.
        assertEquals(create.getString(R.string.priview), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void theOriginRowsViewTakenForAnotherRowCanBeEdited() {
        CreateTwoDActivity create = createFrom(rider("13900000008"));
        click(create, "添加");
        ListView rows = (ListView) create.findViewById(R.id.ac_listview);
        View origin = rows.getChildAt(0);
        // The origin row's length field is focused, then its view is passed as convertView for row
        // 1, as a ListView recycling it would; the reused fields must come back editable.
        origin.findViewById(R.id.ic_length).requestFocus();
        View recycled = rows.getAdapter().getView(1, origin, rows);
        assertTrue(recycled.findViewById(R.id.ic_length).isEnabled());
        assertTrue(recycled.findViewById(R.id.ic_height).isEnabled());
    }

    @Test
    public void myRoutesLeftBeforeTheListComesOpenAgain() {
        StartActivity hub = rider("13900000009");
        synchronized (server) {
            // The first RouteActivity is opened and closed while the server object is locked, so
            // the screen is left before its list request can be answered.
            close(start(RouteActivity.class, new Intent(hub, RouteActivity.class)));
        }
        // Cleared so the success toast awaited below can only come from the second screen.
        ShadowToast.reset();
        start(RouteActivity.class, new Intent(hub, RouteActivity.class));
        waitForToast("获取成功");
    }

    @Test
    public void myRoutesRecreatedShowOneList() {
        StartActivity hub = rider("13900000010");
        Activity mine = recreate(start(RouteActivity.class, new Intent(hub, RouteActivity.class)));
        // Recreating the screen must still leave a single child under art_content.
        assertEquals(1, ((ViewGroup) mine.findViewById(R.id.art_content)).getChildCount());
    }

    @Test
    public void rideHistoryListsTheUsersRecordsNewestFirst() {
        StartActivity hub = rider("13900000004");
        // The first ride's average speed of 20.456 is shown rounded as 20.46.
        ride("3.5", "20.456");
        ride("10.25", "0.0");
        ListView list = history(hub, 2);
        // Newest first: the 10.25 km ride, saved second, is row 0.
        assertNotNull(findText(list.getChildAt(0), "10.25 km"));
        assertNotNull(findText(list.getChildAt(0), "0.0"));
        assertNotNull(findText(list.getChildAt(1), "3.5 km"));
        assertNotNull(findText(list.getChildAt(1), "20.46"));
    }

    @Test
    public void aRidesFitFileGoesToXingZheWhenTheAccountHoldsACode() throws Exception {
        StartActivity hub = rider("13900000005");
        // A FIT file exists for the ride before the upload.
        File fit = fit(ride("6.8", "18.2"));
        bindXingZhe("xz-0005", "13900000005", "secret");
        waitForToast("绑定成功");
        View upload = history(hub, 1).getChildAt(0).findViewById(R.id.ih_uploadxz);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        waitForToast("已上传到行者");
        // A successful upload deletes the local FIT file and then hides the button.
        assertFalse(fit.exists());
        waitFor("the button hidden", () -> upload.getVisibility() == View.GONE);
    }

    @Test
    public void withoutAXingZheCodeTheUploadIsRefused() throws Exception {
        StartActivity hub = rider("13900000006");
        File fit = fit(ride("6.8", "18.2"));
        // Without a code the button is hidden; it shows when xzCode is set while the list is
        // built.
        assertEquals(View.GONE, history(hub, 1).getChildAt(0).findViewById(R.id.ih_uploadxz).getVisibility());
        AppContext.xzCode = "xz-0006";
        View upload = history(hub, 1).getChildAt(0).findViewById(R.id.ih_uploadxz);
        // Clearing the code before the tap makes the click refuse with a toast and then report
        // failure, leaving the file in place.
        AppContext.xzCode = "";
        upload.performClick();
        assertEquals("没有行者权限", ShadowToast.getTextOfLatestToast());
        waitForToast("上传失败");
        assertTrue(fit.exists());
    }

    private StartActivity rider(String phone) {
        // The nickname takes the phone's last two digits, e.g. 13900000002 gives 骑手02.
        account(phone, "secret", "骑手" + phone.substring(9));
        return loginToHub(phone, "secret");
    }

    /** RouteActivity, as the "my route" entry opens it, and its create button. */
    private CreateTwoDActivity createFrom(Activity hub) {
        Activity routes = start(RouteActivity.class, new Intent(hub, RouteActivity.class));
        click(routes, "创建");
        return (CreateTwoDActivity) follow();
    }

    /** Types a segment row's length and height; tapping outside the field then commits it. */
    private void segment(Activity create, int row, String km, String metres) {
        View item = ((ListView) create.findViewById(R.id.ac_listview)).getChildAt(row);
        for (int id : new int[]{R.id.ic_length, R.id.ic_height}) {
            EditText field = (EditText) item.findViewById(id);
            // Each field is focused before typing, so the later loss of focus applies to the field
            // just typed in.
            field.requestFocus();
            field.setText(id == R.id.ic_length ? km : metres);
        }
        long now = SystemClock.uptimeMillis();
        // A down and up at (1, 1), outside the row's fields, takes focus away from the last field.
        create.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        create.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Saves a ride the way PractiseItemActivity sends it when the ride ends, and returns its record id. */
    private String ride(String km, String avgSpeed) {
        // A fixed record in which only the average speed varies; it is URL-encoded below as one
        // form field.
        String record = "{\"avg_speed\":\"" + avgSpeed + "\",\"max_speed\":\"31.0\",\"avg_power\":\"120.0\",\"max_power\":\"300.0\","
                + "\"avg_cad\":\"80.0\",\"max_cad\":\"95.0\",\"avg_hr\":\"130.0\",\"max_hr\":\"160.0\"}";
        String user = AppContext.getCurrentUser().getUserID();
        try {
            // timestamp and uniqueid use System.nanoTime, so they differ on each call even for
            // rides of the same distance; the saved record's id is read from data.id.
            return new JSONObject(post("addQXRecord", "user_id=" + user + "&total_miles=" + km + "&record="
                    + URLEncoder.encode(record, StandardCharsets.UTF_8) + "&target_id=11&type=2&timestamp=" + System.nanoTime()
                    + "&uniqueid=" + md5(user + km + System.nanoTime()))).getJSONObject("data").getString("id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The ride's FIT file where PractiseItemActivity writes it. */
    private static File fit(String recordId) throws Exception {
        // The file sits in the ZhiQi folder on external storage, named History plus the record id,
        // e.g. ZhiQi/History12.fit.
        File file = new File(Environment.getExternalStorageDirectory(), "ZhiQi/History" + recordId + ".fit");
        // Creates the folder if needed so the write below can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{14, 16, 0x54, 0x08, 0, 0, 0, 0, '.', 'F', 'I', 'T', 0, 0});
        }
        return file;
    }

    private ListView history(Activity hub, int rows) {
        Activity history = start(HistoryActivity.class, new Intent(hub, HistoryActivity.class));
        ListView list = (ListView) history.findViewById(R.id.ah_listview);
        // The records load from the backend; the list is ready once it has laid out exactly this
        // many rows.
        waitFor("the records", () -> list.getChildCount() == rows);
        return list;
    }
}

/*
 * Drives the training screens under Robolectric: the route list, opening a route logged in or out,
 * riding a route on fixed sensor readings, the upload and FIT file written on leaving, and setting
 * the trainer's resistance with its acknowledgement. Readings and flags live in static AppContext
 * fields that the tests write and the screens read, so each test sets what it needs and the @After
 * hook clears them. A ride is set up in a fixed order: account, login, tap the row, follow the
 * opened screen, set readings, then wait for the route profile to load.
 */
package com.evvito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evvito.SeekBar.VerticalSeekBar;
import com.evvito.bluetooth.BluetoothLeService;
import com.evvito.context.AppContext;
import com.garmin.fit.Decode;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrainingTest extends AppHarness {
    @After
    public void resetReadings() {
        // AppContext fields are static and outlive a test, so they are zeroed here to keep one
        // test's readings or flags from leaking into the next.
        AppContext.speed = AppContext.cadence = AppContext.heart = AppContext.obs = AppContext.obsPrecise = 0;
        AppContext.power = AppContext.slope = 0;
        AppContext.isConnectLine = AppContext.isChangingObs = false;
    }

    /** The training list as HomeFragment's 场景 card opens it. */
    private PractiseActivity trainingList() {
        PractiseActivity list = start(PractiseActivity.class,
                new Intent().setClass(app, PractiseActivity.class).putExtra("accode", "xunlian"));
        // Waits until the route rows have loaded, so that callers can find and tap a row by name.
        waitFor("the routes", () -> findText(list, "爬坡挑战") != null);
        return list;
    }

    private void tapRow(Activity list, String name) {
        ((View) findText(list, name).getParent()).performClick();
        idle();
    }

    private PractiseItemActivity ride(String route) {
        account("13900000011", "secret", "练车手");
        loginToHub("13900000011", "secret");
        tapRow(trainingList(), route);
        // follow() supplies the ride screen that the row tap opened.
        PractiseItemActivity ride = (PractiseItemActivity) follow();
        // 36 km/h is 36 / 3.6 = 10 m/s, the pace that rideTo relies on.
        AppContext.speed = 36;
        AppContext.cadence = 90;
        AppContext.power = 200;
        AppContext.heart = 140;
        LineChart profile = (LineChart) ride.findViewById(R.id.spread_line_chartmap);
        // Advances the clock one second at a time until the profile chart has data.
        waitFor("the route's profile", () -> {
            later(1);
            return profile.getData() != null;
        });
        return ride;
    }

    /**
     * Returns a dataset by its index within the chart with the given view id.
     */
    private static ILineDataSet line(Activity a, int chart, int index) {
        return ((LineChart) a.findViewById(chart)).getData().getDataSetByIndex(index);
    }

    /** Rides on at 10 m/s until the distance is passed; the speed chart has one entry a second. */
    private static void rideTo(Activity a, int metres) {
        while (line(a, R.id.spread_line_chart, 0).getEntryCount() * 10 <= metres) later(1);
    }

    /**
     * Tapping 爬坡挑战 opens id 12, the first row opens id 11, and 创建 opens the course editor.
     */
    @Test
    public void theListShowsTheTrainingRoutesAndOpensOne() {
        account("13900000010", "secret", "练车手");
        loginToHub("13900000010", "secret");
        PractiseActivity list = trainingList();
        assertTrue(findText(list, "缓坡训练") != null && findText(list, "5km") != null);
        tapRow(list, "爬坡挑战");
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(PractiseItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", open.getStringExtra("id"));
        ListView rows = (ListView) list.findViewById(R.id.listView_xunlian);
        // Also exercises the ListView's item-click path, not just the row view's own click.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("11", Shadows.shadowOf(app).getNextStartedActivity().getStringExtra("id"));
        click(list, "创建");
        assertEquals(CreateTwoDActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRowTappedLoggedOutOpensTheLogin() {
        // No login is done here, so the row tap opens the login screen instead of a ride.
        PractiseActivity list = trainingList();
        tapRow(list, "缓坡训练");
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /**
     * The profile starts a 2% climb at 1000 m from a height of 10, and is at a 1% grade by 2500 m.
     */
    @Test
    public void aRideFollowsTheRouteAndOffersARestartAtItsEnd() {
        PractiseItemActivity ride = ride("缓坡训练");
        // rideTo stops once entries × 10 exceeds 1500, so at 151 seconds, or 1510 m.
        rideTo(ride, 1500);
        assertTrue(AppContext.isConnectLine);
        // A 2% grade is atan(0.02) ≈ 1.146°, the slope sent to the trainer.
        assertEquals(Math.toDegrees(Math.atan(0.02)), AppContext.slope, 0.01);
        ILineDataSet done = line(ride, R.id.spread_line_chartmap, 1);
        Entry at = done.getEntryForIndex(done.getEntryCount() - 1);
        // The ridden part of the profile (dataset 1) ends within about 100 m behind the 1510 m
        // reached.
        assertTrue(at.getXIndex() > 1400 && at.getXIndex() <= 1510);
        // At x = 1500 the profile height is 10 + 500 × 0.02 = 20.
        assertEquals(10 + (at.getXIndex() - 1000) * 0.02f, at.getVal(), 0.01);
        int seconds = line(ride, R.id.spread_line_chart, 0).getEntryCount();
        // The cadence, power and heart charts each gain one entry for every speed-chart entry.
        for (int chart : new int[]{R.id.spread_line_charttapin, R.id.spread_line_chartpower, R.id.spread_line_chartheart})
            assertEquals(seconds, line(ride, chart, 0).getEntryCount());
        // Speed and cadence show as whole numbers, power with one decimal, and the average cadence
        // of a steady 90 as 90.0.
        assertEquals("36km/h|90RPM|200.0W|140BPM|36|90.0", text(ride, R.id.api_sudu) + "|" + text(ride, R.id.api_tapin) + "|"
                + text(ride, R.id.api_power) + "|" + text(ride, R.id.api_heart) + "|" + text(ride, R.id.api_maxsudu) + "|" + text(ride, R.id.api_avgtapin));
        rideTo(ride, 2500);
        // A 1% grade is atan(0.01) ≈ 0.573°.
        assertEquals(Math.toDegrees(Math.atan(0.01)), AppContext.slope, 0.01);
        while (ShadowAlertDialog.getLatestAlertDialog() == null) later(1);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tourend), Shadows.shadowOf(end).getMessage().toString());
        // The negative button restarts: the route opens again with id 11, and this ride screen
        // finishes.
        end.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("11", Shadows.shadowOf(app).getNextStartedActivity().getStringExtra("id"));
        assertTrue(ride.isFinishing());
    }

    @Test
    public void leavingUploadsTheRideAndWritesItsFitFile() throws Exception {
        PractiseItemActivity ride = ride("爬坡挑战");
        // Seconds already logged while the profile was loading; they count towards the record.
        int before = line(ride, R.id.spread_line_chart, 0).getEntryCount();
        for (int i = 0; i < 10; i++) later(1);
        AppContext.power = 220;
        for (int i = 0; i < 10; i++) later(1);
        ride.onBackPressed();
        waitFor("the upload", ride::isFinishing);
        JSONArray records = new JSONObject(post("getQXRecord", "user_id=" + AppContext.getCurrentUser().getUserID())).getJSONArray("data");
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0), info = new JSONObject(record.getString("record_info"));
        // For example, with before = 5 the ride is 25 s, 250 m, so total_miles is 0.25 km.
        int seconds = before + 20;
        assertEquals("12", record.getString("target_id"));
        assertEquals(seconds * 10 / 1000.0, record.getDouble("total_miles"), 0.01);
        // Maxima include the power raised to 220 halfway through; heart rate stayed at 140, so its
        // average is 140.0.
        assertEquals("36|220|90|140|140.0", info.getString("max_speed") + "|" + info.getString("max_power") + "|"
                + info.getString("max_cad") + "|" + info.getString("max_hr") + "|" + info.getString("avg_hr"));
        assertEquals(36, info.getDouble("avg_speed"), 0.01);

        // The FIT file is named after the uploaded record's id, with no separator after "History".
        File fit = new File(Environment.getExternalStorageDirectory(), "ZhiQi/History" + record.getString("id") + ".fit");
        try (InputStream in = new FileInputStream(fit)) {
            // The integrity check consumes the stream, so decoding opens the file again.
            assertTrue(new Decode().checkFileIntegrity(in));
        }
        List<RecordMesg> rows = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        // Collects every record message the decoder broadcasts, one per logged second.
        broadcaster.addListener((RecordMesgListener) rows::add);
        try (InputStream in = new FileInputStream(fit)) {
            decode.read(in, broadcaster, broadcaster);
        }
        assertEquals(seconds, rows.size());
        RecordMesg last = rows.get(seconds - 1);
        assertEquals(10f, last.getSpeed(), 0.01);
        assertEquals(220, (int) last.getPower());
        // The first record still holds the starting power of 200.
        assertEquals(200, (int) rows.get(0).getPower());
        assertEquals(90, (short) last.getCadence());
        assertEquals(140, (short) last.getHeartRate());
        // At 10 m/s the cumulative distance is seconds × 10 m.
        assertEquals(seconds * 10f, last.getDistance(), 0.01);
        StringBuilder developer = new StringBuilder();
        for (DeveloperField field : last.getDeveloperFields()) developer.append(field.getName()).append('=').append(field.getValue()).append(' ');
        // Fixes the developer fields' names, order and values in the last record.
        assertEquals("cadence=90 speed=10 heart=140 power=220 distance=0 ", developer.toString());
    }

    @Test
    public void theResistanceIsSetAndTheTrainerAcknowledgesIt() {
        account("13900000012", "secret", "练车手");
        StartActivity hub = loginToHub("13900000012", "secret");
        // Any bind to BluetoothLeService from the app gets this service's binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        hub.findViewById(R.id.connect).performClick();
        follow();
        // CaptureResultActivity's 阻力 label opens it with this Intent
        DragActivity drag = start(DragActivity.class, new Intent().setClass(app, DragActivity.class));
        VerticalSeekBar slider = (VerticalSeekBar) drag.findViewById(R.id.vertical_Seekbar);
        long now = SystemClock.uptimeMillis();
        // A touch at 40% of the height from the top sets the vertical bar to 1 − 0.4 = 60%.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, slider.getHeight() * 0.4f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, slider.getHeight() * 0.4f, 0));
        assertEquals("60%", text(drag, R.id.vertical_sb_progresstext));
        later(1);
        // The slider value reaches AppContext.obs only after a clock tick.
        assertEquals(60, AppContext.obs);

        ((EditText) drag.findViewById(R.id.az_zuli)).setText("30");
        Button save = (Button) drag.findViewById(R.id.az_save);
        save.performClick();
        assertEquals(30, AppContext.obsPrecise);
        // Save stays disabled until the trainer acknowledges the change.
        assertFalse(save.isClickable());
        later(1);
        later(1);
        // After two ticks the change is pending, waiting for the trainer's reply.
        assertTrue(AppContext.isChangingObs);
        // the trainer's reply to the ID handshake, then a data reply whose last digit acknowledges the change
        trainer("BD00001000000000000000");
        trainer("BD00001000000000000001");
        assertEquals("保存", save.getText().toString());
        assertTrue(save.isClickable());
        assertEquals("阻力修改成功", ShadowToast.getTextOfLatestToast());
        ((EditText) drag.findViewById(R.id.az_zuli)).setText("99999999999");
        save.performClick();
        assertEquals(0, AppContext.obsPrecise);
        // the other resistance screen gets the acknowledgement while it is the one open
        drag.finish();
        // SampleActivity is started after the drag screen finishes, so it is the one that must
        // react to the replies.
        SampleActivity sample = start(SampleActivity.class, new Intent(app, SampleActivity.class));
        ((EditText) sample.findViewById(R.id.az_zuli)).setText("99999999999");
        Button sampleSave = (Button) sample.findViewById(R.id.az_save);
        sampleSave.performClick();
        later(1);
        later(1);
        trainer("BD00001000000000000000");
        trainer("BD00001000000000000001");
        assertEquals("保存", sampleSave.getText().toString());
    }

    /** A notification from the trainer, broadcast as BluetoothLeService does. */
    private void trainer(String hex) {
        // Two hex digits make each byte, so "BD00…" of 22 digits gives 11 bytes; the string must
        // have even length.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("address", "00:11:22:33:44:55").putExtra("com.example.bluetooth.le.EXTRA_DATA", data));
        // Lets the main looper deliver the broadcast before the caller asserts.
        idle();
    }
}

package com.evvito;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.context.AppContext;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone with Bluetooth LE on, and the device picker's part of pairing a peripheral. */
public abstract class BleHarness extends AppHarness {
    /**
     * Runs before each test, so every picker starts on a phone with the LE feature and an enabled
     * adapter; a test that needs otherwise changes them afterwards.
     */
    @Before
    public void phoneWithBluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
    }


    /** Taps a tile, lets the device advertise to the picker, picks the row showing it and hands the choice back. */
    protected void pick(Activity screen, String tile, Peripheral device, String row) {
        click(screen, tile);
        // Peeked, not taken, so follow() can still start the picker; the same intent is needed to
        // route its result back.
        Intent request = shadowOf(app).peekNextStartedActivity();
        Activity list = follow();
        // The device advertises only once the picker is up, so the scan is already listening.
        device.advertise();
        idle();
        TextView label = findText(list, row);
        assertNotNull("listed: " + row, label);
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        rows.performItemClick(label, rows.getPositionForView(label), 0);
        assertTrue(list.isFinishing());
        // The picker's result is handed to the screen by hand; without it the screen never learns
        // the choice.
        shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Lets the screen act on the result before the caller sends readings.
        idle();
    }

    /* The cases below hold alike for the hub's device screen and the 设备 tab, each with its own copy of the code. */

    protected void strapSendingRrIntervalsGivesItsHeartRate(Activity screen) {
        Peripheral strap = Peripheral.heartStrap("C0:11:22:33:44:66");
        pick(screen, "心率", strap, "HRM-66");
        // flags: sensor contact, RR intervals present; 72 bpm; one RR interval of 853/1024 s
        strap.notify(0x16, 72, 0x55, 0x03);
        idle();
        assertEquals(72, AppContext.heart);
    }

    /**
     * The later power-meter pick must not stop the strap from being connected again when it drops
     * out; 80 reaching AppContext.heart shows it was.
     */
    protected void strapThatDropsOutAfterAnotherPickIsHeardAgain(Activity screen) {
        Peripheral strap = Peripheral.heartStrap("C0:11:22:33:44:66");
        pick(screen, "心率", strap, "HRM-66");
        pick(screen, "功率", Peripheral.powerMeter("C0:11:22:33:44:77"), "PICA");
        strap.dropOut();
        idle();
        strap.notify(0x00, 80);
        idle();
        assertEquals(80, AppContext.heart);
    }

    /**
     * The same bytes give a speed of 20 while connected; here speed must stay 0 and the tile must
     * show its idle text again.
     */
    protected void sensorStillSendingWhileDisconnectedIsIgnored(Activity screen) {
        Peripheral speed = Peripheral.mtt("C0:11:22:33:44:88", 1);
        pick(screen, "速度", speed, "MTT_S");
        click(screen, "速度");
        Dialog dialog = ShadowDialog.getLatestDialog();
        findText(dialog.getWindow().getDecorView(), "确定").performClick();
        // a reading the sensor sends while the screen disconnects it
        speed.notify(0x03, 0xC8);
        idle();
        assertEquals("点击连接设备", text(screen, R.id.ab_textid4));
        assertEquals(0, AppContext.speed);
    }

    protected void leftAndResumedHearsEachBroadcastOnce(Activity screen) {
        leaveAndReturn(screen);
        // A second registration would deliver each data broadcast twice.
        assertEquals(1, shadowOf(app).getReceiversForIntent(
                new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")).size());
    }
}

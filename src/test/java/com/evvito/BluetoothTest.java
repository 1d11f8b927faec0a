/*
 * Exercises the hub's device screen, which is reached through the hub's connect button, with
 * simulated Bluetooth LE peripherals. The peripherals are trainers, heart straps, power meters,
 * speed and cadence sensors and a spin bike, and each test checks the readings that land in
 * AppContext and the per-tile status labels. Other tests cover the DeviceListActivity picker on
 * its own: its countdown thread, a phone without BLE, Bluetooth switched off, and the dialog shown
 * when a scan finds nothing. The shared BleHarness cases run here and also against the tab in
 * BluetoothTabTest.
 */
package com.evvito;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.TextView;

import com.evvito.context.AppContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends BleHarness {
    /**
     * Returns the activity started by the hub's connect button, whose tiles pick then taps.
     */
    private Activity openDeviceScreen() {
        account("13800000012", "secret12", "骑手");
        StartActivity hub = loginToHub("13800000012", "secret12");
        hub.findViewById(R.id.connect).performClick();
        return follow();
    }

    @Test
    public void trainerConnectsReportsSpeedAndFollowsTheSlope() {
        Activity screen = openDeviceScreen();
        Peripheral trainer = Peripheral.trainer("C0:11:22:33:44:55", "ZQ-4455");
        pick(screen, "智能骑行台", trainer, "ZQ-4455");
        assertNotNull(findText(screen, "正在连接：ZQ-4455"));
        later(2);
        assertNotNull(findText(screen, "已连接：ZQ-4455"));
        trainer.ride(20);
        idle();
        assertEquals(20, AppContext.speed);
        AppContext.isConnectLine = true;
        AppContext.slope = 0;
        later(2);
        // These resistances, 18 at slope 0 and 40 at slope 8, differ from the tab's 54 and 134
        // under the same speed and slopes. Each copy of the code therefore has its own mapping
        // pinned.
        assertEquals(18, trainer.resistance);
        assertEquals(78.6, AppContext.power, 0.01);
        AppContext.slope = 8;
        later(2);
        assertEquals(40, trainer.resistance);
        // The speed reading must survive the resistance commands sent in between.
        assertEquals(20, AppContext.speed);
    }

    /**
     * Returns null while no dialog has been shown yet, so callers can poll it until a dialog
     * appears.
     */
    private static TextView inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : findText(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void heartStrapAndPowerMeterGiveHeartAndPower() {
        Activity screen = openDeviceScreen();
        Peripheral strap = Peripheral.heartStrap("C0:11:22:33:44:66");
        pick(screen, "心率", strap, "HRM-66");
        strap.notify(0x00, 72);
        idle();
        assertEquals(72, AppContext.heart);
        assertEquals("已连接：C0:11:22:33:44:66", text(screen, R.id.ab_textid5));
        Peripheral meter = Peripheral.powerMeter("C0:11:22:33:44:77");
        pick(screen, "功率", meter, "PICA");
        meter.notify(0x00, 0x00, 0xC8, 0x00);
        idle();
        // A delta of 0 requires the power to come through exactly, not approximately.
        assertEquals(200, AppContext.power, 0);
        assertEquals("已连接：C0:11:22:33:44:77", text(screen, R.id.ab_textid2));
    }

    @Test
    public void aStrapSendingRrIntervalsGivesItsHeartRate() {
        strapSendingRrIntervalsGivesItsHeartRate(openDeviceScreen());
    }

    @Test
    public void aStrapThatDropsOutAfterAnotherPickIsHeardAgain() {
        strapThatDropsOutAfterAnotherPickIsHeardAgain(openDeviceScreen());
    }

    @Test
    public void aTypedResistanceOffTheX3TableStillReachesTheTrainer() {
        Activity screen = openDeviceScreen();
        Peripheral trainer = Peripheral.trainer("C0:11:22:33:44:55", "ZQ-4455");
        trainer.type = 0x01;
        pick(screen, "智能骑行台", trainer, "ZQ-4455");
        later(2);
        // This device screen keeps its own static qxType, separate from BlueToothFragment's.
        assertEquals("01", BlueToothActivity.qxType);
        // typed in the precise resistance field; the x3 table goes up to 36
        AppContext.obsPrecise = 40;
        later(2);
        assertEquals(40, trainer.resistance);
    }

    @Test
    public void speedAndCadenceSensors() {
        Activity screen = openDeviceScreen();
        Peripheral speed = Peripheral.mtt("C0:11:22:33:44:88", 1);
        pick(screen, "速度", speed, "MTT_S");
        speed.notify(0x03, 0xC8);
        idle();
        assertEquals(20, AppContext.speed);
        Peripheral cadence = Peripheral.mtt("C0:11:22:33:44:99", 2);
        pick(screen, "踏频", cadence, "MTT_C");
        cadence.notify(0x02, 0x1E);
        idle();
        assertEquals(90, AppContext.cadence);
        // The cadence tile's label shows the address of the second device picked, not the first.
        assertEquals("已连接：C0:11:22:33:44:99", text(screen, R.id.ab_textid3));
    }

    @Test
    public void spinBikeGivesCadenceAndSpeed() {
        Activity screen = openDeviceScreen();
        Peripheral bike = Peripheral.mtt("C0:11:22:33:44:AA", 2);
        pick(screen, "动感单车", bike, "动感单车");
        // A single notification from the spin bike must set both cadence and speed and raise the
        // isConnectDonggan flag.
        bike.notify(0x01, 0xE2);
        idle();
        assertEquals(80, AppContext.cadence);
        assertEquals(32, AppContext.speed);
        assertTrue(AppContext.isConnectDonggan);
    }

    @Test
    public void disconnectFromTheTileDialog() {
        Activity screen = openDeviceScreen();
        Peripheral strap = Peripheral.heartStrap("C0:11:22:33:44:66");
        pick(screen, "心率", strap, "HRM-66");
        strap.notify(0x00, 72);
        idle();
        click(screen, "心率");
        assertNotNull(inDialog("确定断开该设备的连接吗？"));
        inDialog("确定").performClick();
        // Four ticks allow the disconnect to finish, and the heart reading must then fall back to
        // 0 as well as the label.
        later(4);
        assertFalse(strap.connected());
        assertEquals(0, AppContext.heart);
        assertEquals("点击连接设备", text(screen, R.id.ab_textid5));
    }

    @Test
    public void aSensorStillSendingWhileDisconnectedIsIgnored() {
        sensorStillSendingWhileDisconnectedIsIgnored(openDeviceScreen());
    }

    @Test
    public void aScreenLeftAndResumedHearsEachBroadcastOnce() {
        leftAndResumedHearsEachBroadcastOnce(openDeviceScreen());
    }

    @Test
    public void aStrapThatDropsOutIsConnectedAgain() {
        Activity screen = openDeviceScreen();
        Peripheral strap = Peripheral.heartStrap("C0:11:22:33:44:66");
        pick(screen, "心率", strap, "HRM-66");
        // Unlike the shared case, no other device is picked first. The screen must reconnect on
        // its own, showing 正在连接 with the address until the next reading switches it to 已连接.
        strap.dropOut();
        idle();
        assertEquals("正在连接：C0:11:22:33:44:66", text(screen, R.id.ab_textid5));
        assertTrue(strap.connected());
        strap.notify(0x00, 80);
        idle();
        assertEquals(80, AppContext.heart);
        assertEquals("已连接：C0:11:22:33:44:66", text(screen, R.id.ab_textid5));
    }

    @Test
    public void thePickerStopsCountingDownOnceADeviceIsListed() {
        Activity screen = openDeviceScreen();
        // Only threads that did not exist before the pick are examined, so threads belonging to
        // the runner or to earlier work never block the wait.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        pick(screen, "心率", Peripheral.heartStrap("C0:11:22:33:44:66"), "HRM-66");
        // Matching with startsWith also catches nested and anonymous classes inside
        // DeviceListActivity, so the countdown thread is found however it is declared.
        waitFor("the picker's countdown to end", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread))
                .noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                        .anyMatch(frame -> frame.getClassName().startsWith(DeviceListActivity.class.getName()))));
    }

    @Test
    public void aPhoneWithoutBleIsToldSoAndSearchesNothing() {
        Activity screen = openDeviceScreen();
        // BLE support is removed only after the screen opens, so that the picker's own check is
        // what fails. The picker must then toast, finish and register no LE scan callback.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        click(screen, "心率");
        Activity list = follow();
        waitForToast("不支持BLE");
        assertTrue(list.isFinishing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void devicesAreListedOnceTheUserSwitchesBluetoothOn() {
        Activity screen = openDeviceScreen();
        Peripheral strap = Peripheral.heartStrap("C0:11:22:33:44:66");
        // Bluetooth is off, and the phone does not keep BLE scanning on while it is
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        click(screen, "心率");
        Activity list = follow();
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The adapter is switched on before RESULT_OK is delivered, so Bluetooth is already on
        // when the picker handles the result and goes on to list the strap.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        strap.advertise();
        idle();
        assertNotNull("listed: HRM-66", findText(list, "HRM-66"));
    }

    @Test
    public void aScanThatFindsNothingShowsItsDialog() throws InterruptedException {
        Activity screen = openDeviceScreen();
        click(screen, "心率");
        Activity list = follow();
        // the system reports the picker as the top activity
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = list.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // The wait uses wall-clock time rather than later because the dialog comes from the
        // picker's own thread. Each pass sleeps 100 ms and idles the main looper, with a 30 s
        // limit.
        long end = System.currentTimeMillis() + 30000;
        while (inDialog("未搜索到设备，请确认设备已开启并检查蓝牙设置") == null) {
            assertTrue("the dialog within 30 s", System.currentTimeMillis() < end);
            Thread.sleep(100);
            idle();
        }
        TextView yes = inDialog("确定");
        // the picker shows this dialog from its own thread, which loops until the test ends it
        Handler picker = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mHandler");
        try {
            yes.performClick();
            waitFor("the picker to close", list::isFinishing);
        } finally {
            // The looper is quit in finally, so the picker's thread ends even when the click or
            // the wait fails.
            picker.getLooper().quitSafely();
        }
    }
}

/*
 * Drives the 设备 tab of MainActivity with simulated Bluetooth LE peripherals. Each test logs a
 * rider into the hub through openTab, pairs devices through BleHarness.pick and then checks the
 * static state that BlueToothFragment and AppContext expose. Four of the tests call shared
 * BleHarness cases, so the tab is held to the same behaviour as the hub's device screen in
 * BluetoothTest. later(n) advances the clock so that the tab's timed work runs before the
 * assertions that depend on it.
 */
package com.evvito;

import android.app.Dialog;
import android.content.Intent;

import com.evvito.context.AppContext;
import com.evvito.fragment.BlueToothFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The 设备 tab of the tab host: BlueToothFragment picks, connects and drops devices. */
public class BluetoothTabTest extends BleHarness {
    /**
     * Creates the account and logs in through the hub first, so AppContext has a current user
     * before MainActivity starts. It returns the host because the fragment's views and tiles are
     * looked up through that activity.
     */
    private MainActivity openTab() {
        account("13800000013", "secret13", "骑手");
        loginToHub("13800000013", "secret13");
        MainActivity host = start(MainActivity.class, new Intent(app, MainActivity.class));
        click(host, "设备");
        return host;
    }

    @Test
    public void trainerConnectsReportsSpeedAndFollowsTheSlope() {
        MainActivity host = openTab();
        Peripheral trainer = Peripheral.trainer("C0:11:22:33:44:55", "ZQ-4455");
        pick(host, "智能骑行台", trainer, "ZQ-4455");
        assertEquals("正在连接：ZQ-4455", text(host, R.id.ab_textid1));
        // One tick is enough here to move the status from 正在连接 to 已连接, where the device screen's
        // version of this test uses two.
        later(1);
        assertEquals("已连接：ZQ-4455", text(host, R.id.ab_textid1));
        // The trainer's default type shows up as "00", and a type of 0x01 shows up as "01", so the
        // fragment keeps the type as two hex digits.
        assertEquals("00", BlueToothFragment.qxType);
        trainer.ride(20);
        idle();
        assertEquals(20, AppContext.speed);
        // The line-riding flag and slope are set straight on AppContext, so that the next tick
        // sends a resistance based on the slope. The pinned figures are 54 at slope 0 and 134 at
        // slope 8, with 78.6 reported as power.
        AppContext.isConnectLine = true;
        AppContext.slope = 0;
        later(1);
        assertEquals(54, trainer.resistance);
        assertEquals(78.6, AppContext.power, 0.01);
        AppContext.slope = 8;
        later(1);
        assertEquals(134, trainer.resistance);
    }

    @Test
    public void aTypedResistanceOffTheX3TableStillReachesTheTrainer() {
        MainActivity host = openTab();
        Peripheral trainer = Peripheral.trainer("C0:11:22:33:44:55", "ZQ-4455");
        trainer.type = 0x01;
        pick(host, "智能骑行台", trainer, "ZQ-4455");
        later(1);
        assertEquals("01", BlueToothFragment.qxType);
        // typed in the precise resistance field; the x3 table goes up to 36
        AppContext.obsPrecise = 40;
        // A single tick must pass the typed value to the trainer unchanged, even though it lies
        // outside the table.
        later(1);
        assertEquals(40, trainer.resistance);
    }

    @Test
    public void aStrapSendingRrIntervalsGivesItsHeartRate() {
        // The shared cases below take the open tab as their screen, so both copies of the device
        // code are held to the same checks.
        strapSendingRrIntervalsGivesItsHeartRate(openTab());
    }

    @Test
    public void aStrapThatDropsOutAfterAnotherPickIsHeardAgain() {
        strapThatDropsOutAfterAnotherPickIsHeardAgain(openTab());
    }

    @Test
    public void aSensorStillSendingWhileDisconnectedIsIgnored() {
        sensorStillSendingWhileDisconnectedIsIgnored(openTab());
    }

    @Test
    public void theTabLeftAndResumedHearsEachBroadcastOnce() {
        leftAndResumedHearsEachBroadcastOnce(openTab());
    }

    @Test
    public void heartStrapGivesHeartAndIsDisconnectedFromItsTile() {
        MainActivity host = openTab();
        Peripheral strap = Peripheral.heartStrap("C0:11:22:33:44:66");
        pick(host, "心率", strap, "HRM-66");
        strap.notify(0x00, 72);
        idle();
        assertEquals(72, AppContext.heart);
        assertTrue(BlueToothFragment.isConnectHeart);
        assertEquals("已连接：C0:11:22:33:44:66", text(host, R.id.ab_textid5));
        // Tapping a tile that is already connected opens a confirmation dialog rather than the
        // picker.
        click(host, "心率");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "确定断开该设备的连接吗？"));
        findText(dialog.getWindow().getDecorView(), "确定").performClick();
        // Two ticks let the disconnect complete before the strap, the static flag and the label
        // are checked.
        later(2);
        assertFalse(strap.connected());
        assertFalse(BlueToothFragment.isConnectHeart);
        assertEquals("点击连接设备", text(host, R.id.ab_textid5));
    }
}

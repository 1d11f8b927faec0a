package com.evvito;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone with Bluetooth LE on, and the device picker's part of pairing a peripheral. */
public abstract class BleHarness extends AppHarness {
    @Before
    public void phoneWithBluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
    }


    /** Taps a tile, lets the device advertise to the picker, picks the row showing it and hands the choice back. */
    protected void pick(Activity screen, String tile, Peripheral device, String row) {
        click(screen, tile);
        Intent request = shadowOf(app).peekNextStartedActivity();
        Activity list = follow();
        device.advertise();
        idle();
        TextView label = findText(list, row);
        assertNotNull("listed: " + row, label);
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        rows.performItemClick(label, rows.getPositionForView(label), 0);
        assertTrue(list.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }
}

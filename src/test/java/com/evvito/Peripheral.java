// Stand-in BLE peripherals (ZQ trainer, HRM strap, PICA power meter, MTT sensors, spin bike) played through Robolectric's Bluetooth shadows.
package com.evvito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

class Peripheral {
    /** The trainer's device ID for its answer i = 1, j = 1: it obeys only control frames that carry it. */
    private static final byte[] TRAINER_ID = {0x00, 0x00, 0x3E, (byte) 0xF6};
    private final String address;
    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic data;
    private BluetoothGatt gatt;
    private boolean subscribed;
    private long count;
    /**
     * -1 until a matching control frame arrives; after that it holds 0 to 255.
     */
    int resistance = -1;
    /** The trainer type its ID frame reports: 0x00 fitness, 0x01 x3. */
    int type = 0x00;

    private Peripheral(String address, String name, byte[] advertised, String service, String data, int properties) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Zero-padded to the 31-byte legacy advertisement size, so the scan record always has that
        // length.
        scanRecord = Arrays.copyOf(advertised, 31);
        this.service = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.data = new BluetoothGattCharacteristic(uuid(data), properties, PERMISSION_READ);
        this.data.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        this.service.addCharacteristic(this.data);
        // Any connectGatt to this address goes to accept, so each device has its own Peripheral.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A ZQ trainer (type "00" unless set): fff4 notifies its frames, fff1 (read|write) takes the 05 F1 / 05 F0 commands. */
    static Peripheral trainer(String address, String name) {
        Peripheral p = new Peripheral(address, name, new byte[]{2, 1, 6}, "fff0", "fff4", PROPERTY_NOTIFY | PROPERTY_READ);
        p.service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff1"), PROPERTY_READ | PROPERTY_WRITE, 0));
        return p;
    }

    static Peripheral heartStrap(String address) {
        // The name takes the address from index 15 on: "AA:BB:CC:DD:EE:01" gives "HRM-01".
        // Addresses shorter than 15 characters throw.
        return new Peripheral(address, "HRM-" + address.substring(15), new byte[]{2, 1, 6}, "180d", "2a37", PROPERTY_NOTIFY);
    }

    static Peripheral powerMeter(String address) {
        return new Peripheral(address, "PICA", new byte[]{2, 1, 6}, "1818", "2a63", PROPERTY_NOTIFY);
    }

    /** An MTT sensor: kind 1 is the speed sensor, kind 2 the cadence sensor or the spin bike (manufacturer data 11 12 kind). */
    static Peripheral mtt(String address, int kind) {
        byte[] advertised = {2, 1, 6, 7, (byte) 0xFF, 0x11, 0x22, 0x33, 0x11, 0x12, (byte) kind};
        return new Peripheral(address, "MTT", advertised, "fff0", "fff1", PROPERTY_NOTIFY | PROPERTY_READ);
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit ID with the Bluetooth base UUID: "2902" becomes
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Sends one advertisement to every running LE scan. */
    void advertise() {
        // Only scans running at this moment hear it, always at RSSI -60.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, scanRecord);
        }
    }

    /** Notifies a value, as the device does only once the app has enabled notifications (0x2902). */
    void notify(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        // The value is stored even when it is not delivered, so a later read still sees it.
        data.setValue(value);
        // subscribed is checked first; it only turns true after a descriptor write, so gatt is
        // never null here.
        if (subscribed && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        }
    }

    /** The trainer's wheel turns at this speed: one revolution of its 157 mm roller takes count × 25.6 µs. */
    void ride(int kmh) {
        // At 36 km/h: 10 m/s, so 0.157 m takes 0.0157 s, which is 157000 tenths of a µs / 256 =
        // 613.28, rounded to 613.
        count = Math.round(0.157 / (kmh / 3.6) * 1e7 / 256);
        frame(0);
    }

    private void frame(int status) {
        // The count goes out big-endian in four bytes, with the status byte last.
        notify(0xBD, (int) (count >> 24), (int) (count >> 16), (int) (count >> 8), (int) count, status);
    }

    /** The trainer answers 05 F1 with its ID frame (i = 1, j = 1, its type) and a control frame with its ID by applying the resistance. */
    private void received(byte[] command) {
        // The command needs at least two bytes.
        if (command[1] == (byte) 0xF1) {
            notify(0xBD, 0, 1, 0, 1, type);
        } else if (command[1] == (byte) 0xF0 && Arrays.equals(Arrays.copyOfRange(command, 6, 10), TRAINER_ID)) {
            // Masked so resistances above 127 are not read as negative.
            resistance = command[2] & 0xFF;
            frame(1);
        }
    }

    /** Accepts the app's connection: offers the service, connects a moment later and listens to what the app writes. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Set before the app's callback runs, so notifications sent from that callback are
                // already delivered; writing any other value turns them off.
                subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                // The app sees its write complete before the trainer's answer is notified.
                received(c.getValue());
            }
        });
        // Posted to the main looper, so the connection arrives only after connectGatt returns and
        // the looper runs.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** The link drops, as when the strap goes out of range. */
    void dropOut() {
        // After a drop, nothing is delivered until the app enables notifications again.
        subscribed = false;
        shadowOf(gatt).notifyDisconnection(address);
    }

    boolean connected() {
        // False before the app has ever connected.
        return gatt != null && shadowOf(gatt).isConnected();
    }
}

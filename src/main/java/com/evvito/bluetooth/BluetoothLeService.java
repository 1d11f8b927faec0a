/*
 * Keeps one GATT connection per device address in a concurrent map, so several sensors can be
 * connected at once, and takes each one through connect, service discovery, reads, writes and
 * notifications. One shared callback handles events from all connections and identifies the device
 * by the GATT's own address. It turns each event into a broadcast and also forwards reads, writes
 * and notifications to one optional listener. A bound client must call initialize() before
 * connect() and wait for the services-discovered broadcast before using characteristics. A
 * disconnect from either side drops the map entry and closes that GATT, and unbinding closes them
 * all.
 */
package com.evvito.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evvito.context.AppContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:BLE连接服务，同时连接多个设备（骑行台、心率带、功率计、速度/踏频传感器），每个地址一个BluetoothGatt，
 * 连接状态、服务发现和数据通过广播 com.example.bluetooth.le.ACTION_* 发给界面（附带 "address"）
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Receivers must register for these exact action strings; every broadcast also carries the
     * device address under the plain key "address".
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * setCharacteristicNotification looks up this descriptor; a characteristic without it only
     * gets the local notification switch.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Filled by initialize(); connect() refuses to run while the adapter is still null.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    // 地址 -> GATT连接
    private final Map<String, BluetoothGatt> mGattMap = new ConcurrentHashMap<String, BluetoothGatt>();
    // 最近完成服务发现的连接，getSupportedGattServices() 返回它的服务
    private BluetoothGatt mDiscoveredGatt;
    /**
     * Only one listener serves all connections; setting a new one replaces the old, and null stops
     * forwarding.
     */
    private OnDataAvailableListener mOnDataAvailableListener;
    private final IBinder mBinder = new LocalBinder();

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * This single callback object is passed to every connectGatt call, so each handler reads the
     * address from the GATT it is given rather than from any field.
     */
    private final MyGattCallback mGattCallback = new MyGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setTrainerFlag(gatt, true);
                broadcastUpdate(ACTION_GATT_CONNECTED, address, null);
                // Discovery starts as soon as the link is up; its result arrives in
                // onServicesDiscovered, which sends the next broadcast.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 关闭旧连接，界面收到广播后可以重新connect
                setTrainerFlag(gatt, false);
                // The two-argument remove only drops the entry if it still maps to this same GATT,
                // so a late disconnect from an old connection cannot remove a newer one for the
                // same address.
                mGattMap.remove(address, gatt);
                gatt.close();
                // The entry is already gone when receivers get this, so a connect() they make in
                // response creates a fresh GATT instead of reusing the closed one.
                broadcastUpdate(ACTION_GATT_DISCONNECTED, address, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each successful discovery overwrites this, so with several devices
                // getSupportedGattServices returns the services of whichever finished last. A
                // failed discovery is only logged and sends no broadcast.
                mDiscoveredGatt = gatt;
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress(), null);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A read is broadcast only when it succeeds, but the listener gets every read together
            // with its status.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), characteristic.getValue());
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes are never broadcast and the listener is not given the status.
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notification values are always broadcast, with the bytes under EXTRA_DATA.
            broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), characteristic.getValue());
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
        }
    };

    // 骑行台（设备名以ZQ开头）的连接状态，BlueToothActivity 的控制循环据此决定是否继续
    private void setTrainerFlag(BluetoothGatt gatt, boolean connected) {
        // A null name is skipped, and the length test needs at least one character after the
        // prefix: "ZQ1" sets the flag, while "ZQ" alone does not.
        String name = gatt.getDevice().getName();
        if (name != null && name.length() > 2 && name.startsWith("ZQ"))
            AppContext.qingxingtai_connected_flag = connected;
    }

    /**
     * The data extra is added only when bytes are given, so connection and discovery broadcasts
     * carry only the address.
     */
    private void broadcastUpdate(String action, String address, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra("address", address);
        if (data != null)
            intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Closes each GATT, empties the map and clears the discovered connection, so
     * getSupportedGattServices returns null until a new discovery. The default return of false
     * means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // 界面解绑后关闭所有连接
        for (BluetoothGatt gatt : mGattMap.values())
            gatt.close();
        mGattMap.clear();
        mDiscoveredGatt = null;
        return super.onUnbind(intent);
    }

    /**
     * The manager is cached after the first success, but the adapter is fetched again on each
     * call. Returns false on a device without Bluetooth.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns true once a connection attempt has been issued, not when the link is up; the real
     * outcome arrives as a broadcast. An address already in the map reuses its GATT, and a
     * malformed address makes getRemoteDevice throw IllegalArgumentException.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // 已有该地址的连接则重用
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null)
            return gatt.connect();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so this is a direct connection attempt to the device instead of a
        // background wait for it to appear.
        gatt = device.connectGatt(this, false, mGattCallback);
        if (gatt == null)
            return false;
        mGattMap.put(address, gatt);
        return true;
    }

    /**
     * A null or unknown address returns quietly. The entry is removed before closing, so the next
     * connect() for this address builds a new GATT, and the trainer flag is cleared here directly.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = address == null ? null : mGattMap.remove(address);
        if (gatt == null)
            return;
        setTrainerFlag(gatt, false);
        gatt.disconnect();
        gatt.close();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mDiscoveredGatt == null ? null : mDiscoveredGatt.getServices();
    }

    public void setOnDataAvailableListener(OnDataAvailableListener listener) {
        mOnDataAvailableListener = listener;
    }

    /**
     * Returns false for a null or unconnected address; otherwise it returns whether the GATT
     * accepted the read, and the value arrives later in onCharacteristicRead.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        BluetoothGatt gatt = address == null ? null : mGattMap.get(address);
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        BluetoothGatt gatt = address == null ? null : mGattMap.get(address);
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    // 开关通知并写入CCCD(0x2902)；调用方不传地址，按特征所属的服务找到对应的连接
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The owning connection is found by checking whether the characteristic's service object
        // is in that GATT's discovered list. The first match is used, and the method returns false
        // if no connected device holds it.
        for (BluetoothGatt gatt : mGattMap.values()) {
            if (!gatt.getServices().contains(characteristic.getService()))
                continue;
            gatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // With no config descriptor only the local switch is set, and this still counts as
            // success.
            if (descriptor == null)
                return true;
            // Writes the notification value, not the indication value, so the device is asked for
            // unacknowledged notifications.
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }
}

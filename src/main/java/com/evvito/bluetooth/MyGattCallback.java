package com.evvito.bluetooth;

import android.bluetooth.BluetoothGattCallback;

/**
 * 本应用的GATT回调基类，BluetoothLeService 在此基础上处理连接、服务发现和数据
 */
public class MyGattCallback extends BluetoothGattCallback {
}

/*
 * Lets the user pick one BLE device of the kind given by the intent's "type" extra, over a looping
 * background video and a title that fades in and out. A timed LE scan feeds onLeScan, which
 * filters each result on the UI thread and adds it to LeDeviceListAdapter. The adapter's device
 * list and the activity's rssis, scanRecords and deviceNames lists stay aligned by list position.
 * A watchdog thread counts down about twenty seconds, ticking the dialog text through handlertime,
 * and shows a dialog that closes the screen if no row appeared. Tapping a row stops the scan and
 * returns name, address and RSSI through setResult before finishing.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.bluetooth.MyGattCallback;
import com.evvito.fragment.BlueToothFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity {

    /**
     * Length of one scan in milliseconds. scanLeDevice posts a stop after 10 s, so a scan ends
     * well before the 20-tick search countdown does.
     */
    private static final long SCAN_PERIOD = 10000;

    Button btn;
    Button btn_connect;
    Button btn_disconnect;
    private TextView contxt;
    List<BluetoothGattService> list_service;

    ListView lv;

    BluetoothAdapter mBluetoothAdapter;
    LeDeviceListAdapter mleDeviceListAdapter;
    private Handler mHandler;
    private boolean mScanning;
    /**
     * These run parallel to the adapter's device list: entry n holds the RSSI, raw advertisement
     * bytes and shown name of row n. They are created in the adapter constructor, so they are null
     * until mleDeviceListAdapter exists.
     */
    private ArrayList<Integer> rssis;
    private ArrayList<byte[]> scanRecords;
    private ArrayList<String> deviceNames;
    private ProgressDialog searchdialog;
    private AlertDialog.Builder dialog;
    private int dialogtag = 0;

    BluetoothDevice target_device = null;

    BluetoothGatt mBluetoothGatt = null;

    int REQUEST_ENABLE_BT = 1;

    /**
     * Taken from the "type" extra, it selects the filter in onLeScan and the label chosen in
     * getView. Values outside 1 to 6, including the default 0, list no device, so the search
     * always runs out and shows the closing dialog.
     */
    private int deviceType = 0;

    /**
     * Seconds shown in the search dialog's message. Each tick message to handlertime lowers it by
     * one, so the first tick reads (19).
     */
    private int time = 20;

    private InputType inputType = InputType.NONE;
    public static final String VIDEO_NAME = "login_video.mp4";
    private VideoView mVideoView;
    private TextView appName;

    private MyGattCallback bleGattCallback = new MyGattCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//这句表示全屏
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The video plays from the app's private files directory. On the first run it is not there
        // yet and is copied from the raw resource.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);

        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }

        playVideo(videoFile);
        playAnim();

        deviceType = getIntent().getIntExtra("type", 0);
        System.out.println("deviceType:" + deviceType);

        //检查当前手机是否支持ble 蓝牙
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "不支持BLE", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // When Bluetooth is off, the enable request is started and onCreate carries on without
        // waiting for the answer.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        lv = (ListView) findViewById(R.id.listView1);

        mleDeviceListAdapter = new LeDeviceListAdapter();

        // The message starts at (20) and is rewritten each second by handlertime. setCancelable
        // lets the user dismiss the dialog with back.
        searchdialog = new ProgressDialog(this);
        searchdialog.setCancelable(true);
        searchdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        searchdialog.setMessage(getString(R.string.searchequip) + "(20). . .");

        searchdialog.setMax(20);


        searchdialog.show();

        // The watchdog thread touches the dialog and the ListView off the UI thread. It ends
        // once a device is listed; it blocks in Looper.loop() when it shows the final dialog, so
        // it never ends after that point.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // i runs from 20 down to 0, so with one-second sleeps the search waits at most 21
                // seconds before giving up.
                int i = 20;
                // the countdown advances while no device is listed and ends once one is
                while (i > -1) {


                    try {
                        Thread.sleep(1000);
                        // A non-zero child count means the ListView has drawn at least one row.
                        // The dialog is then dropped and the loop left early.
                        if (lv.getChildCount() != 0) {
                            searchdialog.dismiss();
                            break;
                        } else {
                            // Progress is reset to 20 and then lowered by one on each pass, so the
                            // bar shows 19 on every tick. The visible countdown lives in the
                            // message text, which handlertime updates on the UI thread.
                            searchdialog.setProgress(20);

                            // 将更新进度的消息发送到消息队列里面
                            Message message = new Message();
                            // 消息的标识
                            message.what = 1;
                            // 消息发送
                            handlertime.sendMessage(message);

                            searchdialog.incrementProgressBy(-1);
                            i--;
                        }
                    } catch (Exception e) {
                    }
                }
                searchdialog.dismiss();
                searchdialog.cancel();
                // 当进度满了之后，隐藏Dialog
                if (lv.getChildCount() == 0) {
                    searchdialog.dismiss();
                    // Reached only when no row was drawn after the countdown. Choosing yes
                    // finishes the activity without calling setResult, so the caller gets
                    // RESULT_CANCELED.
                    dialog = new AlertDialog.Builder(DeviceListActivity.this);
                    dialog.setMessage(getString(R.string.settings));
                    dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // 获取当前应用信息
                    try {
                        // The dialog is shown only if this activity is the top one of the front
                        // task, judged by class name. Looper.prepare gives this background thread
                        // the Looper that dialog creation needs.
                        if (isForeground(DeviceListActivity.this, "com.evvito.DeviceListActivity")) {
                            Looper.prepare();
                            dialog.create().show();
                            Looper.loop();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    searchdialog.dismiss();
                }
            }
        }).start();

        // The watchdog first sleeps one second before it checks the list, so the adapter is
        // attached by the time the ListView is inspected.
        lv.setAdapter(mleDeviceListAdapter);

        // Created on the UI thread; scanLeDevice uses it to schedule the scan stop.
        mHandler = new Handler();
        scanLeDevice(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter and the parallel lists alike. deviceNames holds the
                // label getView last drew for that row, so the returned name can be a replacement
                // such as MTT_S rather than the advertised name.
                final BluetoothDevice device = mleDeviceListAdapter.getDevice(position);
                if (device == null) {
                    Toast.makeText(DeviceListActivity.this, "正在初始化改设备，请等待2秒后点击连接", Toast.LENGTH_SHORT).show();
                    return;
                }

                final Intent intent = new Intent(DeviceListActivity.this, BlueToothFragment.class);

                intent.putExtra(BlueToothFragment.EXTRAS_DEVICE_NAME, deviceNames.get(position));
                intent.putExtra(BlueToothFragment.EXTRAS_DEVICE_ADDRESS, device.getAddress());
                // The RSSI is passed as text. It is the value from the first advertisement seen
                // for this device, because addDevice ignores repeats.
                intent.putExtra(BlueToothFragment.EXTRAS_DEVICE_RSSI, rssis.get(position).toString());

                // Stopping the scan before finishing keeps onLeScan from adding rows after the
                // choice is made.
                if (mScanning) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mScanning = false;
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });


    }

    /**
     * Backs the ListView with one row per distinct device. Devices live here while RSSI,
     * advertisement bytes and names sit in the activity's lists. All of them are appended in the
     * same call, so their indices match.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflator;
        private ArrayList<String> seriallist;

        public LeDeviceListAdapter()

        {
            super();

            rssis = new ArrayList<Integer>();
            scanRecords = new ArrayList<byte[]>();
            mLeDevices = new ArrayList<BluetoothDevice>();
            deviceNames = new ArrayList<String>();
            mInflator = DeviceListActivity.this.getLayoutInflater();
            seriallist = new ArrayList<String>();
        }

        /**
         * A device seen again is ignored, so each row keeps its first RSSI and advertisement.
         * Duplicates are judged by BluetoothDevice equality, which compares addresses.
         */
        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord, String serial) {

            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                rssis.add(rssi);
                deviceNames.add(device.getName());
                scanRecords.add(scanRecord);
                //序列号
                seriallist.add(serial);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
            rssis.clear();
            scanRecords.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so the lookups
            // below always hit a fresh layout.
            convertView = mInflator.inflate(R.layout.activity_device_list_item, null);
            TextView deviceAddress = (TextView) convertView.findViewById(R.id.tv_deviceAddr);
            TextView deviceName = (TextView) convertView.findViewById(R.id.tv_deviceName);
            TextView rssi = (TextView) convertView.findViewById(R.id.tv_rssi);
            TextView serialnum = (TextView) convertView.findViewById(R.id.serial);


            BluetoothDevice device = mLeDevices.get(position);

            deviceName.setText(device.getName());
            // The serial is the last five characters of the address. For an address ending in
            // "EE:FF", the serial is "EE:FF" and the row shows "EEFF".
            String serial = seriallist.get(position);
            if (serial.contains(":")) {
                serialnum.setText(serial.replace(":", ""));
            } else {

                serialnum.setText(serial);
            }


            deviceAddress.setText(device.getAddress());

            byte[] scanRecord = scanRecords.get(position);

            // The label comes from the three advertisement bytes at offsets 8 to 10, the same
            // bytes onLeScan filters on, so the record must be at least 11 bytes long. For the
            // marker ending 0x02 the label depends on deviceType; in every other case the
            // advertised name stays.
            String deviceRName = device.getName();
            if (scanRecord[8] == 0x11 && scanRecord[9] == 0x12 && scanRecord[10] == 0x01) {
                deviceRName = "MTT_S";
            } else if (scanRecord[8] == 0x11 && scanRecord[9] == 0x12 && scanRecord[10] == 0x02) {
                if (deviceType == 2)
                    deviceRName = "MTT_C";
                if (deviceType == 6)
                    deviceRName = "动感单车";
            }


            deviceName.setText(deviceRName);
            // Writing the label back into deviceNames is what makes onItemClick return the shown
            // name instead of the advertised one.
            deviceNames.set(position, deviceRName);
            rssi.setText("" + rssis.get(position));

            return convertView;
        }
    }

    /**
     * Called by the Bluetooth stack for each advertisement. The work is moved to the UI thread
     * because it changes the data behind the ListView.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Types 1, 2 and 6 match the advertisement bytes also read in getView. Types
                    // 3, 4 and 5 match names: ZQ with more than two characters, HRM with more than
                    // three, and exactly PICA.
                    if (deviceType == 1) {
                        if (scanRecord[8] == 0x11 && scanRecord[9] == 0x12 && scanRecord[10] == 0x01) {
                            // substring(12, 17) takes the last two octets of the colon-separated
                            // address, for example "EE:FF" from "AA:BB:CC:DD:EE:FF".
                            String serial = device.getAddress().substring(12, 17);

                            mleDeviceListAdapter.addDevice(device, rssi, scanRecord, serial);
                        }
                    } else if (deviceType == 2) {
                        if (scanRecord[8] == 0x11 && scanRecord[9] == 0x12 && scanRecord[10] == 0x02) {
                            String serial = device.getAddress().substring(12, 17);

                            mleDeviceListAdapter.addDevice(device, rssi, scanRecord, serial);
                        }
                    } else if (deviceType == 3) {
                        if (device.getName() != null && device.getName().length() > 2 && device.getName().substring(0, 2).equals("ZQ")) {
                            String serial = device.getAddress().substring(12, 17);
                            mleDeviceListAdapter.addDevice(device, rssi, scanRecord, serial);
                        }

                    } else if (deviceType == 4) {
                        System.out.println("device.getName():" + device.getName());
                        if (device.getName() != null && device.getName().length() > 3 && device.getName().substring(0, 3).equals("HRM")) {
                            String serial = device.getAddress().substring(12, 17);
                            mleDeviceListAdapter.addDevice(device, rssi, scanRecord, serial);
                        }

                    } else if (deviceType == 5) {
                        System.out.println("device.getName():" + device.getName());

                        if (device.getName() != null && device.getName().length() == 4 && device.getName().substring(0, 4).equals("PICA")) {
                            String serial = device.getAddress().substring(12, 17);
                            mleDeviceListAdapter.addDevice(device, rssi, scanRecord, serial);
                        }

                    } else if (deviceType == 6) {
                        if (scanRecord[8] == 0x11 && scanRecord[9] == 0x12 && scanRecord[10] == 0x02) {
                            String serial = device.getAddress().substring(12, 17);
                            mleDeviceListAdapter.addDevice(device, rssi, scanRecord, serial);
                        }
                    }

                    // Called for every advertisement, matched or not, so the list redraws even
                    // when nothing was added.
                    mleDeviceListAdapter.notifyDataSetChanged();

                }

            });


        }
    };

    /**
     * Created while the activity is constructed on the main thread, so the watchdog's messages are
     * handled there. Only what == 1 is acted on.
     */
    final Handler handlertime = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    time--;
                    searchdialog.setMessage(getString(R.string.searchequip) + "(" + time + ")...");

                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * With true, it starts a scan and schedules its stop SCAN_PERIOD later through mHandler; with
     * false, it stops at once. A stop posted by an earlier call is not removed, so it still fires
     * on its own schedule.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan that onCreate started while Bluetooth was off never ran: start it now that it is on.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            scanLeDevice(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    /**
     * Looks only at the top activity of the most recent task from getRunningTasks(1) and compares
     * its full class name with className.
     */
    private boolean isForeground(Context context, String className) {
        boolean result = false;

        if (context == null || TextUtils.isEmpty(className))
            result = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            System.out.println("类名是" + cpn.getClassName());
            if (className.equals(cpn.getClassName())) {
                result = true;
            }
        }
        System.out.println("结果是" + result);
        return result;
    }


    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the looping playback started in playVideo.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {

        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));


        // OnPrepareListener 当视频源准备好时回调
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Looping is set once the media is prepared, so the video restarts by itself for as
            // long as the view plays.
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);//设置重复播放
                mp.start();
            }
        });
    }

    private void playAnim() {
        // Fades the title in over 4 s, then the single reversed repeat fades it out over 4 s more.
        // After those 8 s the end listener hides the view.
        ObjectAnimator oa = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);//alpha表示透明度的缩写形式,0f 表示完全透明，1f 表示完全不透明
        oa.setDuration(4000);//持续时间
        oa.setRepeatCount(1);//重复次数
        oa.setRepeatMode(ValueAnimator.REVERSE);//动画模式为前后颠倒
        oa.start();
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);

            }
        });
    }

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }
}

/*
 * Runs the device-connection screen. Six tiles each either open DeviceListActivity to pick a
 * Bluetooth LE device or, once one is held, offer to disconnect it, and picked devices are
 * connected through a bound BluetoothLeService. GATT events come back as broadcasts: service
 * discovery enables notifications and starts 2-second read polling, and displayData routes each
 * data payload by its prefix or by the device's picked name, writing speed, power, heart rate and
 * cadence into AppContext. For the trainer, the first "BD" reply supplies an ID and a type that
 * start trainerLoop, which every 2 seconds turns AppContext state into a resistance value, may
 * look up power in an asset spreadsheet, and writes the command back. addressTypeHashMap is the
 * shared record of chosen devices: disconnect handlers remove entries, and reconnects and polling
 * continue only for addresses still in it.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.bluetooth.BluetoothLeService;
import com.evvito.context.AppContext;
import com.evvito.fragment.BlueToothFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Description:蓝牙连接界面
 * 此activity接收 heart数据，cadence数据，power数据 在下面的接口中：
 *                          AppContext.isConnectHeart = true;
 *                          AppContext.heart = rate;

 *                          AppContext.isConnectDonggan = true;
 *                          AppContext.cadence = Math.round(cadence);

 *                          AppContext.power = power;
 */
public class BlueToothActivity extends Activity {

    // 设备属性
    public static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Keys under which DeviceListActivity's result intent carries the picked device;
     * onActivityResult reads the address and name keys.
     */
    public static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static String EXTRAS_DEVICE_RSSI = "RSSI";
    // 状况控制台
    private TextView ab_textid1, ab_textid2, ab_textid3, ab_textid4,
            ab_textid5, ab_textid6;
    private TextView ab_textspeed, ab_texttapin, ab_textqixingtai, ab_textxinlv,
            ab_textpower, ab_textdonggan;
    /**
     * Static per-device flags. displayData sets each one true when data arrives from that kind of
     * device, and its tile's disconnect dialog clears it. setmBluetoothDeviceStatus reads all of
     * them except isConnectDonggan to decide whether any device is still connected.
     */
    public static boolean isConnectMC = false;
    public static boolean isConnectMS = false;
    public static boolean isConnectHeart = false;
    public static boolean isConnectPower = false;
    public static boolean isConnectDonggan = false;
    /**
     * Only mDeviceAddress is written, by onActivityResult, which declares its own local name
     * variable that shadows mDeviceName.
     */
    private String mDeviceName, mDeviceAddress;
    /**
     * Each address is null while no device of that kind is held. A tile's click opens the picker
     * when its address is null and the disconnect dialog otherwise; confirming sets it back to
     * null. write() sends only while ZQAddress is non-null.
     */
    private String ZQAddress, powerAddress, xinLvAddress, dongganAddress;
    private String suduAddress, tapinAddress;
    /**
     * Set by the broadcast receiver; only the disconnected value has an effect, through
     * updateConnectionState.
     */
    private String status = "disconnected";
    private TextView contxt;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Static and created in onCreate, so trainerLoop, trainerQuery and the polling runnables all
     * run on the main thread that created it.
     */
    private static Handler mHandler;
    static byte writeByteValue = 0x00;
    /**
     * Set when the service binds, cleared in onServiceDisconnected and onDestroy. The polling
     * runnables check it for null and stop re-posting once it is gone.
     */
    private static BluetoothLeService mBluetoothLeService;
    private static BluetoothGattCharacteristic target_chara = null;
    /**
     * The trainer's write characteristic, found by displayGattServices. write() dereferences it,
     * so it must be set before any command is sent; a later discovery of another matching
     * characteristic replaces it.
     */
    private static BluetoothGattCharacteristic target_chara_write = null;
    // input type shows type of input
    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    private InputType inputType = InputType.NONE;
    private int tag = 0;

    /**
     * 播放登录视频和动画的引用
     * */
    private VideoView mVideoView;
    private TextView appName;
    //视频文件名
    public static final String VIDEO_NAME = "login_video.mp4";

    private Bundle b;

    private static final String TAG = BlueToothActivity.class.getSimpleName();
    private String TAG2 = "x7 power test------";
    private String TAG3 = "x7功率测试 ------";
    /**
     * The service/characteristic pair for the most recent pick. onActivityResult overwrites both
     * on every pick and copies them into addressUuidHashMap, and displayGattServices reads that
     * copy.
     */
    protected static String device_service = "DEVICE_SERVICE",
            device_characteristic = "DEVICE_CHARACTERISTIC";

    // 智能骑行台数据收集
    public static String qxType = null;
    /**
     * Values derived from each trainer reply after the handshake: time is the reply's 32-bit count
     * scaled by 256/10^7, rotate_speed its reciprocal, angular_speed that times 2·3.14, and
     * acc_speed the change in angular speed over time; twist_force is filled only for type 02.
     */
    public double time;
    public double rotate_speed;
    public double acc_speed;
    public double angular_speed;
    public double twist_force;
    /**
     * Lookup table that readExcel fills from an asset spreadsheet, mapping "a,b" keys to cell
     * text. It is never cleared, so each reload overwrites the same keys in place.
     */
    private HashMap<String, String> map;
    /**
     * Address to device name, as returned by the picker. displayData and updateConnectionState use
     * the name to route data and UI. An address's presence here is also what keeps reconnects and
     * characteristic polling going, which is why every disconnect handler removes it.
     */
    HashMap<String, String> addressTypeHashMap;
    // address -> {service, characteristic} chosen when that device was picked; kept, like the
    // UUIDs it replaces, for the screen opened again
    static HashMap<String, String[]> addressUuidHashMap = new HashMap<String, String[]>();
    /**
     * Stall detection at the end of displayData: lastSpeed is the last low speed seen to change,
     * and speedCount counts low-speed readings since then.
     */
    private int lastSpeed = 0;
    private int speedCount = 0;
    /**
     * One-shot query write scheduled in displayGattServices; kept in a field so onDestroy can
     * cancel it.
     */
    private Runnable trainerQuery;
    /**
     * Command sent by trainerLoop. Byte 2 carries the resistance and bytes 6..9 the trainer ID
     * from getDeviceID; all-zero bytes 6..9 mark that no ID has been received yet.
     */
    byte[] trainerCommand = new byte[] { 0x05, (byte) 0xf0, 0x00, 0x00, 0X00, 0X00,
            0X00, 0X00, 0X00, 0X00, 0X31 };

    /**
     * Trainer control tick. displayData posts it first after the ID handshake, and it re-posts
     * itself every 2 s. It stops only through removeCallbacks or the disconnected branch below,
     * which does not re-post.
     */
    private Runnable trainerLoop = new Runnable() {
        public void run() {
            System.out.println("从骑行台获取数据");
            System.out.println("从骑行台获取数据"
                    + AppContext.qingxingtai_connected_flag);
            // When the global connection flag drops, this tick tears down the trainer exactly as
            // the manual disconnect dialog does. That includes resetting trainerCommand, so the ID
            // handshake runs again on reconnect.
            if (!AppContext.qingxingtai_connected_flag) {
                mBluetoothLeService.disconnect(ZQAddress);
                addressTypeHashMap.remove(ZQAddress);
                ZQAddress = null;
                ab_textid1.setText(getString(R.string.click));
                mHandler.removeCallbacks(trainerLoop);
                trainerCommand = new byte[] { 0x05, (byte) 0xf0, 0x00, 0x00, 0X00,
                        0X00, 0X00, 0X00, 0X00, 0X00, 0X31 };
                Drawable drawable = getResources().getDrawable(
                        R.mipmap.bt_zhineng);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ab_textqixingtai.setCompoundDrawables(null, drawable, null,
                        null);
                qxType = null;
                setmBluetoothDeviceStatus();
            } else {
                long obs = 0;
                // "00" and "02" share the same resistance formula; "01" has its own formula and
                // its own table. Any other qxType skips both branches but still writes trainerCommand
                // with obs = 0.
                if (qxType.equals("00") || qxType.equals("02")) {
                    // Resistance comes from the user's setting only when neither
                    // AppContext.isConnectPC nor AppContext.isConnectLine is set; otherwise it is
                    // derived from AppContext speed and slope.
                    if (!AppContext.isConnectPC && !AppContext.isConnectLine) {
                        // A positive obsPrecise is used as typed. Otherwise obs is scaled by
                        // 96/100 and truncated, e.g. obs 55 → 52.8 → 52.
                        if (AppContext.obsPrecise > 0) {
                            obs = AppContext.obsPrecise;
                        } else {
                            double d = AppContext.obs * 96 / 100.0;
                            obs = (long) d;
                        }
                        System.out.println("由手动控制阻力：" + obs);
                    }else {
                        // 按坡度区间选择系数计算阻力
                        float x7a;
                        // The coefficient is 0.325 below slope 3, 0.35 from 3 to 5 inclusive and
                        // 0.3 above 5, applied to speed·2 + 14 + 10·slope. For example, speed 20
                        // and slope 2 give 0.325·74 = 24.05. Negative slopes take the first
                        // branch.
                        if (AppContext.slope < 3) {
                            x7a = 0.325f * (AppContext.speed * 2 + 14 + 10.0f * AppContext.slope);
                        } else if (AppContext.slope >= 3 && AppContext.slope <= 5) {
                            x7a = 0.35f * (AppContext.speed * 2 + 14 + 10.0f * AppContext.slope);

                        } else {
                            x7a = 0.3f * (AppContext.speed * 2 + 14 + 10.0f * AppContext.slope);
                        }
                        // The clamp to 0..192 happens before the type-02 halving, so type 02 ends
                        // at no more than 96. The example 24.05 rounds to 24 for type 00; for 02
                        // it becomes 12.025 and rounds to 12.
                        if (x7a > 192) {
                            x7a = 192;
                        } else if (x7a < 0) {
                            x7a = 0;
                        }
                        if (qxType.equals("02")) {
                            x7a = (float) (x7a * 0.5);
                        }
                        obs = Math.round(x7a);
                        System.out.println("由pc或者3D线路控制阻力");
                    }
                    // Without a separate power meter, type 00 estimates power from speed alone via
                    // BlueToothFragment.fitnessPower. When isConnectPower is set, displayData's
                    // PICA branch supplies power instead.
                    if (qxType.equals("00") && !isConnectPower) {
                        AppContext.power = BlueToothFragment.fitnessPower(AppContext.speed);
                    }

                    // The x7 table is re-read from assets on every tick before the lookup, and
                    // only when no power meter is connected.
                    if (qxType.equals("02") && !isConnectPower) {
                        readExcel("x7powerrecode.xls", "02");
                        // Speed is rounded up to the next column of the x7 table: 2 km/h steps
                        // from 10 to 40, then 45 and 50. The key "obs,sp" must match the row and
                        // column headers exactly; a key missing from the table (a typed obsPrecise
                        // above 96) leaves the power as it was.
                        // Speeds from 1 to 10 all map to 10.
                        int sp = AppContext.speed;
                        // Examples: speed 23 → 24, speed 41 → 45, speed 60 → 50. Speed 0 stays 0,
                        // and a negative speed matches no branch and is kept as is; either forms a
                        // key only if the table has such a column.
                        if (sp == 0) {
                            sp = 0;
                        } else if (sp <= 10 && sp > 0) {
                            sp = 10;
                        } else if (sp > 10 && sp <= 12) {
                            sp = 12;
                        } else if (sp > 12 && sp <= 14) {
                            sp = 14;
                        } else if (sp > 14 && sp <= 16) {
                            sp = 16;
                        } else if (sp > 16 && sp <= 18) {
                            sp = 18;
                        } else if (sp > 18 && sp <= 20) {
                            sp = 20;
                        } else if (sp > 20 && sp <= 22) {
                            sp = 22;
                        } else if (sp > 22 && sp <= 24) {
                            sp = 24;
                        } else if (sp > 24 && sp <= 26) {
                            sp = 26;
                        } else if (sp > 26 && sp <= 28) {
                            sp = 28;
                        } else if (sp > 28 && sp <= 30) {
                            sp = 30;
                        } else if (sp > 30 && sp <= 32) {
                            sp = 32;
                        } else if (sp > 32 && sp <= 34) {
                            sp = 34;
                        } else if (sp > 34 && sp <= 36) {
                            sp = 36;
                        } else if (sp > 36 && sp <= 38) {
                            sp = 38;
                        } else if (sp > 38 && sp <= 40) {
                            sp = 40;
                        } else if (sp > 40 && sp <= 45) {
                            sp = 45;
                        } else if (sp > 45) {
                            sp = 50;
                        }

                        // Example: obs 24 and speed 23 look up "24,24". The cell text is parsed as
                        // a double, so a non-numeric cell throws NumberFormatException, which
                        // nothing here catches.
                        if (map.get(obs + "," + sp) != null)
                            AppContext.power = Double.parseDouble(map.get(obs + "," + sp));// 转化
                        System.out.println("x7转化后的功率" + AppContext.power);
                    }
                } else if (qxType.equals("01")) {
                    // Unlike type 02, the x3 table is read whether or not a power meter is
                    // connected, and it uses the position-based keys of readExcel's "01" branch.
                    readExcel("x3powerrecode.xls", "01");
                    if (!AppContext.isConnectPC && !AppContext.isConnectLine) {
                        if (AppContext.obsPrecise > 0) {
                            obs = AppContext.obsPrecise;
                        } else {
                            // Integer arithmetic: obs 50 gives 1800 / 100 = 18, and obs 55 gives
                            // 1980 / 100 = 19, dropping the fraction.
                            obs = AppContext.obs * 36 / 100;
                        }
                        System.out.println("由手动控制阻力：" + obs);
                    } else {
                        // Resistance grows with the square of speed plus twice the slope. Example:
                        // speed 20 and slope 2 give 0.02·400 − 4 + 4 = 8, which is rounded to 8
                        // after the clamp to 0..36.
                        double q = 0.02 * Math.pow(AppContext.speed, 2)
                                - 0.2 * AppContext.speed + AppContext.slope * 2;
                        if (q > 36) {
                            q = 36;
                        } else if (q < 0) {
                            q = 0;
                        }
                        obs = Math.round(q);
                        System.out.println("由pc或者3D线路控制阻力");
                    }
                    if (!isConnectPower) {
                        // Zero resistance at zero speed is handled without a lookup. Otherwise the
                        // x3 key is "speed,obs" in the table loaded from x3powerrecode.xls; a key
                        // missing from it (a typed obsPrecise above 36) leaves the power as it was.
                        if (obs == 0 && AppContext.speed == 0) {
                            AppContext.power = 0;
                        } else if (map.get(AppContext.speed + "," + obs) != null) {
                            System.out.println("key值：" + obs + ","
                                    + AppContext.speed);
                            AppContext.power = Double.parseDouble(map
                                    .get(AppContext.speed + "," + obs));// 转化
                        }
                        System.out.println("第二次的速度" + AppContext.speed);
                        System.out.println("功率" + AppContext.power);
                    }
                }

                // The (byte) cast keeps the low 8 bits, so a resistance up to 192 still fits as an
                // unsigned value; 192 is stored as 0xC0. Bytes 6..9 already hold the ID, because
                // this loop is first posted only after the handshake fills them.
                trainerCommand[2] = (byte) obs;
                System.out.println("阻力值：" + obs);
                for (int i = 0; i < trainerCommand.length; ++i) {
                    System.out.println("byteArr的值" + i + ":" + (trainerCommand[i] % 16));
                }
                // 发送数据
                write(trainerCommand);
                // write() sends nothing once ZQAddress is null, but the loop keeps re-posting for
                // as long as the connection flag stays set and it is not removed.
                mHandler.postDelayed(trainerLoop, 2000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        // The static handler and both maps are created before anything that posts to or reads
        // them. The service bind and receiver registration at the end start the GATT flow that
        // uses them.
        mHandler = new Handler();
        map = new HashMap<String, String>();
        addressTypeHashMap = new HashMap<String, String>();

        // The video is copied out of res/raw once and reused from app-private storage on later
        // starts.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);

        // 视频文件不存在时从raw资源复制
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ab_textspeed = (TextView) this.findViewById(R.id.ab_textspeed);
        // Each tile follows the same pattern. With no address held, the picker opens with a type
        // number (1 for this tile, 2 to 6 for the others, all with request code 0) and its result
        // arrives in onActivityResult. With an address held, a confirm dialog disconnects it.
        ab_textspeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (suduAddress == null) {
                    Intent intent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 0);
                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Removing the address from addressTypeHashMap stops
                                    // updateConnectionState from reconnecting and stops the
                                    // polling runnable from re-posting when the disconnect
                                    // broadcast follows. Both this handler and the receiver run on
                                    // the main thread, so that broadcast is handled only after
                                    // this handler returns.
                                    mBluetoothLeService.disconnect(suduAddress);
                                    addressTypeHashMap.remove(suduAddress);
                                    suduAddress = null;
                                    isConnectMS = false;
                                    ab_textid4.setText(getString(R.string.click));
                                    Drawable drawable = getResources()
                                            .getDrawable(
                                                    R.mipmap.image_qixingtai);
                                    drawable.setBounds(0, 0, drawable
                                                    .getMinimumWidth(),
                                            drawable.getMinimumHeight());
                                    ab_textspeed.setCompoundDrawables(null,
                                            drawable, null, null);
                                    setmBluetoothDeviceStatus();
                                }
                            });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        // MTT_C tile. Its disconnect clears isConnectMC but leaves AppContext.cadence at its last
        // value.
        ab_texttapin = (TextView) this.findViewById(R.id.ab_texttapin);
        ab_texttapin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tapinAddress == null) {
                    Intent intent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    intent.putExtra("type", 2);
                    startActivityForResult(intent, 0);
                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService
                                            .disconnect(tapinAddress);
                                    addressTypeHashMap.remove(tapinAddress);
                                    tapinAddress = null;
                                    isConnectMC = false;
                                    ab_textid3.setText(getString(R.string.click));
                                    Drawable drawable = getResources()
                                            .getDrawable(R.mipmap.image_tapin);
                                    drawable.setBounds(0, 0, drawable
                                            .getMinimumWidth(), drawable
                                            .getMinimumHeight());
                                    ab_texttapin.setCompoundDrawables(null,
                                            drawable, null, null);
                                    setmBluetoothDeviceStatus();
                                }
                            });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        ab_textqixingtai = (TextView) this.findViewById(R.id.ab_textqixingtai);
        ab_textqixingtai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trainer tile. Clearing qxType in its disconnect matters to
                // setmBluetoothDeviceStatus, which treats a null qxType as no trainer and may then
                // zero speed and power.
                if (ZQAddress == null) {
                    Intent intent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    intent.putExtra("type", 3);
                    startActivityForResult(intent, 0);
                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService.disconnect(ZQAddress);
                                    addressTypeHashMap.remove(ZQAddress);
                                    ZQAddress = null;
                                    ab_textid1.setText(getString(R.string.click));
                                    mHandler.removeCallbacks(trainerLoop);
                                    trainerCommand = new byte[]{0x05, (byte) 0xf0,
                                            0x00, 0x00, 0X00, 0X00, 0X00,
                                            0X00, 0X00, 0X00, 0X31};
                                    Drawable drawable = getResources()
                                            .getDrawable(R.mipmap.image_zhineng);
                                    drawable.setBounds(0, 0, drawable
                                                    .getMinimumWidth(),
                                            drawable.getMinimumHeight());
                                    ab_textqixingtai.setCompoundDrawables(null,
                                            drawable, null, null);
                                    qxType = null;
                                    setmBluetoothDeviceStatus();
                                }
                            });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        // Heart tile. Besides the local flag, its disconnect clears AppContext.isConnectHeart and
        // sets AppContext.heart to 0, so the shared values no longer show a connected rate.
        ab_textxinlv = (TextView) this.findViewById(R.id.ab_textxinlv);
        ab_textxinlv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (xinLvAddress == null) {
                    Intent intent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    intent.putExtra("type", 4);
                    startActivityForResult(intent, 0);
                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService
                                            .disconnect(xinLvAddress);
                                    addressTypeHashMap.remove(xinLvAddress);
                                    xinLvAddress = null;//断开心率带
                                    isConnectHeart = false;
                                    //心率 内容处理
                                    AppContext.isConnectHeart = false;
                                    AppContext.heart=0;

                                    ab_textid5.setText(getString(R.string.click));
                                    Drawable drawable = getResources()
                                            .getDrawable(R.mipmap.bt_xinlv);
                                    drawable.setBounds(0, 0, drawable
                                            .getMinimumWidth(), drawable
                                            .getMinimumHeight());
                                    ab_textxinlv.setCompoundDrawables(null,
                                            drawable, null, null);
                                    setmBluetoothDeviceStatus();
                                }
                            });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        // Power tile. Clearing isConnectPower lets trainerLoop go back to estimating or looking up
        // power itself.
        ab_textpower = (TextView) this.findViewById(R.id.ab_textgonglv);
        ab_textpower.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (powerAddress == null) {
                    Intent intent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    intent.putExtra("type", 5);
                    startActivityForResult(intent, 0);
                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService.disconnect(powerAddress);
                                    addressTypeHashMap.remove(powerAddress);
                                    powerAddress = null;
                                    isConnectPower = false;
                                    ab_textid2.setText(getString(R.string.click));
                                    Drawable drawable = getResources()
                                            .getDrawable(R.mipmap.image_power);
                                    drawable.setBounds(0, 0, drawable
                                            .getMinimumWidth(), drawable
                                            .getMinimumHeight());
                                    ab_textpower.setCompoundDrawables(null,
                                            drawable, null, null);
                                    setmBluetoothDeviceStatus();
                                }
                            });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        // 动感单车 tile. Its disconnect also zeroes AppContext.cadence; setmBluetoothDeviceStatus does
        // not look at isConnectDonggan.
        ab_textdonggan = (TextView) this.findViewById(R.id.ab_textothers);
        ab_textdonggan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dongganAddress == null) {
                    Intent intent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    intent.putExtra("type", 6);
                    startActivityForResult(intent, 0);
                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService
                                            .disconnect(dongganAddress);
                                    addressTypeHashMap.remove(dongganAddress);
                                    dongganAddress = null;
                                    isConnectDonggan = false;
                                    AppContext.isConnectDonggan = false;
                                    AppContext.cadence=0;

                                    ab_textid6
                                            .setText(getString(R.string.click));
                                    Drawable drawable = getResources()
                                            .getDrawable(R.mipmap.bt_others);
                                    drawable.setBounds(0, 0, drawable
                                            .getMinimumWidth(), drawable
                                            .getMinimumHeight());
                                    ab_textdonggan.setCompoundDrawables(null,
                                            drawable, null, null);
                                    setmBluetoothDeviceStatus();
                                }
                            });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        // The status labels are looked up after the listeners are attached. This order works
        // because the listeners touch them only on later clicks.
        ab_textid1 = (TextView) this.findViewById(R.id.ab_textid1);
        ab_textid2 = (TextView) this.findViewById(R.id.ab_textid2);
        ab_textid3 = (TextView) this.findViewById(R.id.ab_textid3);
        ab_textid4 = (TextView) this.findViewById(R.id.ab_textid4);
        ab_textid5 = (TextView) this.findViewById(R.id.ab_textid5);
        ab_textid6 = (TextView) this.findViewById(R.id.ab_textid6);

        Intent gattServiceIntent = new Intent(BlueToothActivity.this, BluetoothLeService.class);
        //参数3 : 决定了当使用用户绑定service的时候，是否自动创建Service（如果Service还未创建）
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // makeGattUpdateIntentFilter limits delivery to the four actions onReceive distinguishes.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Copies R.raw.login_video into app-private storage under VIDEO_NAME in 1 KB chunks. I/O
     * errors are only printed, and success is judged afterwards by whether the file exists, with a
     * RuntimeException if it does not. A file left partly written by an error still exists and is
     * returned.
     */
    @NonNull
    private File copyVideoFile() {
        FileOutputStream fos;
        try {
            fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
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

    /**
     * Stretches the view to fill its RelativeLayout parent and leaves playback to the prepared
     * callback, which loops the video.
     */
    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        //设置视频播放资源加载完成的回调监听
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            //加载完成后循环播放
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    /**
     * Fades the title in over 4 s and, through the single reverse repeat, back out over another 4
     * s; once those 8 s end, the listener hides it. The listener is attached just after start,
     * long before the animation can end, so it still fires.
     */
    private void playAnim() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName,
                "alpha", 0f, 1f);
        //透明度由0变成1
        anim.setDuration(4000);
        //重复一次，配合REVERSE模式淡入后再淡出
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Loads sheet 0 of an asset workbook into map, skipping row 0 and column 0. Type "01" keys
     * each cell by position as "(column−1),(row−1)". Any other type keys it by headers as
     * "<column-0 text of its row>,<row-0 text of its column>". Errors, including a missing asset,
     * are caught and printed, leaving map unchanged or partly filled.
     */
    public void readExcel(String path, String qytype) {
        try {
            InputStream is = getAssets().open(path);
            Workbook book = Workbook.getWorkbook(is);
            book.getNumberOfSheets();
            Sheet sheet = book.getSheet(0);

            int Rows = sheet.getRows() - 0;
            int Cols = sheet.getColumns() - 0;
            for (int i = 1; i < Cols; ++i) {
                for (int j = 1; j < Rows; ++j) {
                    // Example: the cell in column 21, row 9 gets key "20,8", which trainerLoop's
                    // x3 lookup reads as speed 20, resistance 8.
                    if (qytype.toString().equals("01")) {
                        System.out.println((i - 1) + "," + (j - 1)
                                + "-------------------"
                                + sheet.getCell(i, j).getContents() + "\t");
                        map.put((i - 1) + "," + (j - 1),
                                "" + sheet.getCell(i, j).getContents());
                    } else {
                        System.out.println("走的是x7的读取方法");
                        // Example: a cell whose row starts with 24 and whose column is headed 30
                        // gets key "24,30", matching trainerLoop's "obs,sp" lookup. Header texts
                        // must print exactly as trainerLoop prints those numbers.
                        map.put(sheet.getCell(0, j).getContents() + ","
                                        + sheet.getCell(i, 0).getContents(),
                                "" + sheet.getCell(i, j).getContents());
                    }
                }
            }
            book.close();
            is.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, so any pick that returns RESULT_OK is handled whatever the
        // request code. Other results, such as a cancel, do nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // On RESULT_OK the intent must carry extras.
                Bundle b = data.getExtras();
                mDeviceAddress = b.getString(EXTRAS_DEVICE_ADDRESS);
                String mDeviceName = b.getString(EXTRAS_DEVICE_NAME);
                // The name is stored before connecting, so displayData and updateConnectionState
                // can route this address as soon as its events arrive.
                addressTypeHashMap.put(mDeviceAddress, mDeviceName);
                // The name prefix decides which service and characteristic UUIDs are used during
                // discovery. They are kept per address below, so a later pick of another device
                // does not change what this device's discovery (or reconnect) matches.
                if (mDeviceName != null && mDeviceName.length() > 2
                        && mDeviceName.substring(0, 2).equals("ZQ")) {
                    // Only names longer than the prefix qualify: a device named exactly "ZQ" or
                    // "HRM" falls through to the default pair, while PICA must be exactly four
                    // characters long.
                    ZQAddress = mDeviceAddress;
                    ab_textid1.setText(mBluetoothLeService
                            .getString(R.string.isconnect)
                            + mDeviceName);
                    // 设置骑行台接收协议
                    device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                    device_characteristic = "0000fff4-0000-1000-8000-00805f9b34fb";
                } else if (mDeviceName != null && mDeviceName.length() > 3
                        && mDeviceName.substring(0, 3).equals("HRM")) {
                    ab_textid5.setText(mBluetoothLeService
                            .getString(R.string.isconnect)
                            + mDeviceName);
                    // 设置心率带接收协议
                    device_service = "0000180d-0000-1000-8000-00805f9b34fb";
                    device_characteristic = "00002a37-0000-1000-8000-00805f9b34fb";
                    xinLvAddress = mDeviceAddress;
                } else if (mDeviceName != null && mDeviceName.length() == 4
                        && mDeviceName.substring(0, 4).equals("PICA")) {
                    ab_textid2.setText(mBluetoothLeService
                            .getString(R.string.isconnect)
                            + mDeviceName);
                    device_service = "00001818-0000-1000-8000-00805f9b34fb";
                    device_characteristic = "00002a63-0000-1000-8000-00805f9b34fb";
                    powerAddress = mDeviceAddress;
                } else {
                    // Default pair, used for MTT_S, MTT_C, 动感单车 and any other name that no prefix
                    // test matched.
                    device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                    device_characteristic = "0000fff1-0000-1000-8000-00805f9b34fb";
                }
                addressUuidHashMap.put(mDeviceAddress, new String[]{device_service, device_characteristic});
                // These exact-name tests run separately from the prefix chain above. Each sets the
                // address field its tile checks, and the label shows the address rather than the
                // name.
                if (mDeviceName.equals("MTT_S")) {
                    ab_textid4.setText(mBluetoothLeService
                            .getString(R.string.isconnect)
                            + mDeviceAddress);
                    suduAddress = mDeviceAddress;
                } else if (mDeviceName.equals("MTT_C")) {
                    ab_textid3.setText(mBluetoothLeService
                            .getString(R.string.isconnect)
                            + mDeviceAddress);
                    tapinAddress = mDeviceAddress;
                } else if (mDeviceName.equals("动感单车")) {
                    ab_textid6.setText(mBluetoothLeService
                            .getString(R.string.isconnect)
                            + mDeviceAddress);
                    dongganAddress = mDeviceAddress;
                }
                // The outcome arrives later as broadcasts to mGattUpdateReceiver.
                mBluetoothLeService.connect(mDeviceAddress);
                break;
            default:
                break;
        }

    }

    //代码中注册广播接收者
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Routes GATT broadcasts by action. The handlers read the device from the "address"
            // extra, and data broadcasts carry the raw bytes in EXTRA_DATA.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // 连接成功
                status = "connected";
                System.out.println("BroadcastReceiver:device connected");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // 断开连接
                status = "disconnected";
                updateConnectionState(status,
                        intent.getStringExtra("address"));
                System.out.println("BroadcastReceiver:"
                        + intent.getStringExtra("address") + "断开连接");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // 发现服务
                displayGattServices(mBluetoothLeService.getSupportedGattServices(), intent.getStringExtra("address"));
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // 获得数据
                status = "connected";
                displayData(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"), intent
                        .getStringExtra("address"));
            }
        }
    };

    //设备断开时根据蓝牙设备名称不同做区分然后UI的处理，并尝试重连
    private void updateConnectionState(String status, String address) {
        // On disconnect, only the HRM and 动感单车 tiles get their unselected icons back; the other
        // kinds keep their look. A reconnect is then requested for any address still in
        // addressTypeHashMap, so devices that dropped out are retried, while ones the user
        // disconnected have already been removed and are not.
        if (status.equals("disconnected")) {
            System.out.println(address + "尝试重新连接");
            System.out.println("断开的设备类型是"
                    + addressTypeHashMap.get(address));
            if (addressTypeHashMap.get(address) != null) {
                if (addressTypeHashMap.get(address).equals("动感单车")) {
                    ab_textid6.setText(getString(R.string.isconnect) + address);
                    Drawable drawable = getResources().getDrawable(
                            R.mipmap.bt_others);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    ab_textdonggan.setCompoundDrawables(null, drawable, null,
                            null);
                    setmBluetoothDeviceStatus();
                } else if (addressTypeHashMap.get(address).length() > 3
                        && addressTypeHashMap.get(address).substring(0, 3)
                        .equals("HRM")) {
                    ab_textid5.setText(getString(R.string.isconnect) + address);
                    Drawable drawable = getResources().getDrawable(
                            R.mipmap.bt_xinlv);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    ab_textxinlv.setCompoundDrawables(null, drawable, null,
                            null);
                    setmBluetoothDeviceStatus();
                }
            }
            if (mBluetoothLeService != null
                    && addressTypeHashMap.containsKey(address))
                mBluetoothLeService.connect(address);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered once in onCreate and stays active while the screen is paused,
        // so data keeps arriving while another screen is in front. The exception is ignored in
        // case it was not registered.
        try {
            unregisterReceiver(mGattUpdateReceiver);
            mVideoView.stopPlayback();
        } catch (IllegalArgumentException e) {
        }
        // Nulling the static service stops the per-characteristic polling runnables, which are not
        // kept anywhere and cannot be removed; each checks for null on its next tick and does not
        // re-post.
        mBluetoothLeService = null;
        // trainerQuery is set only after the write characteristic has been found. removeCallbacks
        // tolerates null.
        mHandler.removeCallbacks(trainerQuery);
        mHandler.removeCallbacks(trainerLoop);
        // The shared flag is cleared because no receiver remains to report data for it.
        AppContext.isConnectBlueDevice = false;
        unbindService(mServiceConnection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not finish this activity. The task moves to the background, and the activity
        // stays alive with its receiver, bound service and trainer loop.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);// 返回键时将任务移到后台
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //蓝牙GATT广播的过滤器
    private static IntentFilter makeGattUpdateIntentFilter() {
        // These action strings must match the ones tested in onReceive.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //连接服务
    //管理Service的生命周期,在一个Activity中绑定到一个Service，在完成必要的设定之后，程序将会收到onServiceConnected()。在这时需要把由Service返回的IBinder对象传给定义在Service类中的一个方法，以便顺利地完成对目标Service的访问
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Gets the service from the local binder. If initialize() fails, the activity
            // finishes, and onDestroy then unbinds.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference also makes the polling runnables stop on their next tick.
            mBluetoothLeService = null;
        }
    };

    /**
     * Runs on each services-discovered broadcast, for the address in that broadcast. It returns
     * early when that address has no stored UUID pair in addressUuidHashMap.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices, final String address) {
        if (gattServices == null || !addressUuidHashMap.containsKey(address))
            return;
        for (BluetoothGattService gattService : gattServices) {
            // Only the stored service is searched; within it, a characteristic can take one of two
            // roles.
            if (gattService.getUuid().toString().equals(addressUuidHashMap.get(address)[0])) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    // The write role needs UUID fff1 and properties exactly equal to 10, so a
                    // characteristic with any extra property bit is not taken. Because the polling
                    // test is an else-if, a characteristic taken as the write target is never also
                    // polled, even when fff1 is this address's stored characteristic.
                    if (gattCharacteristic.getUuid().toString()
                            .equals("0000fff1-0000-1000-8000-00805f9b34fb")
                            && gattCharacteristic.getProperties() == 10) {// 骑行台写数据
                        System.out.println("骑行台写数据");
                        target_chara_write = gattCharacteristic;
                        // 获取信息信息
                        trainerQuery = new Runnable() {
                            public void run() {
                                write(new byte[]{0x05, (byte) 0xf1, 0x00,
                                        0x00, 0X00, 0X00, 0X00, 0X00, 0X00,
                                        0X00, 0X31});
                            }
                        };
                        // After 2 s, one query command is written; write() sends it only if
                        // ZQAddress is set.
                        mHandler.postDelayed(trainerQuery, 2000);
                    } else if (gattCharacteristic
                            .getUuid()
                            .toString()
                            .equals(addressUuidHashMap.get(address)[1])) {
                        // Notifications are enabled at once. After 2 s, a runnable starts that
                        // re-registers the listener and requests a read every 2 s, for as long as
                        // the service exists and the address is still in addressTypeHashMap.
                        display(gattCharacteristic);
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (mBluetoothLeService != null
                                        && addressTypeHashMap.containsKey(address)) {
                                    mBluetoothLeService
                                            .setOnDataAvailableListener(mOnDataAvailable);
                                    mBluetoothLeService
                                            .readCharacteristic(
                                                    gattCharacteristic,
                                                    address);
                                    mHandler.postDelayed(this, 2000);
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    /**
     * All three callbacks are empty, so installing this listener adds no handling of its own; this
     * activity handles values only in displayData, fed by ACTION_DATA_AVAILABLE broadcasts.
     */
    private static BluetoothLeService.OnDataAvailableListener mOnDataAvailable = new BluetoothLeService.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

        }
    };

    /**
     * Asks the service to enable notifications on the polled characteristic.
     */
    private void display(BluetoothGattCharacteristic characteristic) {
        // 开启通知
        int charaProp = characteristic.getProperties();
        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {// 读取数据
            mBluetoothLeService.setCharacteristicNotification(characteristic,
                    true);
        }
    }

    /**
     * ⑦发送数据，获取实时数据过程
     */
    public void write(byte[] bytes) {
        // 为 for PROPERTY_WRITE
        int charaProp = target_chara_write.getProperties();
        // target_chara_write must already be set by displayGattServices; otherwise the properties
        // call above throws.
        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            // Every write goes to the trainer's address, whichever runnable called it, and with no
            // trainer held nothing is sent. With WRITE_TYPE_NO_RESPONSE, no acknowledgement is
            // awaited.
            if (ZQAddress != null) {
                target_chara_write.setValue(bytes);
                target_chara_write
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBluetoothLeService.writeCharacteristic(target_chara_write,
                        ZQAddress);
            }
        }
    }

    /**
     * ⑧获取实时数据返回
     *
     * @param data 二进制数据
     */
    public void displayData(byte[] data, String address) {
        // Any data broadcast marks a Bluetooth device as connected; the flag is cleared only by
        // setmBluetoothDeviceStatus and onDestroy.
        AppContext.isConnectBlueDevice = true;
        if (data != null) {
            // The payload is handled as an uppercase hex string with two digits per byte, so the
            // substring offsets below count hex digits: digits 2..10 are bytes 1..4.
            String str = byte2HexStr(data);
            // Routing: a payload whose first byte is 0xBD is taken as trainer data whatever its
            // address. Other payloads go by the picked name of their address: an HRM prefix,
            // exactly PICA, MTT_S, MTT_C or 动感单车. A payload that matches none still goes through
            // the stall check at the end.
            System.out.println("获取" + address + "原始数据：" + str);
            //截取字节前两位的字符串用来判断不同的状况
            if (str.length() >= 2 && str.substring(0, 2).equals("BD")) {

                ab_textid1.setText(mBluetoothLeService.getString(R.string.connect)
                        + addressTypeHashMap.get(address));
                //智能骑行台设置连接后的背景样式
                Drawable drawable = getResources().getDrawable(
                        R.mipmap.bt_zhineng_sel);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ab_textqixingtai.setCompoundDrawables(null, drawable, null,
                        null);
                // Bytes 6..9 of trainerCommand are all zero only before the trainer ID is known. The
                // first "BD" reply fills them and starts trainerLoop. Later replies take the else
                // branch and are parsed as speed data. Disconnecting resets trainerCommand, so the next
                // connection repeats this handshake.
                if (trainerCommand[6] == 0x00 && trainerCommand[7] == 0x00
                        && trainerCommand[8] == 0x00 && trainerCommand[9] == 0x00) {
                    //获取智能骑行台的ID并返回
                    String newHex = getDeviceID(str);
                    // getDeviceID derives the ID from bytes 1..4, and each two-digit pair of its 8
                    // digits goes into one command byte. Byte 5 of the same reply (digits 10..12)
                    // then becomes qxType, which selects the formulas in trainerLoop and in the
                    // speed branch below.
                    trainerCommand[6] = (byte) Integer.parseInt(newHex.substring(0, 2),
                            16);
                    trainerCommand[7] = (byte) Integer.parseInt(newHex.substring(2, 4),
                            16);
                    trainerCommand[8] = (byte) Integer.parseInt(newHex.substring(4, 6),
                            16);
                    trainerCommand[9] = (byte) Integer.parseInt(newHex.substring(6, 8),
                            16);
                    //启动trainerLoop
                    qxType = str.substring(10, 12);
                    System.out.println("启动runnable3");
                    System.out.println("骑行台类型------" + qxType);
                    mHandler.postDelayed(trainerLoop, 2000);
                } else {
                    System.out.println("骑行台类型------" + qxType);
                    // For type 02, byte 9 (digits 18..20) minus 15 becomes twist_force, so these
                    // replies need at least 10 bytes.
                    if (qxType.equals("02")) {
                        twist_force = Integer.parseInt(str.substring(18, 20), 16) - 15;
                    }
                    // Bytes 1..4 form one unsigned 32-bit count, and time = count · 256 / 10^7;
                    // for example, a count of 1000 gives 0.0256.
                    long tempSpeed = Long.parseLong(str.substring(2, 10), 16);
                    System.out.println(TAG3 + "原始数据" + tempSpeed);
                    double time_last = time;
                    System.out.println(TAG3 + "TIME" + time_last);
                    //速度 = 车圈周长/圆周 * time  稳定的
                    time = 1 / (10 * Math.pow(10, 6) / 256) * tempSpeed;
                    double time_new = time;
                    // 计算角速度
                    double rotate_speed_last = 1 / time_last;
                    double rotate_speed_new = 1 / time_new;
                    double angular_speed_last = angular_speed;
                    // A reciprocal equal to the previous one sets rotate_speed to 0, so two
                    // identical counts in a row read as no rotation.
                    if (rotate_speed_new - rotate_speed_last == 0) {
                        rotate_speed = 0;
                    } else {
                        rotate_speed = rotate_speed_new;
                    }
                    angular_speed = rotate_speed * 2.0 * 3.14;
                    double angular_speed_new = angular_speed;
                    acc_speed = (angular_speed_new - angular_speed_last)
                            / time_new;
                    // Trainer speed is used only while no MTT_S sensor has reported (isConnectMS)
                    // and only when time > 0. For types other than 02, time 0.0256 gives 157 /
                    // 0.0256 · 3600 / 10^6 ≈ 22.08 → 22; type 02 uses 2198 instead of 157. A
                    // result of 0 or 1 becomes 0.
                    if (time > 0 && !isConnectMS) {
                        if (qxType.equals("02")) {
                            AppContext.speed = (int) Math.round(2198 / time * 3600
                                    / 1000 / 1000);
                        } else {
                            System.out.println("ddddddddddddddddAppContext.speedAppContext.speedAppContext.speedAppContext.speed");
                            AppContext.speed = (int) Math.round(157 / time * 3600
                                    / 1000 / 1000);
                        }
                        System.out.println(TAG2 + "骑行速度" + AppContext.speed);

                        if (AppContext.speed <= 1) {
                            AppContext.speed = 0;
                        }

                    }
                    //修改阻力成功
                    if (AppContext.isChangingObs
                            && str.substring(str.length() - 1, str.length())
                            .equals("1")) {
                        // A reply whose last hex digit is 1 while AppContext.isChangingObs is set
                        // confirms a resistance change: the flag is cleared, any waiting
                        // DragActivity or SampleActivity handler gets message 0, and a toast is
                        // shown. While the flag is clear, that digit is ignored.
                        AppContext.isChangingObs = false;
                        if (DragActivity.saveDoneHandler != null) DragActivity.saveDoneHandler.sendEmptyMessage(0);
                        if (SampleActivity.saveDoneHandler != null) SampleActivity.saveDoneHandler.sendEmptyMessage(0);
                        Toast.makeText(BlueToothActivity.this, "阻力修改成功",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (addressTypeHashMap.get(address) != null
                    && addressTypeHashMap.get(address).length() > 3
                    && addressTypeHashMap.get(address).substring(0, 3)
                    .equals("HRM")) {
                ab_textid5.setText(mBluetoothLeService.getString(R.string.connect) + address);
                isConnectHeart = true;
                AppContext.isConnectHeart=true;
                Drawable drawable = getResources().getDrawable(
                        R.mipmap.bt_xinlv_sel);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ab_textxinlv.setCompoundDrawables(null, drawable, null, null);
                // Heart Rate Measurement: byte 0 holds the flags; bit 0 clear means the rate is
                // the uint8 in byte 1, set means the uint16 (little-endian) in bytes 1..2. Any
                // energy or RR-interval fields after it are not read.
                int rate = (data[0] & 0x01) == 0 ? data[1] & 0xFF : (data[2] & 0xFF) << 8 | data[1] & 0xFF;
                System.out.println("rate:" + rate);
                //心率 内容处理
                AppContext.heart=rate;
            } else if (addressTypeHashMap.get(address) != null
                    && addressTypeHashMap.get(address).length() == 4
                    && addressTypeHashMap.get(address).substring(0, 4)
                    .equals("PICA")) {
                ab_textid2.setText(mBluetoothLeService.getString(R.string.connect) + address);
                isConnectPower = true;
                Drawable drawable = getResources().getDrawable(
                        R.mipmap.bt_gonglv_sel);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ab_textpower
                        .setCompoundDrawables(null, drawable, null, null);
                // The whole payload is parsed as one number, and its two low bytes are swapped.
                // For the payload "3412", 0x3412 gives powerl 0x34 and powerh 0x1200, so power is
                // 0x1234 = 4660. The << 24 >> 16 shift sign-extends, so a second byte of 0x80 or
                // more gives a negative power.
                int power = Integer.parseInt(str, 16);
                int powerl = power >> 8;
                int powerh = power << 24 >> 16;
                power = powerh + powerl;
                System.out.println("power:" + power);
                //功率 内容处理
                AppContext.power=power;

            } else if ("MTT_S".equals(addressTypeHashMap.get(address))) {
                int raw = Integer.parseInt(str, 16);

                ab_textid4.setText(mBluetoothLeService.getString(R.string.connect) + address);
                isConnectMS = true;
                Drawable drawable = getResources().getDrawable(
                        R.mipmap.bt_qixingtai_sel);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ab_textspeed.setCompoundDrawables(null, drawable, null, null);
                // The payload is parsed as one hex number, so it must fit in an int; it is then
                // scaled by 0.02066 and rounded, e.g. raw 1000 → 20.66 → 21.
                float sudu = raw * 0.02066f;
                AppContext.speed = Math.round(sudu);//速度
                // While no trainer type is known, each speed reading resets power to 0, including
                // a value a PICA meter had set.
                if (qxType == null) {
                    AppContext.power = 0;
                }
            } else if ("MTT_C".equals(addressTypeHashMap.get(address))) {
                int raw = Integer.parseInt(str, 16);
                ab_textid3.setText(mBluetoothLeService.getString(R.string.connect) + address);
                isConnectMC = true;
                Drawable drawable = getResources().getDrawable(
                        R.mipmap.bt_tapin_sel);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ab_texttapin.setCompoundDrawables(null, drawable, null, null);
                // raw · 0.166, rounded: raw 540 → 89.64 → 90.
                float tapin = raw * 0.166f;
                //踏频
                AppContext.cadence=Math.round(tapin);
            } else if ("动感单车".equals(addressTypeHashMap.get(address))) {
                int raw = Integer.parseInt(str, 16);
                ab_textid6.setText(mBluetoothLeService.getString(R.string.connect) + address);
                isConnectDonggan = true;
                AppContext.isConnectDonggan=true;
                Drawable drawable = getResources().getDrawable(
                        R.mipmap.bt_others_sel);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                ab_textdonggan.setCompoundDrawables(null, drawable, null,
                        null);
                float tapin = raw * 0.166f;
                AppContext.cadence=Math.round(tapin);
                // Speed is derived from cadence, e.g. 90 · 0.4 = 36, without checking isConnectMS.
                AppContext.speed=(int) Math.round(AppContext.cadence * 0.4);
            }
            // Speeds below 10 are checked for staleness. The first four low readings only count
            // up. After that, a value different from lastSpeed restarts the count and is kept,
            // while a repeat of lastSpeed is forced to 0 on every call until the value changes.
            // Example: after a restart at 5, four more 5s count up and the fifth is zeroed.
            // Payloads that leave speed untouched, such as heart rate, still count here.
            if (AppContext.speed < 10) {
                if (speedCount > 3) {
                    if (AppContext.speed != lastSpeed) {
                        speedCount = 0;
                        lastSpeed = AppContext.speed;
                    } else {
                        AppContext.speed = 0;
                    }
                } else {
                    speedCount++;
                }
            }
        }
    }

    //二进制格式化
    public String byte2HexStr(byte[] b) {
        // Two uppercase hex digits per byte, zero-padded: {0x0A, (byte) 0xFF} → "0AFF"; an empty
        // array gives "".
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 0xFF);//将字节转换为16进制字符串 10进制 --》16进制
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * 获取设备ID
     */
    private String getDeviceID(String checkCode) {
        // i is taken from bytes 1..2 of the reply and j from bytes 3..4.
        long i = Long.parseLong(checkCode.substring(2, 6), 16);
        long j = Long.parseLong(checkCode.substring(6, 10), 16);
        // Shifts bind more loosely than + − * /, so this computes (((((((i+j)·2016 >> 2) / 5) <<
        // 2) · 20 >> 2) + 13) << 2) − 14. Example with i = j = 1: 4032 >> 2 = 1008, / 5 = 201, <<
        // 2 = 804, · 20 = 16080, >> 2 = 4020, + 13 = 4033, << 2 = 16132, − 14 = 16118 = 0x3ef6.
        // Long.toHexString gives lowercase digits, which Integer.parseInt accepts.
        String hex = Long.toHexString((((((i + j) * 2016 >> 2) / 5 << 2) * 20 >> 2) + 13 << 2) - 14);
        // Left-pads to 8 hex digits because displayData cuts the result into four 2-character
        // pairs for trainerCommand[6..9]. A value longer than 8 digits would not be truncated, and only
        // its first 8 digits would be used.
        return fill(hex, 8);
    }


    /**
     * Left-pads with '0' up to size; longer input is returned unchanged.
     */
    private String fill(String input, int size) {
        while (input.length() < size) {
            input = "0" + input;
        }
        return input;
    }

    /**
     * ⑨获得设备连接状态
     */
    private void setmBluetoothDeviceStatus() {
        System.out.println("--qxType--" + qxType + "--isConnectHeart--"
                + isConnectHeart + "--isConnectMC--" + isConnectMC
                + "--isConnectMS--" + isConnectMS + "--isConnectPower--"
                + isConnectPower);
        //获取设备连接状态（状态断开连接）
        if (qxType == null && !isConnectHeart && !isConnectMC && !isConnectMS
                && !isConnectPower) {
            // The shared flag is cleared only when no trainer type is set and the heart, MTT_C,
            // MTT_S and PICA flags are all clear. isConnectDonggan is not tested, so a connected
            // 动感单车 on its own does not keep the flag set.
            AppContext.isConnectBlueDevice = false;
        }
        //无骑行台且测速断开时 速度和功率归零
        if(qxType == null && !isConnectMS) {
            // Speed and power are zeroed when neither the trainer nor an MTT_S sensor is left to
            // supply speed. While a trainer type is still set, they are left to its updates.
            AppContext.speed = 0;
            AppContext.power = 0;
            System.out.println("AppContext.power=0;");
        }
    }

}

/*
 * Connects the BLE devices picked for cycling: a trainer whose name starts with ZQ, a heart-rate
 * strap, a PICA power meter, MTT_S and MTT_C sensors and a device named 动感单车. It turns their
 * readings into the shared values in AppContext. Tapping a tile opens DeviceListActivity, and
 * onActivityResult stores the chosen address, picks GATT UUIDs by name and connects through the
 * bound BluetoothLeService. That service's broadcasts drive discovery (displayGattServices starts
 * notifications, 500 ms polling and the trainer query) and data (displayData). The trainer's first
 * reply sets its ID and type and starts trainerLoop, which each second computes resistance,
 * estimates power and writes the command back.
 */
package com.evvito.fragment;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.DeviceListActivity;
import com.evvito.DragActivity;
import com.evvito.SampleActivity;
import com.evvito.R;
import com.evvito.bluetooth.BluetoothLeService;
import com.evvito.context.AppContext;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The handler, service, write characteristic, connection flags and UUID map are static, so they
 * outlive one fragment instance and any other instance shares them.
 */
public class BlueToothFragment extends Fragment {
	private final static String TAG = BlueToothFragment.class.getSimpleName();

	/**
	 * Keys of the result extras from DeviceListActivity; onActivityResult reads the address and
	 * the name.
	 */
	public static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static String EXTRAS_DEVICE_RSSI = "RSSI";

	static byte writeByteValue = (byte) 0x00;

	private static BluetoothGattCharacteristic target_chara = null;
	private static BluetoothGattCharacteristic target_chara_write = null;

	/**
	 * Holds the UUIDs chosen for the latest selection only; onActivityResult copies them into
	 * addressUuidHashMap, which is what displayGattServices actually matches.
	 */
	protected static String device_service = "DEVICE_SERVICE";

	protected static String device_characteristic = "DEVICE_CHARACTERISTIC";
	/**
	 * Main-thread handler created in onViewCreated; it runs the trainer query, trainerLoop and
	 * each device's 500 ms read loop, so it must exist before any of them is posted.
	 */
	private static Handler mHandler;

	/**
	 * Trainer type as two hex characters from the first "BD" packet; "00", "01" and "02" get
	 * resistance handling. Null means no active trainer, which setmBluetoothDeviceStatus and the
	 * MTT_S branch test.
	 */
	public static String qxType = null;

	/**
	 * Set true by displayData when that sensor sends data, false on a user disconnect; isConnectMS
	 * stops the trainer overwriting speed, and isConnectPower stops trainerLoop estimating power.
	 */
	public static boolean isConnectMC = false;
	public static boolean isConnectMS = false;
	public static boolean isConnectHeart = false;
	public static boolean isConnectPower = false;
	public static boolean isConnectDonggan = false;

	/**
	 * Address of the connected device of each kind, or null. Null makes its tile open the device
	 * list, non-null makes it offer a disconnect; ZQAddress is also the target of every write.
	 */
	private String suduAddress;
	private String tapinAddress;
	private String ZQAddress;
	private String xinLvAddress;
	private String powerAddress;
	private String dongganAddress;

	private String mDeviceName;
	private String mDeviceAddress;
	private String status = "disconnected";

	private Bundle b;

	private TextView ab_textspeed;
	private TextView ab_texttapin;
	private TextView ab_textqixingtai;
	private TextView ab_textxinlv;
	private TextView ab_textpower;
	private TextView ab_textdonggan;
	private TextView ab_textid1;
	private TextView ab_textid2;
	private TextView ab_textid3;
	private TextView ab_textid4;
	private TextView ab_textid5;
	private TextView ab_textid6;
	/**
	 * Kept in fields so mHandler.removeCallbacks can cancel them on disconnect and in onDestroy.
	 */
	private Runnable trainerQuery;
	private Runnable trainerLoop;
	/**
	 * State for the low-speed stop check at the end of displayData; both are instance fields, so
	 * they survive between packets.
	 */
	private int lastSpeed = 0;
	private int speedCount = 0;
	private AlertDialog.Builder dialogBuilder;

	/**
	 * Carried over from the previous trainer packet: time is the last wheel period in seconds and
	 * angular_speed is in rad/s. displayData needs the old values for acc_speed, and trainerLoop
	 * reads angular_speed, twist_force and acc_speed for type "02" power.
	 */
	public double time;
	public double rotate_speed;
	public double angular_speed;
	public double twist_force;

	public double acc_speed;
	private static BluetoothLeService mBluetoothLeService;
	/**
	 * Eleven-byte trainer command: trainerLoop puts the resistance in byte 2, and displayData puts
	 * the derived device ID in bytes 6..9. All four ID bytes at zero mean no ID has been derived
	 * yet.
	 */
	byte[] trainerCommand = { 0x05, (byte) 0xF0, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x31 };

	private String TAG2 = "x7 power test------";
	private String TAG3 = "x7功率测试 ------";

	private int tag = 0;

	/**
	 * Binding completes asynchronously; until onServiceConnected runs, mBluetoothLeService is
	 * null. If initialize fails, the host activity is finished.
	 */
	public final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				getActivity().finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Registered without a handler, so it runs on the main thread like the click handlers and
	 * runnables; the "address" extra tells which device an event belongs to.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				status = "connected";
				System.out.println("BroadcastReceiver:device connected");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				status = "disconnected";
				updateConnectionState(status,
						intent.getStringExtra("address"));
				System.out.println("BroadcastReceiver:"
						+ intent.getStringExtra("address") + "断开连接");
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Show all the supported services and characteristics on the
				// user interface.
				displayGattServices(mBluetoothLeService
						.getSupportedGattServices(),intent.getStringExtra("address"));
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				status = "connected";
				displayData(intent.getByteArrayExtra(
						"com.example.bluetooth.le.EXTRA_DATA"),intent.getStringExtra("address"));
			}
		}
	};
	/**
	 * Power table filled by readExcel, keyed "speed,resistance" with the power as text;
	 * trainerLoop uses it for type "01" when no power meter is connected.
	 */
	private HashMap<String, String> map;
	/**
	 * Address to device name as returned by the device list. An entry means the device is still
	 * wanted: updateConnectionState reconnects only these, and each read loop stops once its entry
	 * is gone.
	 */
	HashMap<String, String> addressTypeHashMap;
	// address -> {service, characteristic} chosen when that device was picked; kept, like the
	// UUIDs it replaces, for the screen opened again
	static HashMap<String, String[]> addressUuidHashMap = new HashMap<>();
	
	/**
	 * 从assets中的x3powerrecode.xls读取功率表，键为"列-1,行-1"
	 */
	public void readExcel() {
		// Needs map to be created first, which onViewCreated does. Column 0 and row 0 are never
		// stored: the cell at column 21, row 11 goes under "20,10", which trainerLoop reads as
		// speed 20 and resistance 10. Any exception is printed and swallowed, leaving whatever was
		// stored so far.
		try {
			// Create input stream
			InputStream stream = getActivity().getAssets().open(
					"x3powerrecode.xls");
			// Create a workbook using the input stream
			Workbook workbook = Workbook.getWorkbook(stream);
			// Get the number of sheets contained in the workbook
			int sheets = workbook.getNumberOfSheets();
			// Get the contents of first sheet
			Sheet sheet = workbook.getSheet(0);
			// Get number of rows
			int rowNum = sheet.getRows();
			// Get number of columns
			int colNum = sheet.getColumns();
			for (int i = 1; i < colNum; i++) {
				for (int j = 1; j < rowNum; j++) {
					if (i == 0 && j == 0) {
					} else {
						System.out.println((i - 1) + "," + (j - 1)
								+ "-------------------"
								+ sheet.getCell(i, j).getContents() + "\t");
						// Every cell is stored as a string; parsing happens at lookup time in
						// trainerLoop.
						map.put((i - 1) + "," + (j - 1), ""
								+ sheet.getCell(i, j).getContents());
					}
				}
			}
			System.out.println("------------0--------" + map.size());
			// Close the workbook
			workbook.close();
			stream.close();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Only inflates the layout; the views are found through the activity in onViewCreated,
		// after this view is attached.
		return inflater.inflate(R.layout.activity_bluetooth, container,
				false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The handler and both maps must exist before readExcel fills map and before any listener
		// or broadcast can use them.
		mHandler = new Handler();
		
		map = new HashMap<String, String>();
		addressTypeHashMap = new HashMap<>();
		readExcel();
		// 连接速度传感器
		ab_textspeed = (TextView) getActivity().findViewById(R.id.ab_textspeed);
		// Speed tile: with no device, opens the list with type 1 and request code 0.
		// onActivityResult ignores the request code and tells devices apart by name. With a
		// device, it asks before disconnecting.
		ab_textspeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (suduAddress == null) {
					// 进入设备列表activity
					Intent serverIntent = new Intent(getActivity(),
							DeviceListActivity.class);
					// 传递类型，1代表速度传感器
					serverIntent.putExtra("type", 1);
					startActivityForResult(serverIntent, 0);
				} else {
					dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setMessage(getActivity().getString(
							R.string.Disconnect));
					dialogBuilder.setPositiveButton(
							getActivity().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 停止并断开连接
									mBluetoothLeService.disconnect(suduAddress);
									// Removing the address in the same main-thread callback as
									// disconnect means the later disconnect broadcast finds no
									// entry. updateConnectionState then does not reconnect, and
									// this device's 500 ms read loop stops.
									addressTypeHashMap.remove(suduAddress);
									suduAddress = null;
									isConnectMS = false;
									ab_textid4.setText(getString(R.string.click));
									Drawable drawable = getResources()
											.getDrawable(R.mipmap.bt_qixingtai);
									// / 这一步必须要做,否则不会显示.
									drawable.setBounds(
											0,
											0,
											drawable.getMinimumWidth(),
											drawable.getMinimumHeight());

									ab_textspeed.setCompoundDrawables(null,
											drawable, null, null);
									// Recomputes the shared connected status and zeroes speed and
									// power when no source is left.
									setmBluetoothDeviceStatus();
								}
							});
					dialogBuilder.setNegativeButton(
							getActivity().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
								
							});
					dialogBuilder.show();

				}
			}
		});

		// 连接智能蹬频点击
		ab_texttapin = (TextView) getActivity().findViewById(R.id.ab_texttapin);
		// Cadence tile, same pattern as the speed tile with list type 2; a confirmed disconnect
		// clears isConnectMC.
		ab_texttapin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (tapinAddress == null) {
					// 进入设备列表activity 2是智能蹬频
					Intent serverIntent = new Intent(getActivity(),
							DeviceListActivity.class);
					serverIntent.putExtra("type", 2);
					startActivityForResult(serverIntent, 0);

				} else {
					dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setMessage(getActivity().getString(
							R.string.Disconnect));
					dialogBuilder.setPositiveButton(
							getActivity().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 停止并断开连接
									mBluetoothLeService
											.disconnect(tapinAddress);
									addressTypeHashMap.remove(tapinAddress);
									tapinAddress = null;
									isConnectMC = false;
									ab_textid3.setText(getString(R.string.click));
									Drawable drawable = getResources()
											.getDrawable(R.mipmap.bt_tapin);
									// / 这一步必须要做,否则不会显示.
									drawable.setBounds(
											0,
											0,
											drawable.getMinimumWidth(),
											drawable.getMinimumHeight());
									ab_texttapin.setCompoundDrawables(null,
											drawable, null, null);
									setmBluetoothDeviceStatus();
								}
							});
					dialogBuilder.setNegativeButton(
							getActivity().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
								
							});
					dialogBuilder.show();

				}
			}
		});

		// 连接智能气动系统
		ab_textqixingtai = (TextView) getActivity().findViewById(
				R.id.ab_textqixingtai);
		// Trainer tile, list type 3; its disconnect also stops trainerLoop and resets the command
		// and trainer type.
		ab_textqixingtai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (ZQAddress == null) {
					// 进入设备列表activity 3是智能气动设备
					Intent serverIntent = new Intent(getActivity(),
							DeviceListActivity.class);
					serverIntent.putExtra("type", 3);
					startActivityForResult(serverIntent, 0);

				} else {
					dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setMessage(getActivity().getString(
							R.string.Disconnect));
					dialogBuilder.setPositiveButton(
							getActivity().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 停止并断开连接
									mBluetoothLeService.disconnect(ZQAddress);
									addressTypeHashMap.remove(ZQAddress);
									ZQAddress = null;
									ab_textid1
											.setText(getString(R.string.click));
									// Zeroing bytes 6..9 below makes the next "BD" packet derive
									// the ID again and restart trainerLoop; byte 2, the
									// resistance, is zeroed too.
									mHandler.removeCallbacks(trainerLoop);
									// 清除设备ID和阻力
									byte b1 = (byte) 0x00;
									byte b2 = (byte) 0x00;
									byte b3 = (byte) 0x00;
									byte b4 = (byte) 0x00;
									byte[] ML = { 0x05, (byte) 0xF0, b1, b2,
											b3, b4, b1, b1, b1, b1, 0x31 };
									trainerCommand = ML;
									Drawable drawable = getResources()
											.getDrawable(R.mipmap.bt_zhineng);
									// / 这一步必须要做,否则不会显示.
									drawable.setBounds(
											0,
											0,
											drawable.getMinimumWidth(),
											drawable.getMinimumHeight());
									ab_textqixingtai.setCompoundDrawables(null,
											drawable, null, null);
									qxType = null;
									setmBluetoothDeviceStatus();
								}
							});
					dialogBuilder.setNegativeButton(
							getActivity().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
								
							});
					dialogBuilder.show();

				}

			}
		});
		// 连接智能心率
		ab_textxinlv = (TextView) getActivity().findViewById(R.id.ab_textxinlv);
		// Heart-rate tile, list type 4; a confirmed disconnect clears isConnectHeart.
		ab_textxinlv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (xinLvAddress == null) {
					// 进入设备列表activity 4是心率设备
					Intent serverIntent = new Intent(getActivity(),
							DeviceListActivity.class);
					serverIntent.putExtra("type", 4);
					startActivityForResult(serverIntent, 0);

				} else {
					dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setMessage(getActivity().getString(
							R.string.Disconnect));
					dialogBuilder.setPositiveButton(
							getActivity().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 停止并断开连接
									mBluetoothLeService
											.disconnect(xinLvAddress);
									addressTypeHashMap.remove(xinLvAddress);
									xinLvAddress = null;
									isConnectHeart = false;
									ab_textid5.setText(getString(R.string.click));
									Drawable drawable = getResources()
											.getDrawable(R.mipmap.bt_xinlv);
									// / 这一步必须要做,否则不会显示.
									drawable.setBounds(
											0,
											0,
											drawable.getMinimumWidth(),
											drawable.getMinimumHeight());
									ab_textxinlv.setCompoundDrawables(null,
											drawable, null, null);
									setmBluetoothDeviceStatus();
								}
							});
					dialogBuilder.setNegativeButton(
							getActivity().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
								
							});
					dialogBuilder.show();

				}
			}
		});

		// 连接功率传感器 0x1818
		ab_textpower = (TextView) getActivity().findViewById(R.id.ab_textgonglv);
		// Power tile, list type 5; clearing isConnectPower lets trainerLoop estimate power again.
		ab_textpower.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (powerAddress == null) {
					// 进入设备列表activity 5是功率传感器
					Intent serverIntent = new Intent(getActivity(),
							DeviceListActivity.class);
					serverIntent.putExtra("type", 5);
					startActivityForResult(serverIntent, 0);

				} else {
					dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setMessage(getActivity().getString(
							R.string.Disconnect));
					dialogBuilder.setPositiveButton(
							getActivity().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 停止并断开连接
									mBluetoothLeService.disconnect(powerAddress);
									addressTypeHashMap.remove(powerAddress);
									powerAddress = null;
									isConnectPower = false;
									ab_textid2.setText(getString(R.string.click));
									Drawable drawable = getResources()
											.getDrawable(R.mipmap.bt_gonglv);
									// / 这一步必须要做,否则不会显示.
									drawable.setBounds(
											0,
											0,
											drawable.getMinimumWidth(),
											drawable.getMinimumHeight());
									ab_textpower.setCompoundDrawables(null,
											drawable, null, null);
									setmBluetoothDeviceStatus();
								}
							});
					dialogBuilder.setNegativeButton(
							getActivity().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
								
							});
					dialogBuilder.show();

				}
			}
		});

		// 连接动感单车
		ab_textdonggan = (TextView) getActivity().findViewById(
				R.id.ab_textothers);
		// Tile for the device named 动感单车, list type 6; a confirmed disconnect clears
		// isConnectDonggan.
		ab_textdonggan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (dongganAddress == null) {
					// 进入设备列表activity 动感单车
					Intent serverIntent = new Intent(getActivity(),
							DeviceListActivity.class);
					serverIntent.putExtra("type", 6);
					startActivityForResult(serverIntent, 0);

				} else {
					dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setMessage(getActivity().getString(
							R.string.Disconnect));
					dialogBuilder.setPositiveButton(
							getActivity().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// 停止并断开连接
									mBluetoothLeService.disconnect(dongganAddress);
									addressTypeHashMap.remove(dongganAddress);
									dongganAddress = null;
									isConnectDonggan = false;
									ab_textid6.setText(getActivity()
											.getString(R.string.click));
									Drawable drawable = getResources()
											.getDrawable(R.mipmap.bt_others);
									// / 这一步必须要做,否则不会显示.
									drawable.setBounds(
											0,
											0,
											drawable.getMinimumWidth(),
											drawable.getMinimumHeight());
									ab_textdonggan.setCompoundDrawables(null,
											drawable, null, null);
									setmBluetoothDeviceStatus();
								}
							});
					dialogBuilder.setNegativeButton(
							getActivity().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
								
							});
					dialogBuilder.show();

				}
			}
		});

		// Found before any click or broadcast can reach the code that sets their text.
		ab_textid1 = (TextView) getActivity().findViewById(R.id.ab_textid1);
		ab_textid2 = (TextView) getActivity().findViewById(R.id.ab_textid2);
		ab_textid3 = (TextView) getActivity().findViewById(R.id.ab_textid3);
		ab_textid4 = (TextView) getActivity().findViewById(R.id.ab_textid4);
		ab_textid5 = (TextView) getActivity().findViewById(R.id.ab_textid5);
		ab_textid6 = (TextView) getActivity().findViewById(R.id.ab_textid6);
		Intent gattServiceIntent = new Intent(getActivity(),
				BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; code that uses mBluetoothLeService
		// assumes this binding has completed.
		getActivity().bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		// Unregistered in onDestroy; the filter lists the four actions handled in
		// mGattUpdateReceiver.
		getActivity().registerReceiver(mGattUpdateReceiver,
				makeGattUpdateIntentFilter());

		// 每隔1秒计算阻力值并发送给骑行台
		trainerLoop = new Runnable() {
			@Override
			public void run() {
				// First posted by displayData after the first trainer packet; it reposts itself at
				// the end, so it runs about once a second until the connected flag turns false, a
				// disconnect removes it or onDestroy does.
				System.out.println("从骑行台获取数据");
				System.out.println("从骑行台获取数据" + AppContext.qingxingtai_connected_flag);
				// 检查是否断开连接了
				if (!AppContext.qingxingtai_connected_flag) {
					// On a lost trainer it tears down as the tile's disconnect does and does not
					// repost itself.
					mBluetoothLeService.disconnect(ZQAddress);
					addressTypeHashMap.remove(ZQAddress);
					ZQAddress = null;
					ab_textid1.setText(getString(R.string.click));
					mHandler.removeCallbacks(trainerLoop);
					// 清除设备ID和阻力
					byte b1 = (byte) 0x00;
					byte b2 = (byte) 0x00;
					byte b3 = (byte) 0x00;
					byte b4 = (byte) 0x00;
					byte[] ML = { 0x05, (byte) 0xF0, b1, b2, b3, b4, b1,
							b1, b1, b1, 0x31 };
					trainerCommand = ML;
					Drawable drawable = getResources().getDrawable(
							R.mipmap.bt_zhineng);
					// / 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					ab_textqixingtai.setCompoundDrawables(null, drawable,
							null, null);
					qxType = null;
					setmBluetoothDeviceStatus();
				} else {
					// qxType must be non-null here; a type other than "00", "01" or "02" sends
					// resistance 0 and leaves power unchanged.
					long obs = 0;
					if (qxType.equals("00") || qxType.equals("02")) {
						// 通过PC或者3D线路获取阻力值
						if (AppContext.isConnectPC
								|| AppContext.isConnectLine) {
							// 阻力值由速度和坡度计算,范围是0-192
							float t = AppContext.speed * 2 + 14
									+ 10.0F * AppContext.slope;
							// Example: speed 20, slope 2 gives 20*2 + 14 + 20 = 74; the result is
							// clamped to 0..192.
							if (t > 192)
								t = 192;
							else if (t < 0)
								t = 0;
							obs = Math.round(t);
							System.out.println("由pc或者3D线路控制阻力");
						} else {
							// 自由模式、普通模式：如果可以获取到精准阻力值则获取精准的，获取不到则恢复百分比的阻力值
							if (AppContext.obsPrecise > 0) {
								obs = AppContext.obsPrecise;
							} else {
								// Integer arithmetic on a percentage: 50 gives 96, and 33 gives
								// 6336/100 = 63.
								obs = AppContext.obs * 192/100;
							}
							System.out.println("由手动控制阻力：" + obs);
						}
						// 健身模式计算功率值
						if (qxType.equals("00") && !isConnectPower) {
							// Only without a power meter; otherwise the meter's reading in
							// AppContext.power is kept.
							AppContext.power = fitnessPower(AppContext.speed);
						}
						// 酷比模式计算功率值
						if (qxType.equals("02") && !isConnectPower) {
							// Uses the values left by the latest trainer packet; a negative result
							// is clamped to 0.
							AppContext.power = angular_speed
									* 8
									* (twist_force
											/ 255
											* 5
											* 50
											* 80.08 / 1000 + 0.04319
											* acc_speed * 8);

							if (AppContext.power < 0) {
								AppContext.power = 0;
							}
							System.out
									.println(TAG3 + "power:"
											+ AppContext.power);
							System.out.println(TAG3 + ""
									+ angular_speed * 8);
							System.out.println(TAG3 + ""
									+ (twist_force / 255 * 5 * 50
											* 80.08 / 1000));
							System.out.println(TAG3 + ""
									+ 0.04319 * acc_speed * 8);
							System.out.println(TAG3 + "角速度"
									+ angular_speed);
							System.out.println(TAG3 + "角加速度2"
									+ acc_speed);
						}

					} else if (qxType.equals("01")) {
						if (AppContext.isConnectPC
								|| AppContext.isConnectLine) {
							// 阻力值由速度和坡度计算,范围是0-36
							double t = 0.02 * Math.pow(AppContext.speed, 2)
									- 0.2 * AppContext.speed
									+ 2.0F * AppContext.slope;
							// Example: speed 20, slope 1 gives 0.02*400 - 4 + 2 = 6; the result is
							// clamped to 0..36.
							if (t > 36)
								t = 36;
							else if (t < 0)
								t = 0;
							obs = Math.round(t);
							System.out.println("由pc或者3D线路控制阻力");
						} else {
							if (AppContext.obsPrecise > 0) {
								obs = AppContext.obsPrecise;
							} else {
								// Integer arithmetic: 50 gives 1800/100 = 18.
								obs = AppContext.obs * 36/100;
							}
							System.out.println("由手动控制阻力：" + obs);
						}
						// 如果没有连接功率传感器,通过功率表查出功率值
						if (!isConnectPower) {
							// A stopped, unloaded trainer gets power 0 without a table lookup.
							if (obs == 0 && AppContext.speed == 0) {
								AppContext.power = 0;
							} else if (map.get(AppContext.speed + "," + obs) != null) {
								System.out.println("key值：" + obs + ","
										+ AppContext.speed);
								// Key is "speed,obs", matching readExcel's "column-1,row-1" keys;
								// a pair not in the table (a typed obsPrecise above 36) leaves the
								// power as it was.
								AppContext.power = Double
										.parseDouble(map.get(AppContext.speed
												+ "," + obs));
							}
							System.out.println("第二次的速度"+AppContext.speed);
							System.out.println("功率"+AppContext.power);
						}
					}
					// The cast keeps the low eight bits, so resistance 192 goes out as 0xC0.
					trainerCommand[2] = (byte) obs;
					System.out.println("阻力值：" + obs);
					for(int i=0;i<trainerCommand.length;i++){
						System.out.println("byteArr的值"+(i)+":"+trainerCommand[i]%16);
					}
					
					// Sent with no response to ZQAddress through the characteristic that
					// displayGattServices found.
					write(trainerCommand);

					mHandler.postDelayed(trainerLoop, 1000);
				}
			}
		};

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code only; a cancelled list leaves everything unchanged.
		switch (resultCode) {
		case Activity.RESULT_OK:
			Bundle b = data.getExtras();
			mDeviceAddress = b.getString(EXTRAS_DEVICE_ADDRESS);
			String mDeviceName = b.getString(EXTRAS_DEVICE_NAME);
			// The entry marks the address as wanted, which enables reconnects and the read loop
			// for it.
			addressTypeHashMap.put(mDeviceAddress, mDeviceName);
			// The name prefix picks which GATT service and characteristic displayGattServices will
			// match; they are kept per address below, so a later selection of another device does
			// not change what this device's discovery (or reconnect) matches.
			if (mDeviceName != null && mDeviceName.length() > 2
					&& mDeviceName.substring(0, 2).equals("ZQ")) {
				// Prefix tests need a name longer than the prefix, so a name of just "ZQ" or "HRM"
				// falls to the last branch; the PICA branch matches only the exact name PICA.
				ZQAddress = mDeviceAddress;
				ab_textid1.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceName);
				device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
				device_characteristic = "0000fff4-0000-1000-8000-00805f9b34fb";
			} else if (mDeviceName != null && mDeviceName.length() > 3
					&& mDeviceName.substring(0, 3).equals("HRM")) {
				ab_textid5.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceName);
				// Standard Bluetooth Heart Rate service 0x180D and Heart Rate Measurement
				// characteristic 0x2A37.
				device_service = "0000180d-0000-1000-8000-00805f9b34fb";
				device_characteristic = "00002a37-0000-1000-8000-00805f9b34fb";
				xinLvAddress = mDeviceAddress;
			} else if (mDeviceName != null && mDeviceName.length() == 4
					&& mDeviceName.substring(0, 4).equals("PICA")) {
				ab_textid2.setText(mBluetoothLeService.getString(R.string.isconnect)+ mDeviceName);
				// Standard Cycling Power service 0x1818 and Cycling Power Measurement
				// characteristic 0x2A63.
				device_service = "00001818-0000-1000-8000-00805f9b34fb";
				device_characteristic = "00002a63-0000-1000-8000-00805f9b34fb";
				powerAddress = mDeviceAddress;
			} else {
				// Any other name, including MTT_S, MTT_C and 动感单车, uses these.
				device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
				device_characteristic = "0000fff1-0000-1000-8000-00805f9b34fb";
			}
			addressUuidHashMap.put(mDeviceAddress, new String[] { device_service, device_characteristic });

			// Exact names choose the address field for the remaining kinds; ZQ, HRM and PICA
			// addresses were set above. These tiles show the address, not the name.
			if (mDeviceName.equals("MTT_S")) {
				ab_textid4.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
				suduAddress = mDeviceAddress;
			} else if (mDeviceName.equals("MTT_C")) {
				ab_textid3.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
				tapinAddress = mDeviceAddress;
			} else if (mDeviceName.equals("动感单车")) {
				ab_textid6.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
				dongganAddress = mDeviceAddress;
			}

			// Results come back asynchronously as the broadcasts handled in mGattUpdateReceiver.
			mBluetoothLeService.connect(mDeviceAddress);
			break;
		default:
			break;
		}
	}

	/**
	 * Called for every disconnect broadcast. It reconnects only addresses still in
	 * addressTypeHashMap, and only while the service is bound; there is no retry limit here.
	 */
	private void updateConnectionState(String status, String address) {
		if (status.equals("disconnected")) {
			System.out.println(address + "尝试重新连接");
			System.out.println("断开的设备类型是"+addressTypeHashMap.get(address));
			if (mBluetoothLeService != null
					&& addressTypeHashMap.containsKey(address)) {
				mBluetoothLeService.connect(address);
			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Throws IllegalArgumentException if the receiver is not registered; that case is
			// ignored so teardown continues.
			getActivity().unregisterReceiver(mGattUpdateReceiver);
		} catch (IllegalArgumentException e) {
		}
		// Nulling the static service makes every 500 ms read loop stop at its next run, since each
		// one checks it.
		mBluetoothLeService = null;
		mHandler.removeCallbacks(trainerQuery);
		mHandler.removeCallbacks(trainerLoop);
		AppContext.isConnectBlueDevice = false;
		getActivity().unbindService(mServiceConnection);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * These action strings must match the ones BluetoothLeService broadcasts and the ones
	 * mGattUpdateReceiver compares.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	private void displayGattServices(List<BluetoothGattService> gattServices, final String address) {
		// Addresses never chosen in onActivityResult have no UUID pair and are ignored.
		if (gattServices == null || !addressUuidHashMap.containsKey(address))
			return;
		for (BluetoothGattService gattService : gattServices) {
			// 循环所有的服务
			String uuid = gattService.getUuid().toString();

			if (uuid.equals(addressUuidHashMap.get(address)[0])) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				// 循环所有的特征
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					// Properties of exactly 10 means PROPERTY_READ (0x02) plus PROPERTY_WRITE
					// (0x08). This test comes first, so an fff1 characteristic with those
					// properties never reaches the read-loop branch.
					if (gattCharacteristic.getUuid().toString()
							.equals("0000fff1-0000-1000-8000-00805f9b34fb")
							&& gattCharacteristic.getProperties() == 10) {
						System.out.println("骑行台写数据");
						// Shared by every device: write always uses the latest such characteristic
						// found.
						target_chara_write = gattCharacteristic;
						// 第一次写入，检索气动类型
						trainerQuery = new Runnable() {
							@Override
							public void run() {
								byte[] ML = { 0x05, (byte) 0xF1, 0x00, 0x00,
										0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
										0x31 };
								write(ML);
							}
						};
						// The query goes out 500 ms later; the trainer's "BD" reply is handled in
						// displayData.
						mHandler.postDelayed(trainerQuery, 500);

					} else if (gattCharacteristic.getUuid().toString()
							.equals(addressUuidHashMap.get(address)[1])) {
						// 尝试display读特征值
						display(gattCharacteristic);
						// 每500ms读取一次特征值，直到设备被移除
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mBluetoothLeService != null&&addressTypeHashMap.containsKey(address)) {
									mBluetoothLeService.setOnDataAvailableListener(mOnDataAvailable);
									mBluetoothLeService.readCharacteristic(gattCharacteristic,address);
									mHandler.postDelayed(this, 500);
								}
							}
						}, 500);

					}
				}
			}
		}
	}

	private void display(BluetoothGattCharacteristic characteristic) {
		final int charaProp = characteristic.getProperties();
		// Asks the service to enable notifications for the characteristic.
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			mBluetoothLeService.setCharacteristicNotification(characteristic,
					true);
		}
	}

	/**
	 * target_chara_write must already be set by displayGattServices, since it is dereferenced
	 * first. Nothing is sent while ZQAddress is null.
	 */
	public void write(byte[] flag) {
		int charaProp = 0;
		charaProp = target_chara_write.getProperties();
		// 如果是writable，则向characteristic写数据，此时需要把新flag赋值给characteristic
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
				&& ZQAddress != null) {
			target_chara_write.setValue(flag);
			target_chara_write
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mBluetoothLeService.writeCharacteristic(
					target_chara_write, ZQAddress);
		}
	}

	/**
	 * All three callbacks do nothing; readings handled in this class arrive through the
	 * ACTION_DATA_AVAILABLE broadcast instead.
	 */
	private static BluetoothLeService.OnDataAvailableListener mOnDataAvailable = new BluetoothLeService.OnDataAvailableListener() {
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

		}
	};

	// 解析BLE的数据到具体的值
	public void displayData(byte[] byteArrayExtra, String address) {

		// Marks a device as connected on every call, even when the payload is null.
		AppContext.isConnectBlueDevice = true;
		if (byteArrayExtra != null) {
			// Uppercase hex, two characters per byte; trainer packets are recognised by content
			// (first byte 0xBD), not by address.
			String hex = byte2HexStr(byteArrayExtra);
			System.out.println("获取"+address+"原始数据："+hex);

			if (hex.length() >= 2
					&& hex.substring(0, 2).equals("BD")) {
				ab_textid1.setText(mBluetoothLeService.getString(R.string.connect) + addressTypeHashMap.get(address));
				Drawable drawable = getResources().getDrawable(
						R.mipmap.bt_zhineng_sel);
				// / 这一步必须要做,否则不会显示.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				ab_textqixingtai.setCompoundDrawables(null, drawable, null,
						null);
				// 首次收到数据时根据校验码计算设备ID
				if (trainerCommand[6]==0 && trainerCommand[7]==0&& trainerCommand[8]==0&& trainerCommand[9]==0) {
					// Derived from hex characters 2..10; each pair of the eight-digit result
					// becomes one ID byte.
					String newHex = getDeviceID(hex);
					trainerCommand[6] = (byte) Integer.parseInt(newHex.substring(0, 2), 16);
					trainerCommand[7] = (byte) Integer.parseInt(newHex.substring(2, 4), 16);
					trainerCommand[8] = (byte) Integer.parseInt(newHex.substring(4, 6), 16);
					trainerCommand[9] = (byte) Integer.parseInt(newHex.substring(6, 8), 16);
					
					// Hex chars 10..12 are the trainer type ("00", "01" or "02"); trainerLoop
					// dereferences qxType, so it must be set before trainerLoop is posted.
					qxType = hex.substring(10, 12);// 保存骑行台类型
					System.out.println("启动runnable3");
					System.out.println("骑行台类型------"+qxType);
					mHandler.postDelayed(trainerLoop, 500);
				} else {
					System.out.println("骑行台类型------"+qxType);

					if (qxType.equals("02")) {
						// 如果是酷比模式获取张力值
						twist_force = Integer.parseInt(hex.substring(18, 20), 16)-15;
					}
					// Bytes 1..4 as an unsigned 32-bit count; the mask below keeps it unchanged,
					// since eight hex digits are never negative.
					long sudu = Long.parseLong(hex.substring(2, 10), 16);
					System.out.println(TAG3+"原始数据"+sudu);

					// The period in seconds is the count divided by 39062.5 (10^6/256*10), so a
					// count of 39063 is about 1.0 s. The old values are saved first because
					// acc_speed needs them.
					double time_last = time;
					System.out.println(TAG3+"TIME"+time_last);// 上次转动周期
					// // 当前轮圈转动一周的时间（单位S）
					time = (1.0 / ((1.0 * Math.pow(10, 6) / 256 * 10)))
							* (sudu & 0xffffffffl);
					double time_new = time;// 当前转动周期

					double rotate_speed_last = (1 / time_last);// 上次的速度，r/s为单位
					double rotate_speed_new = (1 / time_new);// 当前速度，r/s；
					double angular_speed_last = angular_speed;// 上次的角速度

					// Two equal periods in a row count as standstill. time starts at 0, so on the
					// first parsed packet rotate_speed_last is Infinity and this test fails.
					if (rotate_speed_new - rotate_speed_last == 0) {
						rotate_speed = 0;
					} else {
						rotate_speed = rotate_speed_new;
					}
					// Rad/s with 3.14 for pi; acc_speed divides the change by the current period.
					angular_speed = rotate_speed * 2 * 3.14;

					double angular_speed_new = angular_speed;
					acc_speed = (angular_speed_new - angular_speed_last) / time_new;
					// Example: a period of 0.5 s gives 2198/0.5*3.6/1000 = 15.8, which rounds to
					// 16 for type "02"; 0.05 s gives 157/0.05*3.6/1000 = 11.3, which rounds to 11
					// otherwise.
					if (time > 0 && !isConnectMS) {// 如果没有连接速度传感器，那么使用骑行台数据获取速度
						if (qxType.equals("02")) {
							AppContext.speed =  (int) Math.round(2198 / time * 3600 / 1000 / 1000);
						} else {
							System.out.println("ddddddddddddddddAppContext.speedAppContext.speedAppContext.speedAppContext.speed");
							AppContext.speed =  (int) Math.round(157/time*3600/1000/1000);
						}

						System.out.println(TAG2+"骑行速度" + AppContext.speed);
						if (AppContext.speed <= 1) {
							// 如果地速非常慢,表示没有骑行,此时如果数据抖动,阻力依旧会给
							AppContext.speed = 0; // 所以此时要判定为0从而使得阻力降低,否则会出现地速
													// 20,阻力 30的情况
						}
					}
					// 末位为1表示上次发出的修改阻力的指令已成功
					if (AppContext.isChangingObs
							&& hex.substring(hex.length() - 1,
									hex.length()).equals("1")) {
						// Clears the flag, tells whichever of the two activities has a handler,
						// and shows a toast.
						AppContext.isChangingObs = false;
						if (DragActivity.saveDoneHandler != null) DragActivity.saveDoneHandler.sendEmptyMessage(0);
						if (SampleActivity.saveDoneHandler != null) SampleActivity.saveDoneHandler.sendEmptyMessage(0);
						Toast.makeText(getActivity(), "阻力修改成功",
								Toast.LENGTH_SHORT).show();

					}
				}
			} else {
				// 除骑行台外的其他类型设备
				if (addressTypeHashMap.get(address)!=null&&addressTypeHashMap.get(address).length()>3&&addressTypeHashMap.get(address).substring(0, 3).equals(
						"HRM")) {
					// The device name chooses the parser for all non-trainer data.
					ab_textid5.setText(mBluetoothLeService.getString(R.string.connect) + address);
					isConnectHeart = true;
					Drawable drawable = getResources().getDrawable(
							R.mipmap.bt_xinlv_sel);
					// / 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					ab_textxinlv.setCompoundDrawables(null, drawable, null,
							null);

					// Heart Rate Measurement: byte 0 holds the flags; bit 0 clear means the rate
					// is the uint8 in byte 1, set means the uint16 (little-endian) in bytes 1..2.
					// Any energy or RR-interval fields after it are not read.
					int rate = (byteArrayExtra[0] & 0x01) == 0 ? byteArrayExtra[1] & 0xFF
							: (byteArrayExtra[2] & 0xFF) << 8 | byteArrayExtra[1] & 0xFF;
					System.out.println("rate:" + rate);
					AppContext.heart = rate;

				} else if (addressTypeHashMap.get(address)!=null&&addressTypeHashMap.get(address).length()==4&&addressTypeHashMap.get(address).substring(0, 4)
						.equals("PICA")) {
					ab_textid2.setText(mBluetoothLeService.getString(R.string.connect) + address);
					isConnectPower = true;
					Drawable drawable = getResources().getDrawable(
							R.mipmap.bt_gonglv_sel);
					// / 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					ab_textpower.setCompoundDrawables(null, drawable, null,
							null);
					// For a two-byte payload 34 12, power is 0x3412; power >> 8 is 0x34 and power
					// << 24 >> 16 is 0x1200, so the sum is 0x1234 = 4660.
					int power = Integer.parseInt(hex, 16);

					// 交换高低字节
					int powerl = power >> 8;
					int powerh = power << 24 >> 16;
					power = powerl + powerh;
					System.out.println("power:" + power);
					AppContext.power = power;

				} else if ("MTT_S".equals(addressTypeHashMap.get(address))) {
					// The whole payload is one number: raw 1000 gives 1000*0.02066 = 20.66, which
					// rounds to 21.
					int raw = Integer.parseInt(hex,16);
					ab_textid4.setText(mBluetoothLeService.getString(R.string.connect) + address);
					isConnectMS = true;
					Drawable drawable = getResources().getDrawable(
							R.mipmap.bt_qixingtai_sel);
					// / 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					ab_textspeed.setCompoundDrawables(null, drawable, null,
							null);
					float speed = raw * 0.02066f;

					AppContext.speed = Math.round(speed);
					// Without a trainer, no power source is assumed from this sensor, so power is
					// zeroed.
					if (qxType == null) {
						AppContext.power = 0;
					}

				} else if ("MTT_C".equals(addressTypeHashMap.get(address))) {
					// The whole payload is one number: raw 540 gives 540*0.166 = 89.64, which
					// rounds to 90.
					int raw = Integer.parseInt(hex,16);
					ab_textid3.setText(mBluetoothLeService.getString(R.string.connect) + address);
					isConnectMC = true;
					Drawable drawable = getResources().getDrawable(
							R.mipmap.bt_tapin_sel);
					// / 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					ab_texttapin.setCompoundDrawables(null, drawable, null,
							null);
					float cadence = raw * 0.166f;

					AppContext.cadence = Math.round(cadence);
				} else if ("动感单车".equals(addressTypeHashMap.get(address))) {
					int raw = Integer.parseInt(hex,16);
					ab_textid6.setText(mBluetoothLeService.getString(R.string.connect) + address);
					isConnectDonggan = true;
					Drawable drawable = getResources().getDrawable(
							R.mipmap.bt_others_sel);
					// / 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					ab_textdonggan
							.setCompoundDrawables(null, drawable, null, null);
					float cadence = raw * 0.166f;

					AppContext.cadence = Math.round(cadence);
					// Speed follows cadence: cadence 90 gives speed 36.
					AppContext.speed = (int) Math.round(AppContext.cadence * 0.4);
				}
			}
			// 低速时速度值多次不变则视为停止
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
	/**
	 * Called after every disconnect. It clears isConnectBlueDevice only when there is no trainer
	 * type and none of the heart, cadence, speed or power flags is set.
	 */
	private void setmBluetoothDeviceStatus() {
		
		System.out.println("--qxType--"+qxType+"--isConnectHeart--"+isConnectHeart+
				"--isConnectMC--"+isConnectMC+"--isConnectMS--"+isConnectMS+"--isConnectPower--"+isConnectPower);
		if(qxType==null&&!isConnectHeart&&!isConnectMC&&!isConnectMS&&!isConnectPower)
			AppContext.isConnectBlueDevice = false;
		
		// Without a trainer or speed sensor, nothing would refresh speed or power, so both are
		// zeroed.
		if (qxType == null && !isConnectMS) {
			AppContext.speed = 0;
			AppContext.power = 0;
			System.out.println("AppContext.power=0;");
		}

	}

	// 字节数组转换为字符串
	public String byte2HexStr(byte[] b) {
		// Example: {0x0A, 0xFF} gives "0AFF"; an empty array gives "".
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < b.length; n++) {
			String stmp = Integer.toHexString(b[n] & 0xFF);
			// 这里表示如果stmp里面的字符串长度为1则在它前面添加0
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return sb.toString().toUpperCase().trim();
	}

	private String getDeviceID(String checkCode) {
		// Shifts bind looser than + and -, so each step is (...)>>2, (.../5)<<2, (...*20)>>2,
		// (...+13)<<2 and then -14. With i = j = 0 this gives 52 - 14 = 38, so the ID is
		// "00000026"; i + j = 5 gives 40358, so the ID is "00009da6".
		long i = Long.parseLong(checkCode.substring(2, 6), 16);
		long j = Long.parseLong(checkCode.substring(6, 10), 16);
		String hex = Long.toHexString((((((i + j) * 2016L >> 2) / 5L << 2) * 20L >> 2) + 13L << 2) - 14L);
		// The largest possible result (i = j = 0xFFFF) is 1,056,948,518, so it has at most eight
		// hex digits. Padding always yields exactly eight; they are lowercase, which parseInt with
		// radix 16 accepts.
		return fill(hex, 8);
	}

	// 左侧补0至指定长度
	private String fill(String input, int size) {
		// Input already at or over the size is returned unchanged.
		while (input.length() < size) {
			input = "0" + input;
		}
		return input;
	}

	/** The estimated power of a ZQ "00" trainer in fitness mode at this speed (km/h). */
	public static double fitnessPower(int speed) {
		// Example: speed 20 gives (0.07*54 - 0.65)*20 + 0.04*400 = 62.6 + 16 = 78.6; speed 0 gives
		// 0.
		return (0.07 * (speed * 2 + 14) - 0.65) * speed + 0.04 * Math.pow(speed, 2);
	}
}

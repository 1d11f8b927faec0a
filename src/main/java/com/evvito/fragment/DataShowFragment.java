/*
 * Shows the speed, power, heart and cadence readings held in AppContext once a second, with
 * running maxima and averages, and links to a PC over a TCP socket. onViewCreated binds the views
 * and starts self-reposting runnables on handlerThis. The speed runnable messages handler, whose
 * updateUi also refreshes power, slope and the computer icon. The saoma button starts a scan whose
 * result comes back in onActivityResult, which either opens VoiceChatActivity or connects the
 * socket and starts a one-second timer that runs sendData on a new thread. sendData writes the
 * readings and stores the reply's slope in AppContext.slope; onDestroy stops all four timers and
 * closes the socket.
 */
package com.evvito.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.CaptureActivity;
import com.evvito.DragActivity;
import com.evvito.R;
import com.evvito.VoiceChatActivity;
import com.evvito.context.AppContext;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据展示界面
 */
public class DataShowFragment extends Fragment {

	private Chronometer yongshi;//用时

	//最大速度，平均速度，速度
	private TextView sudumax,suduavg,sudutxt;

	private TextView power,powermax,poweravg;
	private TextView xinlv,xinlvavg,xinlvmax,tapintxt;

	//平均踏频，最大踏频
	private TextView avgtapin,maxtapin;

	private TextView zuli,zulivalue;
	private Context context;
	private ImageView saoma,computer,lanya;
	/**
	 * Maxima and sums live as long as the fragment and are never reset here; each average divides
	 * its sum by its own sample counter.
	 */
	private int tapinmax=0;//最大踏频
	private int sumtapin=0;//总踏频	
	private int maxsudu=0;//最大速度
	/**
	 * Incremented once per updateUi call, so it is the divisor for both the speed and power
	 * averages and is at least 1 whenever they divide.
	 */
	private int count=0;//记录时间
	private int tapincount=0;//记录踏频
	private int sumsudu=0;//总速度
	private int maxpower=0;//最大功率
	private int sumpower=0;//总功率
	private int sumheart=0;//总心率
	private int maxheart=0;//最大心率
	private int heartcount=0;//记录心率
	/**
	 * Both are created in onViewCreated on the main thread: handler runs updateUi, and handlerThis
	 * drives the timers and shows the PC network toast for any message sent to it.
	 */
	private Handler handler,handlerThis;
	/**
	 * Shared by the connect threads, the sending threads, the computer click listener, closeSocket
	 * and onDestroy.
	 */
	private Socket socket;
	private String ip,port,str;
	/**
	 * scanCode holds the code of the last accepted scan, 0 for a direct connection and 1 for a
	 * match; map_id is set only for code 1.
	 */
	private int scanCode,map_id;

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only RESULT_OK is acted on and requestCode is not checked. An empty str extra means host
		// and port come as separate extras and the code extra picks the branch; a non-empty str is
		// parsed as host:port.
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case Activity.RESULT_OK:
                System.out.println("str值" + data.getExtras().getString("str"));
                if (data.getExtras().getString("str").equals("")) {
					if (data.getExtras().getInt("code") == 0) {// 扫描设置
						scanCode = data.getExtras().getInt("code");
						ip = data.getExtras().getString("ip");
						port = data.getExtras().getString("port");
						System.out.println("ip----------" + ip + "port---------" + port);
						System.out.println("开始socket连接");// 连接Socket
						// Creating the Socket blocks on the network, which Android forbids on the
						// main thread, so connecting runs on its own thread; success messages
						// handler so updateUi shows the selected computer icon at once.
						new Thread() {
							public void run() {
								try {
									socket = new Socket(ip, Integer.parseInt(port));
									socket.setSoTimeout(10000);// 得到socket之后，将超时时间设置10000

									if (socket.isConnected()) {
										AppContext.isConnectPC = true;
										handler.sendEmptyMessage(0);
									} else {
										handlerThis.sendEmptyMessage(0);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}.start();
						// The timer reposts itself every second and runs each sendData on a new
						// thread, so a blocking send never stalls the main thread. It starts
						// whether or not the connection succeeds; until socket is set, sendData
						// simply returns.
						runnable = new Runnable() {
							@Override
							public void run() {
								new Thread() {
									public void run() {
										sendData();
									}
								}.start();
								handlerThis.postDelayed(runnable, 1000);
							}
						};
						handlerThis.postDelayed(runnable, 1000); // 打开定时器，执行操作
					} else if (data.getExtras().getInt("code") == 1) {// 创建比赛设置
						// Opening a match needs a logged-in user with an ID; otherwise only a
						// toast is shown and none of the fields change.
						if (AppContext.getCurrentUser()!= null &&AppContext.getCurrentUser().getUserID()!= null) {
							System.out.println("User对象" + AppContext.getCurrentUser().getUserID());
						scanCode = data.getExtras().getInt("code");
						ip = data.getExtras().getString("ip");
						port = data.getExtras().getString("port");
						map_id = data.getExtras().getInt("map_id");
						System.out.println("ip----------" + ip + "port---------" + port);
						
						// The match screen receives the map id and address; no socket is opened
						// and no sending timer is started for this code.
						Intent intent = new Intent();
						intent.putExtra("map_id", map_id);
						intent.putExtra("ip", ip);
						intent.putExtra("port", port);
						intent.setClass(context, VoiceChatActivity.class);
						startActivity(intent);
						} else {
							Toast.makeText(context, getString(R.string.pleaselogin),Toast.LENGTH_SHORT).show();
						}
					}

				} else {
					// 连接Socket
					scanCode = 0;
					// The text before the first colon becomes ip and the next piece becomes port,
					// so host:9000 gives ip host and port 9000. Text without a colon changes only
					// scanCode.
					String strarry[] = data.getExtras().getString("str").split(":");

					if (strarry.length > 1) {
						System.out.println("strarry数组" + strarry);

						ip = strarry[0];
						port = strarry[1];
						System.out.println("ip----------" + ip + "port---------" + port);
						System.out.println("开始socket连接");

						// Same connect path as code 0, but this catch takes any Exception,
						// including the NumberFormatException from a non-numeric port.
						new Thread() {
							public void run() {
								try {
									socket = new Socket(ip, Integer.parseInt(port));
									socket.setSoTimeout(10000);// 得到socket之后，将超时时间设置10000

									if (socket.isConnected()) {
										AppContext.isConnectPC = true;
										handler.sendEmptyMessage(0);
									} else {
										handlerThis.sendEmptyMessage(0);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
						runnable = new Runnable() {
							@Override
							public void run() {
								new Thread() {
									public void run() {
										sendData();
									}
								}.start();

								handlerThis.postDelayed(runnable, 1000);
							}
						};
						handlerThis.postDelayed(runnable, 1000); // 打开定时器，执行操作
					}
				}
				break;
		}
	}
	// 更新UI
	private void updateUi(Message msg) {
		// Runs on the main thread through handler, once a second from runnablesudu and once more
		// after each successful connect; every call counts as one speed and power sample.
		sudutxt.setText(AppContext.speed + "");
		count++;
		Maxspeed(AppContext.speed);
		Avgspeed(AppContext.speed);

		// Rounding to an int first means the maximum and average for power work on whole numbers
		// only.
		int powers = (int) Math.round(AppContext.power);
		power.setText(powers + "");
		Maxpower(powers);
		Avgpower(powers);
		// Shows the slope last stored by sendData, so a reply slope of 0.05 appears as 5%.
		zulivalue.setText(getResources().getString(R.string.slope) + ":" + AppContext.slope + "%");
		// With scanCode 1 the socket belongs to a match session, so the computer icon stays unselected.
		if (scanCode == 1) {
			computer.setImageResource(R.mipmap.bt_computer);
		} else {
			if (socket != null && socket.isConnected()) {
				computer.setImageResource(R.mipmap.bt_computer_sel);
			} else {
				computer.setImageResource(R.mipmap.bt_computer);
			}
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views are found through the activity, so its hierarchy must contain these ids when this
		// runs.
		context = getActivity();
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 让这个Activity所在的窗口不灭屏

		zulivalue = (TextView) getActivity().findViewById(R.id.ad_zuli_value);

		// Any message here shows the PC network toast. The connect threads send one only when the
		// socket reports not connected; the timers only post runnables.
		handlerThis = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Toast.makeText(context, getString(R.string.pcnetwork), Toast.LENGTH_SHORT).show();
			};
		};

		yongshi = (Chronometer) getActivity().findViewById(R.id.ad_yongshi1);

		// Computed once from the chronometer's base, so the prefix stays fixed while it runs;
		// right after the chronometer is created this is 0, giving a prefix of 00:.
		int hour = (int) ((SystemClock.elapsedRealtime() - yongshi.getBase()) / 1000 / 60);
		yongshi.setFormat("0" + String.valueOf(hour) + ":%s");
		yongshi.start();
		sudumax = (TextView) getActivity().findViewById(R.id.ad_sudu1_max);
		sudutxt = (TextView) getActivity().findViewById(R.id.ad_sudu1);
		suduavg = (TextView) getActivity().findViewById(R.id.ad_sudu1_avg);
		power = (TextView) getActivity().findViewById(R.id.ad_power);
		powermax = (TextView) getActivity().findViewById(R.id.powermax);
		poweravg = (TextView) getActivity().findViewById(R.id.poweravg);
		// The runnable reposts before messaging so the one-second rhythm continues; handler is
		// assigned at the end of this method, before the first run a second later.
		runnablesudu = new Runnable() {
			public void run() {
				handlerThis.postDelayed(runnablesudu, 1000);
				handler.sendEmptyMessage(0);
			}
		};
		handlerThis.postDelayed(runnablesudu, 1000); // 打开定时器，执行操作

		xinlv = (TextView) getActivity().findViewById(R.id.ad_xinlv1);
		xinlvmax = (TextView) getActivity().findViewById(R.id.ad_xinlv1_max);
		xinlvavg = (TextView) getActivity().findViewById(R.id.ad_xinlv1_avg);
		// The heart and cadence timers set their own views on the main thread and increment their
		// counter before averaging, so the divisor is never 0.
		runnableheart = new Runnable() {
			public void run() {

				xinlv.setText(AppContext.heart + "");
				heartcount++;
				Maxheart(AppContext.heart);
				Avgheart(AppContext.heart);
				handlerThis.postDelayed(runnableheart, 1000);
			}
		};
		handlerThis.postDelayed(runnableheart, 1000); // 打开定时器，执行操作

		tapintxt = (TextView) getActivity().findViewById(R.id.ad_tapin1);
		maxtapin = (TextView) getActivity().findViewById(R.id.ad_taping1_max);
		avgtapin = (TextView) getActivity().findViewById(R.id.ad_tapin1_avg);
		runnabletapin = new Runnable() {
			public void run() {

				tapintxt.setText(AppContext.cadence + "");
				tapincount++;
				Maxtapin(AppContext.cadence);
				Avgtapin(AppContext.cadence);
				handlerThis.postDelayed(runnabletapin, 1000);
			}
		};
		handlerThis.postDelayed(runnabletapin, 1000); // 打开定时器，执行操作

		zuli = (TextView) getActivity().findViewById(R.id.ad_zuli);
		// The label is hidden but still has a listener that opens DragActivity.
		zuli.setVisibility(View.INVISIBLE);
		zuli.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, DragActivity.class);
				startActivity(intent);
			}
		});
		saoma = (ImageView) getActivity().findViewById(R.id.btn_saoma);
		saoma.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				boolean networkAvailable = false;

				// The scanner opens only when an active network reports itself available; request
				// code 0 brings its result back to onActivityResult.
				ConnectivityManager manager = (ConnectivityManager) getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (manager.getActiveNetworkInfo() != null) {
					networkAvailable = manager.getActiveNetworkInfo().isAvailable();

				}
				if (!networkAvailable) {
					Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_SHORT).show();
				} else {
					intent.setClass(context, CaptureActivity.class);
					startActivityForResult(intent, 0);
				}

			}
		});
		computer = (ImageView) getActivity().findViewById(R.id.iv_actionbar_com);
		lanya = (ImageView) getActivity().findViewById(R.id.iv_actionbar_lanya);
		computer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only the flag is checked, so it must stay in step with socket; after
					// closing, the icon is reset here instead of waiting for updateUi.
					if (AppContext.isConnectPC == true) {
						socket.close();
						AppContext.isConnectPC = false;
						computer.setImageResource(R.mipmap.bt_computer);
						Toast.makeText(context, getString(R.string.computerdisconnected), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, getString(R.string.pleasescan), Toast.LENGTH_SHORT).show();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateUi(msg);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_datashow, container, false);

	}

	// 最大功率
	public void Maxpower(int power) {
		// Readings above 1000 lift the maximum only to 1000, so 1200 against a maximum of 300
		// shows 1000; the label is refreshed even when the maximum does not change.
		if (power > maxpower) {
			if (power > 1000) {
				maxpower = 1000;
			} else {
				maxpower = power;
			}
		}
		powermax.setText("" + maxpower);
	}

	// 平均功率
	public void Avgpower(int power) {
		sumpower += power;// 算出总的功率值
		// Both operands are int, so the division truncates before widening: a sum of 250 over 3
		// samples shows 83.0.
		double avgpower = sumpower / count;
		poweravg.setText(avgpower + "");
	}

	// 最大心率
	public void Maxheart(int heart) {
		if (heart > maxheart) {
			maxheart = heart;
		}
		xinlvmax.setText(maxheart + "");
	}

	// 平均心率
	public void Avgheart(int heart) {
		sumheart += heart;// 算出总的心率值
		// Same truncating division; heartcount is incremented before this call.
		double avgheart = sumheart / heartcount;
		xinlvavg.setText(avgheart + "");
	}

	// 最大速度
	public void Maxspeed(int speed) {
		if (speed > maxsudu) {
			maxsudu = speed;
		}
		sudumax.setText(maxsudu + "");
	}

	// 平均速度
	public void Avgspeed(int speed) {
		sumsudu += speed;// 算出总的速度值
		// Same truncating division with count as divisor, e.g. a sum of 50 over 4 samples shows
		// 12.0.
		double avgspeed = sumsudu / count;
		suduavg.setText(avgspeed + "");
	}

	// 最大踏频
	public void Maxtapin(int tapin) {
		if (tapin > tapinmax) {
			tapinmax = tapin;
		}
		maxtapin.setText(tapinmax + "");
	}

	// 平均踏频
	public void Avgtapin(int tapin) {
		sumtapin += tapin;
		// Same truncating division; tapincount is incremented before this call.
		double avgt = sumtapin / tapincount;
		avgtapin.setText(avgt + "");
	}

	/**
	 * runnable stays null until a direct-connection scan is handled in onActivityResult; the other
	 * three are set in onViewCreated.
	 */
	Runnable runnable, runnablesudu, runnableheart, runnabletapin;

	@Override
	public void onDestroy() {
		// Removing the callbacks stops all four self-reposting timers; without it they would keep
		// updating views and sending after the fragment is gone.
		handlerThis.removeCallbacks(runnable);
		handlerThis.removeCallbacks(runnabletapin);
		handlerThis.removeCallbacks(runnablesudu);
		handlerThis.removeCallbacks(runnableheart);
		if (socket != null) {
			try {
				socket.close();
				AppContext.isConnectPC = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The icons are re-read from the AppContext flags each time the fragment resumes.
		if (AppContext.isConnectPC) {
			computer.setImageResource(R.mipmap.bt_computer_sel);
		} else {
			computer.setImageResource(R.mipmap.bt_computer);

		}
		if (AppContext.isConnectBlueDevice) {
			lanya.setImageResource(R.mipmap.bt_lanya_sel);
		} else {
			lanya.setImageResource(R.mipmap.bt_lanya);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Same icon refresh as onResume, run whenever the fragment is shown or hidden.
		if (AppContext.isConnectPC) {
			computer.setImageResource(R.mipmap.bt_computer_sel);
		} else {
			computer.setImageResource(R.mipmap.bt_computer);

		}
		if (AppContext.isConnectBlueDevice) {
			lanya.setImageResource(R.mipmap.bt_lanya_sel);
		} else {
			lanya.setImageResource(R.mipmap.bt_lanya);
		}
	}

	// 发送数据
	public void sendData() {
		try {// 发送数据
			// Each selected device type and connected device adds one code, which JSONArray prints
			// in decimal: type 00 with a heart device gives [32,13].
			JSONArray jsonArray = new JSONArray();
			if(BlueToothFragment.qxType!= null){// 按已选器械类型及已连接设备加入设备编号
				if(BlueToothFragment.qxType.equals("00")){
					jsonArray.put(0x20);
				}else if(BlueToothFragment.qxType.equals("01")){
					jsonArray.put(0x1f);
				}else if(BlueToothFragment.qxType.equals("02")){
					jsonArray.put(0x21);
				}
			}
			if (BlueToothFragment.isConnectHeart) {
				jsonArray.put(0xd);
			}
			if(BlueToothFragment.isConnectMS){
				jsonArray.put(0x15);
			}
			if(BlueToothFragment.isConnectMC){
				jsonArray.put(0x16);
			}
			if(BlueToothFragment.isConnectPower){
				jsonArray.put(0xe);
			}
			// Built by concatenation with unquoted keys and the device array's text appended, and
			// sent without a delimiter after it.
			String payload = "[{speed:" + AppContext.speed + ",cadence:" + AppContext.cadence + ",power:" + AppContext.power + ",heart:" +AppContext.heart +",devices:"+ jsonArray.toString() + "}]";
			System.out.println("s:" + payload);
			InputStream payloadStream = new ByteArrayInputStream(payload.getBytes("UTF-8"));
			// 获取Socket的输出流，用于向服务器传输数据
			if (socket == null || socket.getOutputStream() == null) {
				// Returning exits the whole method, so the receive step below runs only once a
				// socket exists.
				return;
			}
			OutputStream outputStream = socket.getOutputStream();
			// The payload is copied through a 4096-byte buffer until its byte stream is exhausted,
			// then flushed so it leaves at once.
			byte[] buffer = new byte[4096];
			int temp = 0;
			// 将输入流写入到输出流
			while ((temp = payloadStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, temp);
			}
			outputStream.flush();
			System.out.println("发送结束");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 接受数据
		try {
			// available() counts only bytes already buffered, so this read does not wait for the
			// server; with nothing pending the receive step is skipped until the next tick.
			if (!socket.isClosed()) {
				DataInputStream input = new DataInputStream(socket.getInputStream());
				byte[] buffer = new byte[input.available()];
				if (buffer.length != 0) {
					System.out.println("length=" + buffer.length);
					input.read(buffer);
					String reply = new String(buffer);
					try {
						JSONObject jsonObject = new JSONObject(reply);
						// slope arrives as a string holding a fraction and is stored as a rounded
						// percentage: 0.05 becomes 5 and -0.034 becomes -3.
						AppContext.slope = Math.round(Float.parseFloat(jsonObject.getString("slope")) * 100);
						System.out.println("AppContext.slope:" + Float.parseFloat(jsonObject.getString("slope")) * 100 + "," + AppContext.slope);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					System.out.println("内容=" + reply);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void receiveData() {

	}

	/**
	 * Closes the link to the PC. Without one here, a socket to the given address is opened and
	 * closed at once. The close is only logged; handler keeps refreshing the UI.
	 */
	public void closeSocket(final String closeIp, final String closePort) {

		// The no-argument Handler binds to the calling thread's Looper, so this method must be
		// called from a thread that has one, such as the main thread.
		final Handler closeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("cosket断开");
			}
		};

		new Thread() {
			public void run() {
				try {
					if (socket == null) {
						// The new socket is stored in the shared field, so updateUi, the click
						// listener and onDestroy later see this closed socket.
						socket = new Socket(closeIp, Integer.parseInt(closePort));
						socket.setSoTimeout(10000);// 得到socket之后，将超时时间设置10000
					}

					socket.close();
					if (socket.isClosed()) {
						System.out.println("socket关闭~~~" + closeIp + "端口号~~~" + closePort);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeHandler.sendEmptyMessage(0);
			}
		}.start();
	}
}

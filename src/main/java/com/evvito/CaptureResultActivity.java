/*
 * Shows live ride figures (speed, power, heart rate, cadence, mileage and slope) by reading shared
 * AppContext values once a second through self-reposting runnables on handlerThis, with handler
 * driving the speed and power refresh. A scan result from CaptureActivity starts the chronometer
 * and mileage count. It also opens a TCP socket to the address it receives and starts a one-second
 * loop that sends the current figures and reads a slope reply. The computer icon closes that
 * socket and stops the loop. A looping background video and a fade of the app name run from
 * onCreate.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.Entity.MyVideoView;
import com.evvito.context.AppContext;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureResultActivity extends Activity {
	private ImageView computer,lanya;
	private MyVideoView mVideoView;
	private TextView appName;
	/**
	 * Sample counts for the heart-rate and cadence averages; each runnable raises its count before
	 * averaging, so the divisor is at least 1.
	 */
	private int heart = 0, heartcount = 0, tapincount = 0;
	private int heartmax = 0, sumheart = 0;
	private Chronometer yongshi;
	private TextView sudumax, suduavg, sudutxt, xinlv, mileage,
			xinlvmax, xinlvavg, tapintxt, maxtapin, avgtapin, zuli, zulivalue;
	/**
	 * count is the one divisor shared by the speed and power averages; updateUi raises it once per
	 * tick before both are computed.
	 */
	private int maxpower = 0,count = 0, sumpower = 0,maxsudu =0,sumsudu=0;
	private int tapinmax = 0, sumtapin=0;
	/**
	 * Mileage added up on each chronometer tick; reset to 0 whenever a new scan result arrives.
	 */
	private double  licheng = 0;
	private TextView powermax, poweravg, power;
	private Context context;
	private Handler handlerThis;
	private Handler handler;
	/**
	 * runnable is the send loop built in onActivityResult; it is the one the computer icon
	 * removes, while runnablesudu, runnableheart and runnabletapin refresh the display.
	 */
	private Runnable runnable,runnablesudu;
	private Runnable runnableheart,runnabletapin;
	private ImageView saoma;// 扫描二维码
	private  Socket socket;
	private int  scanCode;
	private String ip,port;
	public static final String VIDEO_NAME = "login_video.mp4";

	/**
	 * Milliseconds since the chronometer base, updated on every tick and used in sendData as the
	 * ride time.
	 */
	private Long time = 0L;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the scan screen starts timing and connecting; any other result code
		// is ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// The base is set to now, so the difference computed next covers only the gap between
			// the two calls and divides down to 0, making the format "00:%s".
			yongshi.setBase(SystemClock.elapsedRealtime());
			int hour = (int) ((SystemClock.elapsedRealtime() - yongshi.getBase()) / 1000 / 60);
			yongshi.setFormat("0" + String.valueOf(hour) + ":%s");
			licheng = 0;
			yongshi.start();
			// Each tick publishes elapsed time and mileage to AppContext so sendData can include
			// them.
			yongshi.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
				@Override
				public void onChronometerTick(Chronometer chronometer) {
					time = SystemClock.elapsedRealtime()
							- yongshi.getBase();
					System.out.println("时间" + time + "");
					AppContext.min = time;
					DecimalFormat df = new DecimalFormat("######0.0");
					// Mileage grows by speed times 0.0002778 per tick; at speed 36 that adds about
					// 0.01, so 100 ticks reach about 1.0, shown with one decimal.
					licheng = licheng + AppContext.speed * 0.0002778;
					mileage.setText(df.format(licheng) + "");
					AppContext.mileage2d=licheng;
				}
			});
			System.out.println("str值" + data.getExtras().getString("str"));
			// A non-empty "str" extra is taken first as an "ip:port" text; when it is empty, the
			// "code" extra picks one of the other three branches.
			if(!data.getExtras().getString("str").equals("")){
				// 扫描结果为 "ip:port"
				scanCode=0;
				String str = data.getExtras().getString("str");
			 	String [] strarry=str.split(":");
			 	// Text without a ':' yields one element, and then no connection or send loop is
			 	// started.
			 	if(strarry.length>1){
			 		System.out.println("strarry数组"+strarry);
		        	ip=strarry[0];
		        	port=strarry[1];
		        	System.out.println("ip----------"+ip+"port---------"+port);
		        	System.out.println("开始socket连接");
			        // The socket is opened off the main thread; success sets the shared connected
			        // flag and posts to handler so updateUi refreshes the computer icon, while a
			        // socket that reports not connected makes handlerThis show the network toast.
			        new Thread(){
						@Override
						public void run() {
							try {
								socket = new Socket(ip,
										Integer.parseInt(port));
								AppContext.socket = socket;
								socket.setSoTimeout(10000);
								if(socket.isConnected()){
									AppContext.isConnectPC=true;
									handler.sendEmptyMessage(0);
								}else{
									handlerThis.sendEmptyMessage(0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
			        	// Each second a new thread runs sendData(0), keeping socket writes off the
			        	// main thread, and the runnable posts itself again; the send is skipped
			        	// while isConnectPC is false.
			        	runnable = new Runnable() {
							@Override
							public void run() {
								new Thread() {
									public void run() {
										if (AppContext.isConnectPC) {
											sendData(0);
										}
									}
								}.start();
								handlerThis.postDelayed(runnable, 1000);
							}
						};
						handlerThis.postDelayed(runnable, 1000);
			        }
			}else if (data.getExtras().getInt("code")==0){
				scanCode =data.getExtras().getInt("code");
				ip = data.getExtras().getString("ip");
				port=data.getExtras().getString("port");
				System.out.println("ip----------"+ip+"port---------"+port);
				System.out.println("开始socket连接");
				new Thread(){
					@Override
					public void run() {
						try {
							socket = new Socket(ip,
									Integer.parseInt(port));
							AppContext.socket = socket;
							socket.setSoTimeout(10000);
							if(socket.isConnected()){
								AppContext.isConnectPC=true;
								handler.sendEmptyMessage(0);
							}else{
								handlerThis.sendEmptyMessage(0);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					};
				}.start();
				runnable = new Runnable() {
					@Override
					public void run() {
						new Thread() {
							public void run() {
								if (AppContext.isConnectPC) {
									sendData(0);
								}
							}
						}.start();
						handlerThis.postDelayed(runnable, 1000);
					}
				};
				handlerThis.postDelayed(runnable, 1000);
			}else if(data.getExtras().getInt("code")==1){
				Toast.makeText(this,"暂不支持",Toast.LENGTH_SHORT).show();
			}else {
				scanCode =data.getExtras().getInt("code");
				ip = data.getExtras().getString("ip");
				port=data.getExtras().getString("port");
				System.out.println("ip----------"+ip+"port---------"+port);
				System.out.println("开始socket连接");
				new Thread(){
					@Override
					public void run() {
						
						try {
							socket = new Socket(ip,
									Integer.parseInt(port));
							AppContext.socket = socket;
							socket.setSoTimeout(10000);
							if(socket.isConnected()){
								AppContext.isConnectPC=true;
								handler.sendEmptyMessage(0);
							}else{
								handlerThis.sendEmptyMessage(0);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					};
				}.start();
				runnable = new Runnable() {
					
					@Override
					public void run() {
						 
						new Thread() {
							public void run() {
								if (AppContext.isConnectPC) {
									System.out.println("扫描2d已连接电脑");
									sendData(1);
								}
							}
						}.start();
						handlerThis.postDelayed(runnable, 1000);
					}
				};
				handlerThis.postDelayed(runnable, 1000);
			}	
			
			break;
		default:
			break;
		}

	}

	 /**
	  * Writes one snapshot of the AppContext figures to the socket, then reads whatever reply
	  * bytes are already waiting and takes a slope value from them; code 1 selects the quoted JSON
	  * object, any other code the bracketed form with bare keys.
	  */
	 public void sendData(int code){
	        try {
	            JSONArray jsonArray = new JSONArray();
	            // The devices array gets one code for each recognised qxType and one per connected
	            // sensor flag, in this fixed order.
	            if(AppContext.qxType!=null){
	                if(AppContext.qxType.equals("00")){
	                    jsonArray.put(0x20);
	                }else if(AppContext.qxType.equals("01")){
	                    jsonArray.put(0x1f);
	                }else if(AppContext.qxType.equals("02")){
	                    jsonArray.put(0x21);
	                }
	            }
	            if(AppContext.isConnectHeart){
	                jsonArray.put(0xd);
	            }
	            if(AppContext.isConnectMS){
	                jsonArray.put(0x15);
	            }
	            if(AppContext.isConnectMC){
	                jsonArray.put(0x16);
	            }
	            if(AppContext.isConnectPower){
	                jsonArray.put(0xe);
	            }
	            if(AppContext.isConnectDonggan){
	                jsonArray.put(0x16);
	            }

	            String payload = null ;
	            if(code==1){
	                 // Time goes out in whole seconds, e.g. 65432 ms becomes 65, and mileage with
	                 // two decimals, e.g. 3.456 becomes "3.46".
	                 payload = "{\"speed\":"+AppContext.speed+
	                        ",\"cadence\":"+AppContext.cadence+
	                        ",\"power\":"+AppContext.power+
	                        ",\"heart\":"+AppContext.heart+
	                        ",\"devices\":"+jsonArray.toString()+
	                        ",\"nickname\":\""+ AppContext.getCurrentUser().getNickname()+"\""+
	                        ",\"user_id\":"+ AppContext.getCurrentUser().getUserID()+
	                        ",\"time\":"+(int)(time/1000)+
	                        ",\"totalmileage\":"+new DecimalFormat("#.00").format(AppContext.mileage2d)+
	                        ",\"headimg\":\""+ AppContext.getCurrentUser().getHeadimg()+"\""+
	                        "}";
	                System.out.println("发送结果是s2:" + payload);
	            }else{
	            	System.out.println("电脑是否连接"+AppContext.isConnectPC);
	                 payload = "[" +
	                        "{" +
	                        "speed:" + AppContext.speed +
	                        ",cadence:" + AppContext.cadence +
	                        ",power:" + AppContext.power +
	                        ",heart:" + AppContext.heart +
	                        ",devices:"+jsonArray.toString()+
	                        "}"+
	                        "]";
	                System.out.println("发送结果是s1:" + payload);
	            }
	            InputStream payloadStream = new ByteArrayInputStream(payload.getBytes("UTF-8"));

                // With no socket yet, because the connect thread has not finished, the payload is
                // built but nothing is sent or read.
                if(socket==null||socket.getOutputStream()==null){
                    return;
                }
                OutputStream outputStream = socket.getOutputStream();
                // The payload is copied to the socket in chunks of up to 4 KB.
                byte[] buf = new byte[1024 * 4];
                int temp;
                while ((temp = payloadStream.read(buf)) != -1) {
                    // Only for code 1 does a write failure clear the connected flag and close the
                    // shared socket, which stops later sends; for other codes the exception
                    // reaches the outer catch.
                    if(code==1){
                        try {
                            outputStream.write(buf, 0, temp);
                        } catch (IOException e) {
                            AppContext.isConnectPC=false;
                            try {
                                AppContext.socket.close();
                            } catch (IOException ee) {
                                ee.printStackTrace();
                            }
                            e.printStackTrace();

                        }
                    }else{
                        outputStream.write(buf, 0, temp);
                    }

                }
                outputStream.flush();
                System.out.println("发送结束");
            	} catch (IOException e) {
                e.printStackTrace();
            }
            //接收
            try{
                // available() counts only bytes already received, so the read never waits for a
                // reply; with zero waiting the slope is left unchanged.
                if(!socket.isClosed()){//当socket未关闭时
                    DataInputStream input=new DataInputStream(socket.getInputStream());
                    byte event_buffer[]=new byte[input.available()];
                    if(event_buffer.length != 0) {
                        System.out.println("length="+event_buffer.length);
                        input.read(event_buffer);

                        String reply=new String(event_buffer);
                        try {
                            JSONObject jsonObject = new JSONObject(reply);
                            // The reply's "slope" string is scaled by 100 and rounded, e.g. "0.05"
                            // gives 5, which updateUi shows as a percentage.
                            AppContext.slope = Math.round(Float.parseFloat(jsonObject.getString("slope"))*100);
                            System.out.println("AppContext.slope:"+ Float.parseFloat(jsonObject.getString("slope"))*100+","+ AppContext.slope);
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }

                        System.out.println("内容="+reply);
                    }
                }
            }catch(IOException e){
                e.printStackTrace();
            }

        }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashow);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		context = this;
		saoma = (ImageView) findViewById(R.id.btn_saoma);
		zulivalue = (TextView) findViewById(R.id.ad_zuli_value);
		mileage = (TextView) findViewById(R.id.ad_licheng1);
		yongshi = (Chronometer) findViewById(R.id.ad_yongshi1);
		sudumax = (TextView) findViewById(R.id.ad_sudu1_max);
		sudutxt = (TextView) findViewById(R.id.ad_sudu1);
		suduavg = (TextView) findViewById(R.id.ad_sudu1_avg);
		power = (TextView)findViewById(R.id.ad_power);
		powermax = (TextView)findViewById(R.id.powermax);
		poweravg = (TextView)findViewById(R.id.poweravg);

		// handlerThis both schedules the one-second runnables and, when sent a message, shows the
		// computer-network toast.
		handlerThis = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Toast.makeText(context,getString(R.string.pcnetwork), Toast.LENGTH_SHORT).show();

			}
		};
		// Posts itself again first, then asks handler to run updateUi, giving one speed and power
		// refresh per second; the first run comes a second after onCreate, by which time handler
		// has been assigned below.
		runnablesudu = new Runnable() {

			@Override
			public void run() {
				handlerThis.postDelayed(runnablesudu, 1000);
				handler.sendEmptyMessage(0);
			}
		};
		handlerThis.postDelayed(runnablesudu, 1000);
		mVideoView = (MyVideoView)findViewById(R.id.videoView);
        appName = (TextView)findViewById(R.id.app_Name);
        // The video is copied out of raw resources only when the private file is missing, so later
        // launches reuse the copy.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();
		xinlv = (TextView) findViewById(R.id.ad_xinlv1);
		xinlvmax = (TextView) findViewById(R.id.ad_xinlv1_max);
		xinlvavg = (TextView) findViewById(R.id.ad_xinlv1_avg);
		// Shows the current heart rate and updates its maximum and average every second;
		// heartcount is raised before Avgheart so the average never divides by zero.
		runnableheart = new Runnable() {

			@Override
			public void run() {
				xinlv.setText(AppContext.heart+"");
				heartcount++;
				Maxheart(AppContext.heart);
				Avgheart(AppContext.heart);
				handlerThis.postDelayed(runnableheart, 1000);
			}
		};
		handlerThis.postDelayed(runnableheart, 1000);

		tapintxt = (TextView) findViewById(R.id.ad_tapin1);
		maxtapin = (TextView) findViewById(R.id.ad_taping1_max);
		avgtapin = (TextView) findViewById(R.id.ad_tapin1_avg);
		// Same one-second pattern for cadence, with tapincount raised before the average.
		runnabletapin = new Runnable() {

			@Override
			public void run() {
				tapintxt.setText(AppContext.cadence+"");
				tapincount++;
				Maxtapin(AppContext.cadence);
				Avgtapin(AppContext.cadence);
				
				handlerThis.postDelayed(runnabletapin, 1000);
			}
		};
		handlerThis.postDelayed(runnabletapin, 1000);

		zuli = (TextView) findViewById(R.id.ad_zuli);
		// The slope button starts hidden; its click opens DragActivity.
		zuli.setVisibility(View.INVISIBLE);
		zuli.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();

				intent.setClass(context, DragActivity.class);
				startActivity(intent);

			}
		});
		saoma.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // A new scan is refused while a computer is connected, so the current socket must
                // be closed first through the computer icon.
                if(AppContext.isConnectPC){
                    Toast.makeText(CaptureResultActivity.this,"请先断开电脑连接",Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent();
                    boolean networkAvailable = false;
                    ConnectivityManager connectivityManager = (ConnectivityManager)
                            CaptureResultActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // With no active network, getActiveNetworkInfo returns null and
                    // networkAvailable stays false, so the scan screen is not opened.
                    if (connectivityManager.getActiveNetworkInfo() != null) {
                        networkAvailable =  connectivityManager.getActiveNetworkInfo().isAvailable();
                    }
                    if(!networkAvailable){
                        Toast.makeText(CaptureResultActivity.this,getString(R.string.network),Toast.LENGTH_SHORT).show();
                    }else{
                        intent.setClass(context, CaptureActivity.class);
                        // Request code 0; the result comes back through onActivityResult.
                        startActivityForResult(intent, 0);
                    }
                }
			}
		});
		computer=(ImageView)findViewById(R.id.iv_actionbar_com);
		if(AppContext.isConnectPC){
			computer.setImageResource(R.mipmap.bt_computer_sel);
		}else {
			computer.setImageResource(R.mipmap.bt_computer);
		}
        lanya=(ImageView)findViewById(R.id.iv_actionbar_lanya);
		computer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Disconnecting closes the shared socket, stops the send loop, clears the flag
					// and stops the chronometer; the display runnables keep running.
					if(AppContext.isConnectPC){
						if(AppContext.socket != null){
							AppContext.socket.close();
							handlerThis.removeCallbacks(runnable);
							AppContext.isConnectPC=false;
							yongshi.stop();
							computer.setImageResource(R.mipmap.bt_computer);
							Toast.makeText(context,getString(R.string.computerdisconnected), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context,getString(R.string.pleasescan), Toast.LENGTH_SHORT).show();
					}
				 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// Assigned last in onCreate; the connect threads and runnablesudu reach it only after it
		// exists, since they start later or after a delay.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 更新UI
				updateUi(msg);
			}


		};

	}

	/**
	 * Keeps the highest power seen, capped at 1000: a reading of 1200 stores 1000, and no later
	 * reading can raise it further.
	 */
	public void Maxpower(int power) {// 最大功率

		if (power > maxpower) {
			if (power>1000){
				maxpower = 1000;
			}else{
				maxpower = power;
			}

		}
		powermax.setText(maxpower+""); 
	}

	public void Avgpower(int power) {// 平均功率
		sumpower += power;
		// Both operands are int, so the quotient is whole before widening: a sum of 7 over count 2
		// shows "3.0".
		double avgpower = sumpower / count;
		poweravg.setText(avgpower + "");
	}

	public void Maxheart(int heart) {// 最大心率
		if (heart > heartmax) {
			heartmax = heart;
		}
		xinlvmax.setText(heartmax+"");
	}

	public void Avgheart(int heart) {// 平均心率
		sumheart += heart;
		double avgheart = sumheart / heartcount;
		xinlvavg.setText(avgheart + "");
	}

	/**
	 * Keeps the highest speed seen; the average below uses the same count as power.
	 */
	public void Maxspeed(int speed) {// 最大速度
		if (speed > maxsudu) {
			maxsudu = speed;
		}
		sudumax.setText(maxsudu + "");
	}

	public void Avgspeed(int speed) {// 平均速度

		sumsudu += speed;
		double avgspeed = sumsudu / count;
		suduavg.setText(avgspeed + "");
	}

	public void Maxtapin(int tapin) {// 最大踏频

		if (tapin > tapinmax) {
			tapinmax = tapin;
		}
		maxtapin.setText(tapinmax + "");
	}

	public void Avgtapin(int tapin) {// 平均踏频
		sumtapin += tapin;
		double avgt = sumtapin / tapincount;
		avgtapin.setText(avgt + "");
	}

	/**
	 * Runs on handler once a second and when the socket connects; raising count before the
	 * averages keeps the divisor at least 1.
	 */
	private void updateUi(Message message) {
		sudutxt.setText(AppContext.speed + "");
		count++;
		Maxspeed(AppContext.speed);
		Avgspeed(AppContext.speed);
		// Power is rounded to a whole number before display, maximum and average, e.g. 149.6
		// becomes 150.
		int powers=(int)Math.round(AppContext.power);
		power.setText(powers+"");
		Maxpower(powers);
		Avgpower(powers);
        zulivalue.setText(getResources().getString(R.string.slope) + ":" + AppContext.slope + "%");
        // The icon follows isConnectPC, so a connect thread or a failed code-1 write shows up here
        // within a second.
        if (AppContext.isConnectPC){
			computer.setImageResource(R.mipmap.bt_computer_sel);
		} else {
			computer.setImageResource(R.mipmap.bt_computer);
		}
	}

    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME,Context.MODE_PRIVATE);
            InputStream is = getResources().openRawResource(R.raw.login_video);
            byte[] buffer = new byte[1024];
            int length;
            while((length = is.read(buffer)) != -1) {
                fos.write(buffer,0,length);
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
     * The video fills its parent and, once prepared, loops until onDestroy stops it.
     */
    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.start();
            }
        });
    }

    /**
     * Alpha rises from 0 to 1 over 4000 ms and plays back once in reverse, so the name fades in
     * and out over 8000 ms and is then hidden.
     */
    private void playAnim() {
        ObjectAnimator lightIn = ObjectAnimator.ofFloat(appName, "alpha", new float[]{0f, 1f});
        lightIn.setDuration(4000);
        lightIn.setRepeatCount(1);
        lightIn.setRepeatMode(ValueAnimator.REVERSE);
        lightIn.start();
        lightIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }
	/**
	 * Removes the three display runnables so they no longer repost themselves after the screen
	 * closes, then stops the video.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handlerThis.removeCallbacks(runnablesudu);
		handlerThis.removeCallbacks(runnableheart);
		handlerThis.removeCallbacks(runnabletapin);
        mVideoView.stopPlayback();
		System.out.println("CaptureResult被关闭了");
	}

	/**
	 * Icons are refreshed from the shared flags on each return, since the connection states can
	 * change while another screen is in front.
	 */
	@Override
	public void onResume() {

		super.onResume();
		if(AppContext.isConnectPC){
            System.out.println("AppContext.isConnectPC"+AppContext.isConnectPC);
			computer.setImageResource(R.mipmap.bt_computer_sel);
		}else{
			computer.setImageResource(R.mipmap.bt_computer);
		}
		if(AppContext.isConnectBlueDevice){
			lanya.setImageResource(R.mipmap.bt_lanya_sel);
		}else{
			lanya.setImageResource(R.mipmap.bt_lanya);
		}

	}

	enum InputType {
		NONE,
		LOGIN,
		SIGN_UP
	}

}

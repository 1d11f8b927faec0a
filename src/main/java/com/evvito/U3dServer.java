/*
 * Runs a TCP server on port 8721 that starts one thread per connected client and exchanges framed
 * JSON messages with it. Each frame is a 0xBD byte, a 4-byte big-endian length counting the 6-byte
 * header plus the JSON, a type byte, then the JSON. A client first gets one type-1 frame with the
 * user, match id and match type set through the setters plus the current device list. It then gets
 * a type-2 frame with speed, cadence, power, heart rate and devices about every 200 ms, read from
 * AppContext. Replies are scanned for a slope value stored in AppContext.slope, and the shared
 * stop flag ends every client's send loop.
 */
package com.evvito;

import com.evvito.context.AppContext;
import com.evvito.fragment.BlueToothFragment;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监听U3D请求的服务器
 * 
 */
public class U3dServer implements Runnable {

	private float speed = 0;
	private int cad = 0;
	private User user;
	private int matchId = 0;
	private long matchType = 0;
	private int userId = 0;
	private int[] devices;
	private int power;
	private int heart;
	private boolean stop=false;

	@Override
	public void run() {
		ServerSocket serversocket = null;
		// Retries forever: if binding the port or accepting fails, the socket is closed and after
		// a 5 second pause a new one is opened on the same port.
		while (true) {
			try {
				serversocket = new ServerSocket(8721);
				System.out.println("u3d服务已经启动,监听8721端口");

				while (true) {
					Socket socket = serversocket.accept();
					 // Marked true on every accepted connection; nothing in this class sets it
					 // back to false.
					 AppContext.isConnectLine = true;
					System.out.println("客户端接入");
					// Each client runs on its own thread, so accept can return at once for the
					// next one.
					new RequestReceiver(socket).start();
				}
			} catch (IOException ex) {
				System.err.println("服务器接入失败");
				if (serversocket != null) {
					try {
						serversocket.close();
					} catch (IOException ex1) {
					}
					serversocket = null;
				}
				
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex1) {
				}
			}
		}
	}

	/**
	 * Returns the live value from AppContext rather than the field set by setSpeed; getCad,
	 * getPower and getHeart work the same way and feed each type-2 frame.
	 */
	public float getSpeed() {
		return AppContext.speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public int getCad() {
		return AppContext.cadence;
	}

	public void setCad(int cad) {
		this.cad = cad;
	}

	class NetPacket {
		private short head;
		private int length;
		private short type;
		private byte[] data;

		public NetPacket() {
		}

		public byte[] popPacket() {
			ByteBuffer dataBuffer = ByteBuffer.allocateDirect(this.length);
			return null;
		}
	}

	/**
	 * Gson serializes this as the user object inside the type-1 JSON, with one key per field name.
	 */
	public class User{
		private long userId;
		private String nickname;
		private String headimg;
		private int sex;
		private int score;
		private float position;
		private int status;
		public float getPosition() {
			return position;
		}
		public void setPosition(float position) {
			this.position = position;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public long getUserId() {
			return userId;
		}
		public void setUserId(long userId) {
			this.userId = userId;
		}
		public String getNickname() {
			return nickname;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public String getHeadimg() {
			return headimg;
		}
		public void setHeadimg(String headimg) {
			this.headimg = headimg;
		}
		public int getSex() {
			return sex;
		}
		public void setSex(int sex) {
			this.sex = sex;
		}
		public int getScore() {
			return score;
		}
		public void setScore(int score) {
			this.score = score;
		}
	}
	/**
	 * Gson turns an instance into the type-1 JSON, with keys user, matchId, devices and matchType.
	 */
	class MessageData {
		private User user;
		private long matchId;
		private int[] devices;
		private long matchType;

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public long getMatchId() {
			return matchId;
		}

		public void setMatchId(long matchId) {
			this.matchId = matchId;
		}

		public int[] getDevices() {
			return devices;
		}

		public void setDevices(int[] devices) {
			this.devices = devices;
		}

		public long getMatchType() {
			return matchType;
		}

		public void setMatchType(long matchType) {
			this.matchType = matchType;
		}
	}

	public int getMatchId() {
		return matchId;
	}

	public void setMatchId(int matchId) {
		this.matchId = matchId;
	}

	public long getMatchType() {
		return matchType;
	}

	public void setMatchType(long matchType) {
		this.matchType = matchType;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int[] getDevices() {
		return devices;
	}

	public void setDevices(int[] devices) {
		this.devices = devices;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getPower() {
		return (int) AppContext.power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getHeart() {
		return AppContext.heart;
	}

	public void setHeart(int heart) {
		this.heart = heart;
	}

	class RequestReceiver extends Thread {
		private Socket socket;
		/**
		 * Size of the type-1 buffer: after the 6-byte header the JSON may take at most 1018 bytes,
		 * or ByteBuffer.put throws BufferOverflowException.
		 */
		private int messageLengthBytes = 1024;

		public RequestReceiver(Socket socket) {
			this.socket = socket;
		}

		private BufferedInputStream bis = null;

		/**
		 * Gson serializes this to keys speed, power, heart and cadence, then the JSON is reparsed
		 * so that devices can be added.
		 */
		private class SPD {
			public float speed;
			public int power;
			public int heart;
			public int cadence;
		}

		@Override
		public void run() {
			try {

				bis = new BufferedInputStream(socket.getInputStream());
				byte[] readBuffer = new byte[messageLengthBytes];

				MessageData data = new MessageData();
				data.user = U3dServer.this.getUser();
				data.matchId =  U3dServer.this.getMatchId();
				data.matchType =  U3dServer.this.getMatchType();
				 JSONArray jsonDevices = new JSONArray();
				// At most one code comes from qxType: 32 for "00", 31 for "01", 33 for "02", and
				// none for null or any other value. It is followed by 13, 21, 22 and 14 for each
				// connected heart, MS, MC and power device, in that order. With qxType "01" and
				// only heart connected, the list is [31, 13].
				if(BlueToothFragment.qxType!=null){
					   if (BlueToothFragment.qxType.equals("00")) {
						   jsonDevices.put(32);
					   }else if (BlueToothFragment.qxType.equals("01")) {
						   jsonDevices.put(31);
					   }else if (BlueToothFragment.qxType.equals("02")) {
						   jsonDevices.put(33);

					   }
				}
					if(BlueToothFragment.isConnectHeart){
						   jsonDevices.put(13);
					   }
					if(BlueToothFragment.isConnectMS){
						   jsonDevices.put(21);
					   }
					if(BlueToothFragment.isConnectMC){
						   jsonDevices.put(22);
					   }
					if(BlueToothFragment.isConnectPower){
						   jsonDevices.put(14);
					   }
			        // Writes into the outer devices field, which all client threads share;
			        // getDevices then reads it back into the message.
			        devices = new int[jsonDevices.length()];
			        for(int i=0;i<jsonDevices.length();i++){
			            try {
			            	devices[i] = jsonDevices.getInt(i);
			            } catch (JSONException e) {
			                e.printStackTrace();
			            }
			        }
				data.devices =   U3dServer.this.getDevices();
				System.out.println("devices:" + new Gson().toJson(data));
	byte[] infoBytes = new Gson().toJson(data).getBytes(); 
				ByteBuffer buf = ByteBuffer.allocate(messageLengthBytes);
				buf.put((byte) 0xBD);
				// The length counts the 6 header bytes plus the JSON, so a 40-byte JSON gives 46.
				buf.putInt(6 + infoBytes.length);
				buf.put(Byte.decode("0x01"));//消息类型
				buf.put(infoBytes);
				// Only the filled part up to position is sent, not the whole 1024-byte array.
				socket.getOutputStream().write(buf.array(), 0, buf.position());
			
				
				// Reused and cleared for every type-2 frame, so the JSON may take at most 2042
				// bytes.
				ByteBuffer buff = ByteBuffer.allocate(2048);
				SPD spd = new SPD();//新建对象用于装取速度和踏频

				// The flag is read once per pass, so setStop(true) ends the loop after the current
				// frame is sent and its replies are handled.
				while (!stop) {
			
				spd.speed = U3dServer.this.getSpeed();
				spd.cadence = U3dServer.this.getCad();
				spd.power = U3dServer.this.getPower();
				spd.heart = U3dServer.this.getHeart();
				 // Rebuilt on every pass, so devices connected or dropped since the last frame
				 // show up.
				 JSONArray jsonArray = new JSONArray();
				   if(BlueToothFragment.qxType!=null){
					   if (BlueToothFragment.qxType.equals("00")) {
						   jsonArray.put(32);
					   }else if (BlueToothFragment.qxType.equals("01")) {
						   jsonArray.put(31);
					   }else if (BlueToothFragment.qxType.equals("02")) {
						   jsonArray.put(33);

					   }
				   }
				if(BlueToothFragment.isConnectHeart){
					   jsonArray.put(13);
				   }
				if(BlueToothFragment.isConnectMS){
					   jsonArray.put(21);
				   }
				if(BlueToothFragment.isConnectMC){
					   jsonArray.put(22);
				   }
				if(BlueToothFragment.isConnectPower){
					   jsonArray.put(14);
				   }
				try {
				        JSONObject json = new JSONObject(new Gson().toJson(spd));
						json.put("devices", jsonArray);
						System.out.println("j:"+json.toString());
				        byte[] dataBytes = json.toString().getBytes();
				((Buffer) buff).clear();
				buff.put((byte) 0xBD);
				buff.putInt(6 + dataBytes.length);
				buff.put(Byte.decode("0x02"));//消息类型
				buff.put(dataBytes);
				socket.getOutputStream().write(buff.array(), 0, buff.position());
				// Waits about 200 ms between frames, which also gives the client's replies time to
				// arrive before available is checked.
				Thread.sleep(200);

				DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
				// Sized by the bytes already received. With fewer than 7, the smallest frame with
				// header and trailing byte, reading is skipped until the next pass.
				byte[] packet = new byte[dataInputStream.available()];
				System.out.println("length="+packet.length);
				while(packet.length>=7){
				System.out.println("length="+packet.length);

				// 报文头里的长度是报文头加JSON内容,其后还有末尾1字节;按它读满这一个报文,后面的字节属于下一个报文
				dataInputStream.readFully(packet, 0, 6);
				// Grows the array to the whole frame: header length plus the trailing byte. A
				// 10-byte JSON gives a length of 16 and a 17-byte array, and copyOf keeps the 6
				// header bytes already read.
				packet = Arrays.copyOf(packet, ByteBuffer.wrap(packet).getInt(1) + 1);
				dataInputStream.readFully(packet, 6, packet.length - 6);
				// 去掉6字节报文头和末尾1字节,剩下的是JSON内容
				byte[] body = new byte[packet.length-7];
				for (int i=6;i<packet.length-1;i++)
				{
					body[i-6]=packet[i];
				}
				
				String res = new String(body);
				  
				try {
					JSONObject jo = new JSONObject(res);
					String slope = jo.getString("slope");
					// Stores the slope times 100, rounded, so "1.25" becomes 125; replies that are
					// not JSON or lack slope fall into the empty catch.
					AppContext.slope = Math.round(Float.parseFloat(slope)*100);
					} catch (JSONException ex) {
					}
				// Checks again for another frame already buffered, so several replies can be
				// handled in one pass.
				packet = new byte[dataInputStream.available()];
				}
				} catch (JSONException e) {
				// A failure while building the outgoing JSON skips only this pass, and the loop
				// goes on.
				e.printStackTrace();
				} 
			}
			} catch (IOException ex) {
				// A read or write error, such as the client closing the connection, ends this
				// client's thread, and finally then closes the socket.
				ex.printStackTrace();
				System.err.println("读取报文出错");
			} catch (InterruptedException ex) {
				Logger.getLogger(U3dServer.class.getName()).log(Level.SEVERE, null, ex);
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ex) {
					}
					socket = null;
				}
			}

		}
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * Shared by every client thread. Once true, each send loop stops, and threads started
	 * afterwards send only the type-1 frame and then close.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
	}
}

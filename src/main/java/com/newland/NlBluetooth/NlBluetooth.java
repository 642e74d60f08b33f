/*
 * Connects to a dock over an RFCOMM command socket, or accepts one in startAccept, and starts a
 * ConnectedThread that reads that socket. Each public dock call becomes one framed request and
 * reply. The public methods only pick a code and pass arguments. exchange encodes them, hooks a
 * one-shot listener on the COMMAND ConnectedThread, writes the frame and waits for a whole reply,
 * and Reply maps the reply fields back onto the caller's outputs. mClientSocket and mRemote are
 * shared by connect, startAccept, disconnect and exchange, so a connection must succeed before any
 * command. exchange is synchronized, so requests on one instance never overlap.
 */
package com.newland.NlBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import com.newland.NlBluetooth.data.ConnectedThread;
import com.newland.NlBluetooth.listener.IReceListener;
import com.newland.NlBluetooth.service.MyBluetoothReceiver;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.Dump;
import com.newland.NlBluetooth.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 指令通道：连接底座的指令通道，并把每个底座指令变成一次请求/应答。
 * <p>
 * Frames, all numbers big-endian:
 * <pre>
 * request: HEAD | code (2 bytes) | length (4 bytes) | field ...
 * reply:   HEAD | code (2 bytes) | length (4 bytes) | result (4 bytes, signed) | field ...
 * field:   length (4 bytes) | bytes
 * </pre>
 * length counts the bytes that follow it. The request fields are the call's arguments in order:
 * numbers and booleans as decimal text ("115200", "true"), strings as UTF-8, byte arrays as they
 * are, a File as its content. The reply's code repeats the request's; result is the dock's result
 * code (0 success, negative failure) and the fields are the call's outputs in order: text for a
 * StringBuffer, bytes for a byte[] buffer. A read answers two fields, the count read as text and
 * the bytes. Commands go one at a time; a call that is not connected or gets no whole reply in
 * time gives -1 (false, null, and 0 for pGetBaudRate).
 */
public class NlBluetooth {

	/**
	 * Service UUID of the command channel; startAccept always listens on it, and connect uses it
	 * unless isBluetoothWifiNew(name) returns 0.
	 */
	private final UUID COMMAND_UUID = UUID.fromString("0000D5D7-0000-1000-8000-00805F9B34FB");
	/**
	 * Chosen by connect instead of COMMAND_UUID when BluetoothGlobal.isBluetoothWifiNew(name)
	 * returns 0.
	 */
	private final UUID COMMAND_UUID_WIFI = UUID.fromString("0000D5D6-0000-1000-8000-00805F9B34FB");

	/** 帧头 */
	public static final byte HEAD = (byte) 0xA5;
	/** HEAD, code and length */
	public static final int HEAD_LENGTH = 7;
	/** 等待应答的时间(ms)，有超时参数的指令再加上它自己的超时 */
	public static final int TIMEOUT = 5000;
	/**
	 * Used both to encode text fields and in Reply.text, so text goes out and comes back as UTF-8
	 * whatever the platform default is.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// 蓝牙模块
	public static final int BT_SET_LOCAL_NAME = 0x0101;
	/**
	 * Within a group the high byte stays the same and the low byte counts up. exchange writes a
	 * code as two big-endian bytes, so 0x0102 goes out as 01 02, and the reply must echo exactly
	 * those two bytes.
	 */
	public static final int BT_GET_ROM_STATE = 0x0102;
	public static final int BT_DOWNLOAD_PACT = 0x0103;
	public static final int BT_INSTALL_PACT = 0x0104;
	public static final int BT_SET_TRANS_PORT = 0x0105;
	public static final int BT_GET_TRANS_PORT = 0x0106;
	public static final int BT_GET_MAC_ADDR = 0x0107;
	public static final int BT_GET_BOUND_STATE = 0x0108;
	public static final int BT_SET_BOUND_STATE = 0x0109;
	public static final int BT_SET_PAIR_MODE = 0x010A;
	public static final int BT_OPEN_LOG = 0x010B;
	public static final int BT_CLOSE_LOG = 0x010C;
	public static final int BT_GET_LOG = 0x010D;
	public static final int BT_GET_LOG_STATE = 0x010E;
	// 系统
	public static final int SYS_GET_POS_INFO = 0x0201;
	public static final int OPEN_BOX = 0x0202;
	public static final int ME_SET_HEART_BEAT_CYCLE = 0x0203;
	public static final int ME_GET_HEART_BEAT_CYCLE = 0x0204;
	// 以太网与网络
	public static final int ETH_GET_CONNECTED = 0x0301;
	public static final int ETH_SET_ADDRESS = 0x0302;
	public static final int ETH_GET_MAC_ADDR = 0x0303;
	public static final int ETH_SET_MAC_ADDR = 0x0304;
	public static final int ETH_GET_NET_ADDR = 0x0305;
	public static final int NET_DHCP = 0x0306;
	public static final int GET_DNS_IP = 0x0307;
	public static final int ETH_DISCONNECT = 0x0308;
	public static final int NET_ADD_ROUTER_TABLE = 0x0309;
	public static final int NET_DNS_RESOLV = 0x030A;
	public static final int NET_SET_DNS = 0x030B;
	public static final int NET_GET_ADDR = 0x030C;
	public static final int NET_PING = 0x030D;
	// TCP
	public static final int TCP_OPEN = 0x0401;
	public static final int TCP_CLOSE = 0x0402;
	public static final int TCP_WAIT = 0x0403;
	public static final int TCP_BIND = 0x0404;
	public static final int TCP_CONNECT = 0x0405;
	public static final int TCP_WRITE = 0x0406;
	public static final int TCP_READ = 0x0407;
	public static final int TCP_RESET = 0x0408;
	// 串口
	public static final int PORT_OPEN = 0x0501;
	public static final int PORT_CLOSE = 0x0502;
	public static final int PORT_READ = 0x0503;
	public static final int PORT_WRITE = 0x0504;
	public static final int PORT_TX_SEND_OVER = 0x0505;
	public static final int PORT_CLR_BUF = 0x0506;
	public static final int PORT_READ_LEN = 0x0507;
	// WIFI 热点
	public static final int WIFI_AP_INIT = 0x0601;
	public static final int WIFI_AP_GET_WPA = 0x0602;
	public static final int WIFI_AP_GET_SSID = 0x0603;
	/** five fields (ssid, old password, password, dns, wpa) or three (ssid, old password, password) */
	public static final int WIFI_AP_SET_INFO = 0x0604;
	public static final int WIFI_AP_SET_WPA = 0x0605;
	public static final int WIFI_AP_REBOOT = 0x0606;
	public static final int WIFI_AP_CLOSE = 0x0607;
	public static final int WIFI_AP_GET_CHANNEL = 0x0608;
	public static final int WIFI_AP_SET_CHANNEL = 0x0609;
	public static final int WIFI_AP_GET_HIDE_SSID = 0x060A;
	public static final int WIFI_AP_SET_HIDE_SSID = 0x060B;
	public static final int WIFI_AP_GET_DEVICE = 0x060C;
	public static final int WIFI_AP_GET_BLACK_WHITE_LIST = 0x060D;
	public static final int WIFI_AP_SET_BLACK_LIST = 0x060E;
	public static final int WIFI_AP_SET_FILTER = 0x060F;
	public static final int WIFI_AP_GET_FILTER = 0x0610;
	public static final int WIFI_AP_GET_MAC_ADDR = 0x0611;
	public static final int WIFI_AP_SET_DNS = 0x0612;
	public static final int WIFI_AP_GET_DNS = 0x0613;
	public static final int WIFI_AP_GET_AUTO_UPDATE = 0x0614;
	public static final int WIFI_AP_SET_AUTO_UPDATE = 0x0615;
	public static final int WIFI_AP_SET_SLEEP = 0x0616;
	public static final int WIFI_AP_GET_SLEEP_STATUS = 0x0617;
	public static final int WIFI_AP_ENABLE = 0x0618;
	public static final int WIFI_AP_GET_STATUS = 0x0619;
	public static final int AP_SET_FIXED_FREQUENCY = 0x061A;
	// USB
	public static final int USB_GET_AVAILABLE_INFO = 0x0701;
	public static final int USB_OPEN_PORT = 0x0702;
	public static final int USB_CLOSE_PORT = 0x0703;
	public static final int USB_PORT_READ_LEN = 0x0704;
	public static final int USB_PORT_READ = 0x0705;
	public static final int USB_PORT_WRITE = 0x0706;
	public static final int USB_PORT_CLR_BUF = 0x0707;
	public static final int USB_IS_ONLINE = 0x0708;
	public static final int USB_GET_INFO = 0x0709;
	public static final int USB_OPEN_HID = 0x070A;
	public static final int USB_CLOSE_HID = 0x070B;
	// 蓝牙类型1 底座
	public static final int P_SET_BAUD_RATE = 0x0801;
	public static final int P_GET_BAUD_RATE = 0x0802;
	public static final int P_OPEN_CASH_BOX = 0x0803;
	public static final int P_GET_BLUETOOTH_VERSION = 0x0804;
	public static final int P_SET_BACK_CONNECT_ENABLED = 0x0805;
	public static final int P_SET_AUTH_ENABLED = 0x0806;
	public static final int P_GET_DEVICE_STATUS = 0x0807;
	public static final int P_ENTER_OTA_DESK = 0x0808;
	public static final int P_UPGRADE_OTA = 0x0809;

	/**
	 * Taken once at construction; both getConnectedDevice methods check its isEnabled before
	 * reading mRemote.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Null until connect or startAccept opens it, and null again after disconnect; exchange
	 * refuses to send while it is null or not connected.
	 */
	private BluetoothSocket mClientSocket = null;
	/**
	 * Set in connect before the socket connects, so the getters read it only while the socket
	 * reports connected.
	 */
	private BluetoothDevice mRemote = null;

	/**
	 * Holds the listening socket only while startAccept runs; its finally block closes it and sets
	 * it back to null on every path.
	 */
	public BluetoothServerSocket mmServerSocket;

	public NlBluetooth() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Returns "" rather than null unless the adapter is on and the command socket is connected.
	 */
	public String getConnectedDeviceAddress() {
		String mac = "";
		if (mBluetoothAdapter.isEnabled() && mClientSocket != null && mClientSocket.isConnected()) {
			mac = mRemote.getAddress();
		}
		return mac;
	}

	public String getConnectedDeviceName() {
		String name = "";
		if (mBluetoothAdapter.isEnabled() && mClientSocket != null && mClientSocket.isConnected()) {
			name = mRemote.getName();
		}
		return name;
	}

	/**
	 * Connects the command channel and, in dual-channel mode, the data channel after it. If the
	 * data channel fails, the command channel is closed again.
	 */
	public boolean connect(String name, String addr) {
		// Null or empty input fails before any shared state changes.
		if (addr == null || addr.equals(""))
			return false;
		// Requires exactly six colon-separated hex pairs in either case, e.g. "00:11:22:33:44:55"
		// or "aa:bb:cc:dd:ee:ff"; "001122334455" or a dash-separated form returns false.
		String str = "^[A-Fa-f0-9]{2}(:[A-Fa-f0-9]{2}){5}$";

		Pattern pattern = Pattern.compile(str);
		Matcher matcher = pattern.matcher(addr);
		if (!matcher.find())
			return false;

		// Type 2 when isBluetoothWifiNew(name) returns 0, otherwise 1; it is recorded before the
		// socket is opened, so it changes even if the connection then fails.
		BluetoothGlobal.getInstance().setBlueType(BluetoothGlobal.isBluetoothWifiNew(name) == 0 ? 2 : 1);
		// Upper-cased because the pattern allows lower-case hex and getRemoteDevice accepts only
		// upper-case addresses.
		mRemote = mBluetoothAdapter.getRemoteDevice(addr.toUpperCase());
		try {
			// Any earlier command socket is closed first, so a reconnect does not leave two open.
			if (mClientSocket != null) {
				mClientSocket.close();
				mClientSocket = null;
			}

			// The same isBluetoothWifiNew test that set the type picks the service UUID.
			if (BluetoothGlobal.isBluetoothWifiNew(name) == 0) {
				mClientSocket = mRemote.createRfcommSocketToServiceRecord(COMMAND_UUID_WIFI);
			} else {
				mClientSocket = mRemote.createRfcommSocketToServiceRecord(COMMAND_UUID);
			}

			// Blocks until the link is up or throws; on failure mClientSocket keeps an unconnected
			// socket, which exchange's isConnected check turns away.
			mClientSocket.connect();
			LogUtil.i("指令通道 连接成功");
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.e("指令通道 连接失败");
			return false;
		}
		// exchange later finds this thread through ConnectedThread.getInstance(COMMAND) and hooks
		// its reply listener there; the data argument is null, as only the command socket is read
		// here.
		ConnectedThread connectedThread = ConnectedThread.newInstance(mClientSocket, null, Const.ChannelType.COMMAND);
		connectedThread.start();

		// The data-channel connect runs only in dual-channel mode, through
		// NlBlueToothGloab.getInstance2() with the same name and address; single-channel docks
		// return true once the reader thread has started.
		if (BluetoothGlobal.getInstance().isDualChannel() && !NlBlueToothGloab.getInstance2().connect(name, addr)) {
			disconnect();
			return false;
		}
		return true;
	}

	public void disconnect() {
		LogUtil.e("断开指令通道");
		// A second call finds the socket null and only logs; mRemote is left as it was.
		if (mClientSocket == null) {
			return;
		}
		try {
			mClientSocket.close();
			mClientSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until a dock connects on COMMAND_UUID, then starts the command reader the same way
	 * connect does. In dual-channel mode it does not open the data channel itself. Instead it
	 * broadcasts CONNECT_SUCCESS with the dock's name and mac to MyBluetoothReceiver, under the
	 * given permission. Returns false on an IOException or a null socket.
	 */
	public boolean startAccept() {
		try {
			mmServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("BluetoothChat", COMMAND_UUID);
			// accept is called without a timeout, so the caller's thread waits here until a dock
			// connects or the server socket is closed.
			mClientSocket = mmServerSocket.accept();
			if (mClientSocket != null) {
				mRemote = mClientSocket.getRemoteDevice();
				LogUtil.i("回连成功COMMAND:" + mRemote.getName() + ",address:" + mRemote.getAddress());

				ConnectedThread connectedThread = ConnectedThread.newInstance(mClientSocket, null, Const.ChannelType.COMMAND);
				connectedThread.start();

			} else {
				return false;
			}
			if (BluetoothGlobal.getInstance().isDualChannel()) {
				Intent intent = new Intent("com.newland.landlinecom.action.CONNECT_SUCCESS");
				// The explicit component sends the broadcast to MyBluetoothReceiver only.
				intent.setComponent(new ComponentName(BluetoothGlobal.getApplication(), MyBluetoothReceiver.class));
				intent.putExtra("name", mRemote.getName());
				intent.putExtra("mac", mRemote.getAddress());
				BluetoothGlobal.getApplication().sendBroadcast(intent, "com.newland.bluetoothcontrol.permissions.BLUE_BROADCAST");
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			// Closing here means one startAccept takes at most one connection; if listening itself
			// failed, the close error is caught and only logged.
			try {
				mmServerSocket.close();
			} catch (Exception e2) {
				LogUtil.i("close Exception:" + e2);
			}
			mmServerSocket = null;
		}

		return false;
	}

	/** A parsed reply; result stays -1 when no whole reply came. */
	private static class Reply {
		/**
		 * exchange sets result only after a whole reply has parsed, so no connection, a failed
		 * write, a timeout, a wrong head or code, and an I/O error all leave -1.
		 */
		int result = -1;
		/**
		 * Filled in reply order; may stay empty when the dock sends only a result.
		 */
		final List<byte[]> fields = new ArrayList<byte[]>();

		/**
		 * A missing field reads as "", so a short reply never throws here.
		 */
		String text(int index) {
			return index < fields.size() ? new String(fields.get(index), UTF8) : "";
		}

		/**
		 * Fills the outputs in field order: a StringBuffer is replaced by the field's text, a
		 * byte[] gets the field's bytes from index 0. Returns the result code.
		 */
		int into(Object... outs) {
			// Stops at the shorter of outs and fields: extra outputs keep their old content, and
			// extra fields are ignored. Outputs are filled even when result is negative, if fields
			// came. E.g. a read reply with fields "5" and five bytes sets the count buffer to "5"
			// and copies the 5 bytes.
			for (int i = 0; i < outs.length && i < fields.size(); i++) {
				if (outs[i] instanceof StringBuffer) {
					((StringBuffer) outs[i]).setLength(0);
					((StringBuffer) outs[i]).append(text(i));
				} else {
					// Any output that is not a StringBuffer is cast to byte[]; the wrappers pass
					// only these two kinds.
					byte[] buf = (byte[]) outs[i];
					// Copies the shorter length: a 1024-byte buffer and a 5-byte field fill
					// buf[0..4] and leave the rest untouched; a 4-byte buffer gets only the first
					// 4 bytes.
					System.arraycopy(fields.get(i), 0, buf, 0, Math.min(buf.length, fields.get(i).length));
				}
			}
			return result;
		}

		/** The first field as a number, or fail when the command failed. */
		int number(int fail) {
			try {
				// Result 0 with field "115200" gives 115200; a non-zero result, a missing field
				// (whose "" does not parse) or non-numeric text gives fail.
				return result == 0 ? Integer.parseInt(text(0)) : fail;
			} catch (NumberFormatException e) {
				return fail;
			}
		}
	}

	/**
	 * Commands that carry no time-out of their own wait just TIMEOUT.
	 */
	private Reply request(int code, Object... args) {
		return exchange(code, 0, args);
	}

	/**
	 * Sends one request frame on the command channel and waits up to timeOut + TIMEOUT ms for the
	 * whole reply.
	 */
	private synchronized Reply exchange(int code, int timeOut, Object[] args) {
		// Returned with result -1 on every early exit.
		Reply reply = new Reply();
		// Looked up per call, because connect and startAccept create a new reader thread for each
		// connection.
		ConnectedThread thread = ConnectedThread.getInstance(Const.ChannelType.COMMAND);
		if (mClientSocket == null || !mClientSocket.isConnected() || thread == null) {
			LogUtil.e("指令通道未连接:" + code);
			return reply;
		}
		// Written by the reader thread's listener and read here; its own monitor guards it and
		// carries the notify that wakes the wait below.
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			// Every other argument goes through String.valueOf. For example, int 2 becomes "2"
			// (length 00 00 00 01, then one byte), short 8080 becomes "8080", true becomes "true"
			// and null becomes "null".
			for (Object arg : args) {
				byte[] field;
				if (arg instanceof byte[]) {
					field = (byte[]) arg;
				} else if (arg instanceof File) {
					field = readFile((File) arg);
				} else {
					field = String.valueOf(arg).getBytes(UTF8);
				}
				out.writeInt(field.length);
				out.write(field);
			}
			// The body is built first because the header carries its size. For sysGetPosInfo(2)
			// the body is 5 bytes, and the frame is A5 02 01 00 00 00 05 followed by it, 12 bytes
			// in all.
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			out = new DataOutputStream(frame);
			out.writeByte(HEAD);
			out.writeShort(code);
			out.writeInt(body.size());
			body.writeTo(out);

			// Hooked before the write so a reply arriving at once is not missed; each callback
			// appends, since a reply may come in several reads.
			thread.addOnceCommandReceive(new IReceListener() {
				@Override
				public void receive(byte[] bs) {
					synchronized (received) {
						received.write(bs, 0, bs.length);
						received.notifyAll();
					}
				}
			});
			byte[] request = frame.toByteArray();
			if (LogUtil.DEBUG) {
				LogUtil.d("指令:" + Integer.toHexString(code) + " " + Dump.getHexDump(request));
			}
			// On a failed write the reply keeps -1, and the finally block still unhooks the
			// listener.
			if (!thread.write(request)) {
				return reply;
			}
			// The deadline is fixed once: e.g. tcpConnect with timeOut 3000 waits at most 8000 ms
			// in total, and a plain request waits 5000.
			long end = System.currentTimeMillis() + timeOut + TIMEOUT;
			byte[] data;
			synchronized (received) {
				// Rechecked after every wake-up, because a notify may bring only part of the
				// frame; left is recomputed each time so the total wait never passes end.
				while (!isWhole(data = received.toByteArray())) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						LogUtil.e("指令应答超时:" + Integer.toHexString(code));
						return reply;
					}
					// wait releases received's monitor, which lets the listener append while this
					// thread waits.
					received.wait(left);
				}
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Head and echoed code must both match; (short) code matches readShort's signed value,
			// and every code here is below 0x8000.
			if (in.readByte() != HEAD || in.readShort() != (short) code) {
				LogUtil.e("指令应答错误:" + Dump.getHexDump(data));
				return reply;
			}
			// The length also counts the 4-byte result, so that is removed first. For a 17-byte
			// MAC field the length is 4 + 4 + 17 = 25, left starts at 21, one field is read and
			// left ends at 0.
			int left = in.readInt() - 4;
			int result = in.readInt();
			// Fewer than 4 remaining bytes cannot hold a field length and are ignored, as are
			// bytes after the frame.
			while (left >= 4) {
				byte[] field = new byte[in.readInt()];
				in.readFully(field);
				reply.fields.add(field);
				left -= 4 + field.length;
			}
			// Set last, so a field length that runs past the data ends in an EOFException and
			// still reports -1, with any earlier fields kept.
			reply.result = result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Unhooked on every path, so later bytes on the command channel do not land in this
			// call's buffer.
			thread.addOnceCommandReceive(null);
		}
		return reply;
	}

	/**
	 * Checks only that the 7 header bytes and the count from data[3..6] have arrived. E.g. a
	 * header ending 00 00 00 19 is whole at 7 + 25 = 32 bytes; longer data also counts as whole.
	 */
	private static boolean isWhole(byte[] data) {
		if (data.length < HEAD_LENGTH) {
			return false;
		}
		// Masking each byte with 0xff stops sign extension, so a length byte of 0x80 adds 128, not
		// -128.
		int length = ((data[3] & 0xff) << 24) | ((data[4] & 0xff) << 16) | ((data[5] & 0xff) << 8) | (data[6] & 0xff);
		return data.length >= HEAD_LENGTH + length;
	}

	/**
	 * Reads the whole file into memory because the frame length must be known before sending; a
	 * missing file throws an IOException, which exchange catches, so the call gives -1.
	 */
	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Arguments below become fields in parameter order, and reply fields fill the StringBuffer and
	 * byte[] parameters in order through into.
	 */
	public int btSetLocalName(String name) {
		return request(BT_SET_LOCAL_NAME, name).result;
	}

	public int sysGetPosInfo(int infoType, StringBuffer out) {
		return request(SYS_GET_POS_INFO, infoType).into(out);
	}

	public int btGetRomState(StringBuffer state) {
		return request(BT_GET_ROM_STATE).into(state);
	}

	/**
	 * The file's whole content is the one request field.
	 */
	public int btDownloadPact(File file) {
		return request(BT_DOWNLOAD_PACT, file).result;
	}

	public int btInstallPact(int isQuiet) {
		return request(BT_INSTALL_PACT, isQuiet).result;
	}

	public int btSetTransPort(String baudrate) {
		return request(BT_SET_TRANS_PORT, baudrate).result;
	}

	public int btGetTransPort(StringBuffer baudrate) {
		return request(BT_GET_TRANS_PORT).into(baudrate);
	}

	public int btGetMacAddr(StringBuffer macAddr) {
		return request(BT_GET_MAC_ADDR).into(macAddr);
	}

	public int btGetBoundState(StringBuffer outState) {
		return request(BT_GET_BOUND_STATE).into(outState);
	}

	public int btSetBoundState(int setPairState) {
		return request(BT_SET_BOUND_STATE, setPairState).result;
	}

	public int btSetBtPairMode(int iPairMode) {
		return request(BT_SET_PAIR_MODE, iPairMode).result;
	}

	public int btOpenLog(int logLevel, int logAddr) {
		return request(BT_OPEN_LOG, logLevel, logAddr).result;
	}

	public int btCloseLog() {
		return request(BT_CLOSE_LOG).result;
	}

	/**
	 * Writes the log that the dock returns to filePath; -1 when the file cannot be written.
	 */
	public int btGetLog(String filePath) {
		// The log comes back as the first reply field.
		Reply reply = request(BT_GET_LOG);
		// A failed or field-less reply returns its result without creating the file.
		if (reply.result != 0 || reply.fields.isEmpty()) {
			return reply.result;
		}
		try {
			OutputStream out = new FileOutputStream(filePath);
			try {
				out.write(reply.fields.get(0));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return reply.result;
	}

	public int btGetBtLogState(StringBuffer cmdReturnBuf) {
		return request(BT_GET_LOG_STATE).into(cmdReturnBuf);
	}

	public int openBox() {
		return request(OPEN_BOX).result;
	}

	public int meSetHeartBeatCycle(int cycle) {
		return request(ME_SET_HEART_BEAT_CYCLE, cycle).result;
	}

	public int meGetHeartBeatCycle(StringBuffer cycle) {
		return request(ME_GET_HEART_BEAT_CYCLE).into(cycle);
	}

	public int ethGetConnected(StringBuffer isConnected) {
		return request(ETH_GET_CONNECTED).into(isConnected);
	}

	public int ethSetAddress(String ipAddr, String subnetMask, String gatewayAddr, String dnsServerIp) {
		return request(ETH_SET_ADDRESS, ipAddr, subnetMask, gatewayAddr, dnsServerIp).result;
	}

	public int ethGetMacAddr(StringBuffer macAddr) {
		return request(ETH_GET_MAC_ADDR).into(macAddr);
	}

	public int ethSetMacAddr(String macAddr) {
		return request(ETH_SET_MAC_ADDR, macAddr).result;
	}

	public int ethGetNetAddr(StringBuffer outIpAddr, StringBuffer outGateway, StringBuffer outSubnetMask, StringBuffer outDns) {
		return request(ETH_GET_NET_ADDR).into(outIpAddr, outGateway, outSubnetMask, outDns);
	}

	public int netDHCP() {
		return request(NET_DHCP).result;
	}

	public int getDnsIp(String domain, StringBuffer dnsIp) {
		return request(GET_DNS_IP, domain).into(dnsIp);
	}

	public int ethDisConnect() {
		return request(ETH_DISCONNECT).result;
	}

	public int netAddRouterTable(int transferType, String destinationAddr) {
		return request(NET_ADD_ROUTER_TABLE, transferType, destinationAddr).result;
	}

	public int netDnsResolv(int transferType, String domain, StringBuffer dnsIp) {
		return request(NET_DNS_RESOLV, transferType, domain).into(dnsIp);
	}

	public int netSetDns(int transferType, String dnsIp) {
		return request(NET_SET_DNS, transferType, dnsIp).result;
	}

	public int netGetAddr(int transferType, StringBuffer outIpAddr, StringBuffer outGateway, StringBuffer outSubnetMask, StringBuffer outDns) {
		return request(NET_GET_ADDR, transferType).into(outIpAddr, outGateway, outSubnetMask, outDns);
	}

	public int netPing(String serverAddress) {
		return request(NET_PING, serverAddress).result;
	}

	public int tcpOpen(StringBuffer socket) {
		return request(TCP_OPEN).into(socket);
	}

	public int tcpClose(int socket) {
		return request(TCP_CLOSE, socket).result;
	}

	public int tcpWait(int socket) {
		return request(TCP_WAIT, socket).result;
	}

	public int tcpBind(int socket, String ip, short port) {
		return request(TCP_BIND, socket, ip, port).result;
	}

	public int tcpConnect(int socket, String serverAddress, short serverPort, int timeOut) {
		// timeOut is sent to the dock as a field and also lengthens the local wait, so the reply
		// has time to come after the dock's own wait.
		return exchange(TCP_CONNECT, timeOut, new Object[]{socket, serverAddress, serverPort, timeOut}).result;
	}

	public int tcpWrite(int socket, int writeLen, byte[] data, int timeOut, StringBuffer realWriteLen) {
		// writeLen is sent as its own field, apart from data's actual length; realWriteLen gets
		// the first reply field.
		return exchange(TCP_WRITE, timeOut, new Object[]{socket, writeLen, data, timeOut}).into(realWriteLen);
	}

	public int tcpRead(int socket, int readLen, int timeOut, StringBuffer realReadLen, byte[] buff) {
		// The reply holds two fields: the count read as text, then the bytes, copied into buff
		// from index 0.
		return exchange(TCP_READ, timeOut, new Object[]{socket, readLen, timeOut}).into(realReadLen, buff);
	}

	public int tcpReset(int socket) {
		return request(TCP_RESET, socket).result;
	}

	public int portOpen(int port, String baudrate) {
		return request(PORT_OPEN, port, baudrate).result;
	}

	public int portClose(int port) {
		return request(PORT_CLOSE, port).result;
	}

	public int portRead(int port, int readLen, int timeOut, StringBuffer realReadLen, byte[] buff) {
		// Same reply layout and extended wait as tcpRead.
		return exchange(PORT_READ, timeOut, new Object[]{port, readLen, timeOut}).into(realReadLen, buff);
	}

	public int portWrite(int port, int writeLen, byte[] data) {
		return request(PORT_WRITE, port, writeLen, data).result;
	}

	public int portTxSendOver(int port) {
		return request(PORT_TX_SEND_OVER, port).result;
	}

	public int portClrBuf(int port) {
		return request(PORT_CLR_BUF, port).result;
	}

	public int portReadLen(int port, StringBuffer readLen) {
		return request(PORT_READ_LEN, port).into(readLen);
	}

	public int wifiApInit(String apIp, String apMask) {
		return request(WIFI_AP_INIT, apIp, apMask).result;
	}

	public int wifiApGetWpa(StringBuffer wpa) {
		return request(WIFI_AP_GET_WPA).into(wpa);
	}

	public int wifiApGetSsid(StringBuffer ssid) {
		return request(WIFI_AP_GET_SSID).into(ssid);
	}

	public int wifiApSetInfo(String ssid, String oldWlanPwd, String wlanPwd, String dns, int wlanWpa) {
		return request(WIFI_AP_SET_INFO, ssid, oldWlanPwd, wlanPwd, dns, wlanWpa).result;
	}

	/**
	 * Sends the same code as the five-argument form, but with three fields.
	 */
	public int wifiApSetInfo(String ssid, String oldWlanPwd, String wlanPwd) {
		return request(WIFI_AP_SET_INFO, ssid, oldWlanPwd, wlanPwd).result;
	}

	public int wifiApSetWpa(int wlanWpa) {
		return request(WIFI_AP_SET_WPA, wlanWpa).result;
	}

	public int wifiApReboot() {
		return request(WIFI_AP_REBOOT).result;
	}

	public int wifiApClose() {
		return request(WIFI_AP_CLOSE).result;
	}

	public int wifiApGetChannel(StringBuffer outWifiChannel) {
		return request(WIFI_AP_GET_CHANNEL).into(outWifiChannel);
	}

	public int wifiApSetChannel(int wifiChannel) {
		return request(WIFI_AP_SET_CHANNEL, wifiChannel).result;
	}

	public int wifiApGetHideSsid(StringBuffer wlanIsHidden) {
		return request(WIFI_AP_GET_HIDE_SSID).into(wlanIsHidden);
	}

	public int wifiApSetHideSsid(int wlanIsHidden) {
		return request(WIFI_AP_SET_HIDE_SSID, wlanIsHidden).result;
	}

	public int wifiApGetDevice(StringBuffer connDeviceNumber, StringBuffer connDeviceIP) {
		return request(WIFI_AP_GET_DEVICE).into(connDeviceNumber, connDeviceIP);
	}

	public int wifiApGetBlackWhiteList(int listType, int listCount, StringBuffer ipSum, StringBuffer blackWhiteList) {
		return request(WIFI_AP_GET_BLACK_WHITE_LIST, listType, listCount).into(ipSum, blackWhiteList);
	}

	public int wifiApSetBlackList(int filterMode, int listType, int operationType, String ipAddress) {
		return request(WIFI_AP_SET_BLACK_LIST, filterMode, listType, operationType, ipAddress).result;
	}

	public int wifiApSetFilter(int filterMode) {
		return request(WIFI_AP_SET_FILTER, filterMode).result;
	}

	public int wifiApGetFilter(StringBuffer filterMode) {
		return request(WIFI_AP_GET_FILTER).into(filterMode);
	}

	public int wifiApGetMacAddr(StringBuffer wifiMac) {
		return request(WIFI_AP_GET_MAC_ADDR).into(wifiMac);
	}

	public int wifiApSetDns(String wlanDNS) {
		return request(WIFI_AP_SET_DNS, wlanDNS).result;
	}

	public int wifiApGetDns(StringBuffer wlanDNS) {
		return request(WIFI_AP_GET_DNS).into(wlanDNS);
	}

	public int wifiApGetAutoUpdate(StringBuffer checkUpdate) {
		return request(WIFI_AP_GET_AUTO_UPDATE).into(checkUpdate);
	}

	public int wifiApSetAutoUpdate(int checkUpdate) {
		return request(WIFI_AP_SET_AUTO_UPDATE, checkUpdate).result;
	}

	public int wifiApSetSleep(int state) {
		return request(WIFI_AP_SET_SLEEP, state).result;
	}

	public int wifiApGetSleepStatus(StringBuffer sleepState) {
		return request(WIFI_AP_GET_SLEEP_STATUS).into(sleepState);
	}

	public int wifiApEnable(int enable) {
		return request(WIFI_AP_ENABLE, enable).result;
	}

	public int wifiApGetStatus(StringBuffer status) {
		return request(WIFI_AP_GET_STATUS).into(status);
	}

	public int apSetFixedFrequency(int isOpen, int channel, int bliTime, int power, int ssidLength, int segmentNumber) {
		return request(AP_SET_FIXED_FREQUENCY, isOpen, channel, bliTime, power, ssidLength, segmentNumber).result;
	}

	public int usbGetAvailableInfo(StringBuffer info) {
		return request(USB_GET_AVAILABLE_INFO).into(info);
	}

	public int usbOpenPort(int usbType, int isLogon) {
		return request(USB_OPEN_PORT, usbType, isLogon).result;
	}

	public int usbClosePort(int usbType, int isLogon) {
		return request(USB_CLOSE_PORT, usbType, isLogon).result;
	}

	public int usbPortReadLen(int usbType, int isLogon, StringBuffer readLen) {
		return request(USB_PORT_READ_LEN, usbType, isLogon).into(readLen);
	}

	public int usbPortRead(int usbType, int isLogon, int localLen, int timeOut, StringBuffer out, byte[] buf) {
		// localLen is sent as the requested length; out receives the count and buf the bytes, as
		// for tcpRead.
		return exchange(USB_PORT_READ, timeOut, new Object[]{usbType, isLogon, localLen, timeOut}).into(out, buf);
	}

	public int usbPortWrite(int usbType, int isLogon, int len, byte[] buf) {
		return request(USB_PORT_WRITE, usbType, isLogon, len, buf).result;
	}

	public int usbPortClrBuf(int usbType, int isLogon) {
		return request(USB_PORT_CLR_BUF, usbType, isLogon).result;
	}

	public int usbIsOnline(int usbType) {
		return request(USB_IS_ONLINE, usbType).result;
	}

	public int usbGetInfo(int sel, StringBuffer info) {
		return request(USB_GET_INFO, sel).into(info);
	}

	public int usbOpenHid(int usbType, int isLogon) {
		return request(USB_OPEN_HID, usbType, isLogon).result;
	}

	public int usbCloseHid(int usbType, int isLogon) {
		return request(USB_CLOSE_HID, usbType, isLogon).result;
	}

	public boolean pSetBaudRate(int baudRate) {
		// Only result 0 gives true; -1 from no reply and any negative dock code both give false.
		return request(P_SET_BAUD_RATE, baudRate).result == 0;
	}

	/** 0 when the dock does not answer. */
	public int pGetBaudRate() {
		// A reply with a non-numeric first field also yields 0.
		return request(P_GET_BAUD_RATE).number(0);
	}

	public boolean pOpenCashBox() {
		return request(P_OPEN_CASH_BOX).result == 0;
	}

	public String pGetBluetoothVersion() {
		Reply reply = request(P_GET_BLUETOOTH_VERSION);
		// Null for any non-zero result; success without a field gives "".
		return reply.result == 0 ? reply.text(0) : null;
	}

	public boolean pSetBackConnectEnabled(boolean isEnable) {
		// The boolean goes out as the text "true" or "false".
		return request(P_SET_BACK_CONNECT_ENABLED, isEnable).result == 0;
	}

	public boolean pSetAuthEnabled(boolean isEnable) {
		return request(P_SET_AUTH_ENABLED, isEnable).result == 0;
	}

	public int pGetDeviceStatus() {
		// Unlike pGetBaudRate, any failure here gives -1.
		return request(P_GET_DEVICE_STATUS).number(-1);
	}

	public boolean pEnterOtaDesk() {
		return request(P_ENTER_OTA_DESK).result == 0;
	}

	public int pUpgradeOta(File file) {
		return request(P_UPGRADE_OTA, file).result;
	}
}

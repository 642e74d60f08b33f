/*
 * Runs the data channel over an RFCOMM socket, either dialing out with connect or waiting for a
 * peer with startAccept. Both paths store the socket, its streams and the remote device in fields
 * that write, disconnect and the name and address getters then read. Both also hand the socket to
 * a ConnectedThread of type DATA, which does the receiving. connect picks the service UUID from
 * isBluetoothWifiNew. For names that don't map to 0, it keeps the link only if check completes a
 * DES-based challenge-response.
 */
package com.newland.NlBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import com.newland.NlBluetooth.data.ConnectedThread;
import com.newland.NlBluetooth.service.MyBluetoothReceiver;
import com.newland.NlBluetooth.util.BytesUtils;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.DesUtils;
import com.newland.NlBluetooth.util.Dump;
import com.newland.NlBluetooth.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NlBluetooth2 {

	private final static String TAG = "NlBluetooth2";
	private final UUID DATA_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // SPP UUID
	private final UUID DATA_UUID_WIFI = UUID.fromString("0000D5D5-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket mClientSocket = null;
	private BluetoothDevice mRemote = null;

	/**
	 * 设备输出流
	 */
	private OutputStream mOutput;

	/**
	 * 应用程序输入流
	 */
	private InputStream mInput;


	public BluetoothServerSocket mmServerSocket;


	public NlBluetooth2() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Gives "" unless the adapter is on and a socket is held and reports connected.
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
	 * Returns false for a null, empty or malformed address or when the socket connect fails;
	 * otherwise it returns the handshake result.
	 */
	public boolean connect(String name, String addr) {
		if (addr == null || addr.equals(""))
			return false;
		// Accepts six colon-separated hex pairs, e.g. "00:1a:7d:DA:71:13"; any other separator or
		// length is rejected.
		String str = "^[A-Fa-f0-9]{2}(:[A-Fa-f0-9]{2}){5}$";

		Pattern pattern = Pattern.compile(str);
		Matcher matcher = pattern.matcher(addr);
		if (!matcher.find())
			return false;

		// Upper-cased because BluetoothAdapter.getRemoteDevice rejects lowercase hex digits.
		mRemote = mBluetoothAdapter.getRemoteDevice(addr.toUpperCase());
		try {
			// Any earlier socket is closed first, so one NlBluetooth2 holds at most one data link.
			if (mClientSocket != null) {
				mClientSocket.close();
				mClientSocket = null;
			}

			// Names classified 0 use the second UUID; every other result, including 1 and -2, uses
			// the SPP one.
			if (BluetoothGlobal.isBluetoothWifiNew(name) == 0) {
				mClientSocket = mRemote.createRfcommSocketToServiceRecord(DATA_UUID_WIFI);
			} else {
				mClientSocket = mRemote.createRfcommSocketToServiceRecord(DATA_UUID);
			}

			mClientSocket.connect();
			LogUtil.i("通道2 连接成功");
			mOutput = mClientSocket.getOutputStream();
			mInput = mClientSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.e("通道2 连接失败");
			return false;
		}
		boolean isCheck;
		// Names classified 0 skip the handshake; all others must pass check, and a failure closes
		// the socket before false is returned.
		if (BluetoothGlobal.isBluetoothWifiNew(name) == 0) {
			isCheck = true;
		} else {
			isCheck = check();
		}

		if (!isCheck) {
			disconnect();

		} else {
			ConnectedThread connectedThread = ConnectedThread.newInstance(mClientSocket, null, Const.ChannelType.DATA);
			connectedThread.start();
		}
		return isCheck;
	}

	public void disconnect() {
		LogUtil.e("断开数据通道");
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

	private boolean beforeAuth = true;
	private int step = 0;

	private static final int READ_SLEEP = 100;
	private boolean success = false;

	/**
	 * Reads a 0xfe byte, then a 0x01 byte, then an 8-byte challenge. All reads share one deadline
	 * of NlBluetooth.TIMEOUT from the start of the call. Once the deadline passes, waitRead throws
	 * IOException, which the handler turns into false.
	 */
	private boolean check() {
		if(mInput == null || mOutput == null) {
			return false;
		}
		boolean isReadH1 = false;
		boolean isReadH2 = false;
		byte h1 = 0;
		byte h2 = 0;
		beforeAuth = true;
		long end = System.currentTimeMillis() + NlBluetooth.TIMEOUT;
		try {
			byte[] h = new byte[8];
			int available;
			step = 0;
			available = 0;
			while(available <= 0) {
				available = mInput.available();
				if(available > 0) {
					isReadH1 = true;
					h1 = (byte)(mInput.read() & 0xff);
					break;
				} else {
					waitRead(end);
				}
			}

			if(h1 != (byte)0xfe) {
				return false;
			}

			available = 0;
			while(available <= 0) {
				available = mInput.available();
				if(available > 0) {
					isReadH2 = true;
					h2 = (byte)(mInput.read() & 0xff);
					break;
				} else {
					waitRead(end);
				}
			}

			if(h2 != (byte)0x01) {
				return false;
			}


			available = 0;
			// Waits until exactly 8 bytes are buffered; if more than 8 are already available, the
			// handshake fails.
			while(available != h.length) {
				available = mInput.available();
				if(available < h.length) {
					waitRead(end);
					continue;
				} else if(available > h.length) {
					return false;
				}
			}
			mInput.read(h, 0, h.length);

			beforeAuth = false;

			// Session key: the first 4 challenge bytes, zero-padded to 8, are DES-encrypted with a
			// key of eight 0x11 bytes. The BytesUtils.negated copy, with its last 4 bytes zeroed,
			// is encrypted with the same key. The two ciphertexts are XORed.
			byte[] data = new byte[8];
			Arrays.fill(data, (byte)0x00); //空余部分填充0x00
			System.arraycopy(h, 0, data, 0, 4);

			byte[] patton = new byte[8];
			Arrays.fill(patton, (byte)0x11);

			byte[] top = DesUtils.encryptDESNoPadding(data, patton);

			byte[] under = BytesUtils.negated(data);
			Arrays.fill(under, 4, 8, (byte)0x00); //取反后后面四个字节用0x00填充
			under = DesUtils.encryptDESNoPadding(under, patton);


			byte[] result = BytesUtils.xor(top, under);

			// "hello" is zero-padded to 8 bytes, encrypted with the session key and sent as 9
			// bytes, the last being 0x00.
			byte[] hello = new byte[8];
			byte[] tmp;
			tmp = "hello".getBytes();
			Arrays.fill(hello, (byte)0x00);
			System.arraycopy(tmp, 0, hello, 0, tmp.length);
			hello = DesUtils.encryptDESNoPadding(hello, result);

			tmp = new byte[8 + 1];
			Arrays.fill(tmp, (byte)0x00);
			System.arraycopy(hello, 0, tmp, 0, 8);
			hello = tmp;
			mOutput.write(hello);

			step = 1;

			h = new byte[8];
			available = 0;
			// At least 8 buffered bytes are enough here; only the first 8 are read as the reply.
			while(available < h.length) {
				available = mInput.available();
				if(available < h.length) {
					waitRead(end);
				}
			}
			mInput.read(h, 0, h.length);

			tmp = "ok!".getBytes();
			byte[] ok = new byte[8];
			Arrays.fill(ok, (byte)0x00);
			System.arraycopy(tmp, 0, ok, 0, tmp.length);

			// Passes only if the reply decrypts under the session key to "ok!" followed by five
			// zero bytes.
			tmp = DesUtils.decryptDESNoPadding(h, result);

			success = BytesUtils.compareBytes(ok, tmp);

			return success;
		} catch (IOException e) {
			e.printStackTrace();
		} catch(InterruptedException e) {
			e.printStackTrace();
			if(beforeAuth) {
				return false;

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** 等待握手数据：超过 end 仍未等到则握手失败 */
	private static void waitRead(long end) throws IOException, InterruptedException {
		if(System.currentTimeMillis() > end) {
			throw new IOException("握手超时");
		}
		Thread.sleep(READ_SLEEP);
	}

	/**
	 * Blocks in accept until a peer connects on the SPP UUID. The finally block always closes the
	 * server socket, so each call accepts at most one connection.
	 */
	public boolean startAccept(){
		try {
			mmServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("BluetoothChat2", DATA_UUID);
			mClientSocket = mmServerSocket.accept();
			if(mClientSocket != null){
				mOutput = mClientSocket.getOutputStream();
				mInput = mClientSocket.getInputStream();
				mRemote = mClientSocket.getRemoteDevice();
				LogUtil.i("回连成功DATA:" + mRemote.getName() + ",address:" + mRemote.getAddress());

				ConnectedThread connectedThread = ConnectedThread.newInstance(mClientSocket,null, Const.ChannelType.DATA);
				connectedThread.start();

			} else {
				return false;
			}
			// With dual channel off, success is announced by a CONNECT_SUCCESS broadcast to
			// MyBluetoothReceiver. The broadcast carries the peer name and MAC and reaches only
			// holders of the given permission.
			if(!BluetoothGlobal.getInstance().isDualChannel()) {
				Intent intent = new Intent("com.newland.landlinecom.action.CONNECT_SUCCESS");
				intent.setComponent(new ComponentName(BluetoothGlobal.getApplication(), MyBluetoothReceiver.class));
				intent.putExtra("name", mRemote.getName());
				intent.putExtra("mac", mRemote.getAddress());
				BluetoothGlobal.getApplication().sendBroadcast(intent, "com.newland.bluetoothcontrol.permissions.BLUE_BROADCAST");
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();

		}finally{
			try {
				mmServerSocket.close();
				System.gc();
			} catch (Exception e2) {
				LogUtil.i("close Exception:"+e2);
			}
			mmServerSocket = null;
		}

		return false;
	}

	/**
	 * Needs a prior connect or startAccept; returns false when no socket is held or the stream
	 * write throws.
	 */
	public boolean write(byte[] b) {
		if (mClientSocket == null) {
			LogUtil.i("write error:数据通道断开");
			return false;
		}
		try {
			LogUtil.e("NL2 write data:" + Dump.getHexDump(b));
			mOutput.write(b);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}

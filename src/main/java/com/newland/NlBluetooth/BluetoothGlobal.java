/*
 * Holds process-wide Bluetooth settings and state in a lazily created singleton, plus static
 * helpers. getApplication finds the running Application through reflection, so init can start
 * BluetoothService without being passed a Context. The instance fields are plain getters and
 * setters shared with other classes: the dual-channel flag, the state, the connection flag and the
 * type. The instance also owns a shared two-thread pool, returned by getGlobalThreadPool.
 * isBluetoothWifiNew sorts devices by name, and NlBluetooth2 uses the result to choose a socket
 * UUID and whether to run its handshake.
 */
package com.newland.NlBluetooth;

import android.app.Application;
import android.content.Intent;

import com.newland.NlBluetooth.service.BluetoothService;
import com.newland.NlBluetooth.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BluetoothGlobal {

	public boolean isDualChannel() {
		return dualChannel;
	}

	public void setDualChannel(boolean dualChannel) {
		this.dualChannel = dualChannel;
	}

	/** 是否全局开启双通道模式 默认开启双通道 false 关闭双通道*/
	private boolean dualChannel = true;

	/** 蓝牙服务器状态 */
	public int state;

	/** 是否正连接状态 */
	private boolean isConnected;

	/** 蓝牙类型，默认为-1 */
	private int blueType = -1;

	/** 公共单例instance */
	private static BluetoothGlobal instance = null;

	/** 是否为用户发起的连接 */
	public static boolean userConnecting = false;

	/**
	 * Calls ActivityThread.currentActivityThread().getApplication() by reflection; any reflective
	 * failure is printed and null is returned.
	 */
	public static Application getApplication(){
		Application application = null;
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");

			Method currentActivityThread = activityThread.getMethod("currentActivityThread");
			Object at = currentActivityThread.invoke(null,(Object[])null);
			Method getApplication = activityThread.getMethod("getApplication");
			application = (Application)getApplication.invoke(at,(Object[])null);


		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return application;
	}

	public static void init() {
		Intent intent = new Intent("com.newland.NlBluetooth.service.Control");
		intent.setClass(BluetoothGlobal.getApplication(), BluetoothService.class);
		BluetoothGlobal.getApplication().startService(intent);

	}
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean connected) {
		isConnected = connected;
	}

	public int getBlueType() {
		return blueType;
	}

	public void setBlueType(int blueType) {
		this.blueType = blueType;
	}

	/**
	 * Created on first call, without synchronization.
	 */
	public static BluetoothGlobal getInstance() {
		if (instance == null) {
			instance = new BluetoothGlobal();
		}
		return instance;
	}

	public ExecutorService getGlobalThreadPool() {
		return service;
	}

	/**
	 * Exactly two worker threads and a queue bounded at 1024 tasks; once the queue is full,
	 * AbortPolicy makes submit throw RejectedExecutionException.
	 */
	ExecutorService service = new ThreadPoolExecutor(2, 2, 60, TimeUnit.MICROSECONDS, new LinkedBlockingDeque<Runnable>(1024), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

	public static String nl2disconnect = "android.NlBluetooth.disconnect2";

	/**
	 * Returns 1 for names starting "N900-BTDESK", 0 for other names starting "N" or "SmartDock",
	 * and -2 for null, empty or any other name. For example, "N900-BTDESK2" gives 1, "SmartDock"
	 * gives 0 and "X1" gives -2. The N900-BTDESK test must stay ahead of the "N" test, or those
	 * devices would get 0.
	 */
	public static int isBluetoothWifiNew(String name){
		LogUtil.e("name:"+name);
		int result=0;
		if (name == null || name.length()<1){
			result = -2;
		}else if(name.startsWith("N900-BTDESK")) {
			result = 1;
		}else if(name.length() >= 4 && name.substring(0,1).equals("N") && name.substring(2,4).equals("NL") || name.startsWith("SmartDock") || name.startsWith("N")) {
			result = 0;
		}else {
			result = -2;
			LogUtil.e(""+name);
		}
		return result;
	}

	public static boolean userOff = false;
}

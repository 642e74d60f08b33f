/*
 * Handles the connect-result broadcasts that BluetoothService's auto-connect loop sends to this
 * class by component, and applies them to the shared state. A success clears mConnecting and
 * userOff, resets the retry delay, reports CONNECTED and saves the device for the next runBySelf.
 * A failure clears mConnecting and the connected flag and reports CON_FAIL.
 */
package com.newland.NlBluetooth.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.newland.NlBluetooth.BluetoothGlobal;
import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.LogUtil;
import com.newland.NlBluetooth.util.PreferencesUtils;

public class MyBluetoothReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionString = intent.getAction();
		if("com.newland.landlinecom.action.CONNECT_SUCCESS".equals(actionString)){
			LogUtil.i("连接成功广播：" + actionString);
			// Turns the AUTO preference back on and clears userOff, so later adapter-on and
			// ACL-disconnect events reconnect automatically again.
			PreferencesUtils.putBoolean(context,PreferencesUtils.AUTO,true);
			BluetoothService.mConnecting = false;
			BluetoothGlobal.userOff = false;
			BluetoothService.sleepTime = 1000;
			String name = intent.getStringExtra("name");
			String mac = intent.getStringExtra("mac");
			BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_CONNECTED.value());
			BluetoothController.getInstance().onStatusCallbackWithItem(Const.StatusEnum.BLUETOOTH_CONNECTED,name,mac);
			BluetoothGlobal.getInstance().setConnected(true);
			// runBySelf reads "name" and autoConnect reads "address", so the next start reconnects
			// to this device.
			saveConnectedDevice(context,name,mac);

		}else if("com.newland.landlinecom.action.CONNECT_FAILED".equals(actionString)){
			BluetoothService.mConnecting = false;
			BluetoothGlobal.getInstance().setConnected(false);
			LogUtil.i("连接失败广播：" + actionString);

			String name = intent.getStringExtra("name");
			String mac = intent.getStringExtra("mac");
			BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_CON_FAIL.value());
			BluetoothController.getInstance().onStatusCallbackWithItem(Const.StatusEnum.BLUETOOTH_CON_FAIL,name,mac);
		}

	}
	private void saveConnectedDevice(Context context,String name,String address) {
		PreferencesUtils.putString(context, "name", name);
		PreferencesUtils.putString(context, "address", address);
	}
}

/*
 * Android service that follows the Bluetooth adapter, discovery, bond and ACL events, copies each
 * into BluetoothGlobal's state and BluetoothController's callbacks, and reconnects to the last
 * saved device. onCreate seeds the state, registers BluetoothReceiver and calls runBySelf.
 * runBySelf uses the saved device name to choose between the AIDL stub's init and the local
 * autoConnect loop. That loop runs on the global thread pool, and a Timer started by it lengthens
 * the wait between tries. Connect results go out as broadcasts to MyBluetoothReceiver, which saves
 * the device that runBySelf and autoConnect read next time. The shared flags userOff,
 * userConnecting, mConnecting and sleepTime are static and read across classes.
 */
package com.newland.NlBluetooth.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;

import com.newland.NlBluetooth.BluetoothGlobal;
import com.newland.NlBluetooth.NlBlueToothGloab;
import com.newland.NlBluetooth.NlBluetooth;
import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.LogUtil;
import com.newland.NlBluetooth.util.PreferencesUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothService extends Service {
    /**
     * True only while mReceiver is registered, so registerReceiver does not register it twice and
     * onDestroy only unregisters what was registered.
     */
    private boolean recFlag = false;
    BluetoothReceiver mReceiver;
    /**
     * Static so MyBluetoothReceiver can clear it after each connect result; while it is true,
     * bond-state broadcasts are ignored.
     */
    public static boolean mConnecting = false;
    private BluetoothAdapter mBluetoothAdapter;
    private NlBluetooth nlBluetooth;

    @Override
    public void onCreate() {
        super.onCreate();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Seeds the shared state before the receiver is registered, since the receiver only sees
        // later changes: IDLE if the adapter is on, CLOSED if it is off.
        BluetoothGlobal.getInstance().setState(mBluetoothAdapter.isEnabled() ? Const.StatusEnum.BLUETOOTH_IDLE.value() : Const.StatusEnum.BLUETOOTH_CLOSED.value());
        registerReceiver();
        nlBluetooth = NlBlueToothGloab.getInstance();
        // Must come after nlBluetooth is assigned, because the autoConnect loop calls
        // nlBluetooth.connect.
        runBySelf();
    }

    /**
     * Re-read from preferences on each autoConnect call and set false by onDestroy; the loop
     * checks it on every pass.
     */
    private volatile boolean isAutoConnect = true;

    /**
     * Does nothing when no device name has been saved. Otherwise isBluetoothWifiNew on the name
     * picks the path: 0 gives blueType 2 and the local autoConnect loop, and any other value gives
     * blueType 1 and the stub's init. The ACL-disconnect handler later reads blueType to repeat
     * the same choice.
     */
    private void runBySelf() {
        String name = getLastConnectedName();
        if (!"".equals(name)) {
            if (BluetoothGlobal.isBluetoothWifiNew(name) == 0) {
                BluetoothGlobal.getInstance().setBlueType(2);
                autoConnect();
            } else {
                BluetoothGlobal.getInstance().setBlueType(1);
                BluetoothServiceAidlStub.getInstance().init();
            }
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mReceiver = new BluetoothReceiver();
        if (!recFlag) {
            registerReceiver(mReceiver, filter);
            recFlag = true;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and so runBySelf again.
        return Service.START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same singleton stub.
        return BluetoothServiceAidlStub.getInstance();
    }


    public class BluetoothReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each filtered action. Each branch writes BluetoothGlobal's
         * state before calling BluetoothController, so a callback that reads the state sees the
         * new value.
         */
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(actionString)) {
                // The default 0 matches none of the four adapter states tested below, so an intent
                // without the extra changes nothing.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (blueState == BluetoothAdapter.STATE_TURNING_ON) {
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_OPENING.value());
                    BluetoothController.getInstance().onStatusCallback(Const.StatusEnum.BLUETOOTH_OPENING);
                } else if (blueState == BluetoothAdapter.STATE_TURNING_OFF) {
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_CLOSING.value()); // 这时状态是：正在关闭...
                    BluetoothController.getInstance().onStatusCallback(Const.StatusEnum.BLUETOOTH_CLOSING);
                } else if (blueState == BluetoothAdapter.STATE_ON) {
                    //打开蓝牙后，立马引起自动连接
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_IDLE.value());
                    BluetoothController.getInstance().onStatusCallback(Const.StatusEnum.BLUETOOTH_IDLE);
                    // Reconnects only while userOff is false. The BOND_NONE branch sets it to
                    // true, and a CONNECT_SUCCESS handled by MyBluetoothReceiver sets it back to
                    // false.
                    if (!BluetoothGlobal.userOff)
                        runBySelf();

                } else if (blueState == BluetoothAdapter.STATE_OFF) {
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_CLOSED.value());// 这时状态是：关闭了
                    BluetoothController.getInstance().onStatusCallback(Const.StatusEnum.BLUETOOTH_CLOSED);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(actionString)) {
                if (BluetoothGlobal.getInstance().isConnected()) { // 当前正在通讯，过滤掉扫描操作
                    return;
                }
                BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_SEARCHING.value());// 这时状态是：正在扫描。。
                BluetoothController.getInstance().onStatusCallback(Const.StatusEnum.BLUETOOTH_SEARCHING);
            } else if (BluetoothDevice.ACTION_FOUND.equals(actionString)) {
                if(BluetoothGlobal.getInstance().isConnected()){ // 已经连上
                    return;
                }
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                //  设备名为空时使用MAC地址
                String deviceName = device.getName() == null ? mac : device.getName();
                BluetoothController.getInstance().onSearchCallback(mac, deviceName);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(actionString)) { // 扫描结束后，若当前未连接，则提示“扫描完成”
                if (BluetoothGlobal.getInstance().isConnected()) { // 已经连上
                    return;
                }
                BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_IDLE.value());// 这时状态是：空闲状态。
                BluetoothController.getInstance().onStatusCallback(Const.StatusEnum.BLUETOOTH_IDLE);
                BluetoothController.getInstance().onSearchFinishCB();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED // 成功配对后，才可以建立Socket连接，否则会失败
                    .equals(actionString)) {
                if (mConnecting) { // 已经在连接过程中了，不需要响应下面通知
                    return;
                }
                if (BluetoothGlobal.getInstance().isConnected()) { // 已经连上
                    return;
                }

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                String deviceName = device.getName() == null ? mac : device.getName();
                int bondState = device.getBondState();
                // 这里考虑一下，如果一只处在过程中，没有一个最终的状态，如何解锁当前被锁死的状态
                if (bondState == BluetoothDevice.BOND_BONDING) {
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_BONDING.value());
                    BluetoothController.getInstance().onStatusCallbackWithItem(Const.StatusEnum.BLUETOOTH_BONDING, deviceName, mac);
                    LogUtil.e("正在配对...");
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_NONE.value());// 这时状态是：还未配对
                    BluetoothController.getInstance().onStatusCallbackWithItem(Const.StatusEnum.BLUETOOTH_NONE, deviceName, mac);
                    LogUtil.e("未配对");
                    try {
                        // Set before the disconnect so that the adapter-on and ACL-disconnect
                        // handlers, which check userOff, do not start an automatic reconnect to a
                        // device that is no longer paired.
                        BluetoothGlobal.userOff = true;
                        BluetoothServiceAidlStub.getInstance().disconnect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (bondState == BluetoothDevice.BOND_BONDED) {// 已经配对
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_BONDED.value());// 这时状态是：已配对
                    BluetoothController.getInstance().onStatusCallbackWithItem(Const.StatusEnum.BLUETOOTH_BONDED, deviceName, mac);
                    LogUtil.e("配对中-->已配对");
                    try {
                        LogUtil.e("配对 尝试主动连");
                        // Pairing is complete, so the stub is asked to connect at once, using the
                        // same name-or-MAC fallback as the search branch.
                        BluetoothServiceAidlStub.getInstance().startBluetoothConn(deviceName, mac);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(actionString)) {
                //收到ACL断开广播后处理断开
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                //  设备名为空时使用MAC地址
                String deviceName = device.getName() == null ? mac : device.getName();
                int bondState = device.getBondState();
                // Only a drop from a bonded device is handled; for any other bond state this
                // broadcast changes nothing.
                if (bondState == BluetoothDevice.BOND_BONDED){
                    LogUtil.i("收到断开广播，正在断开。。。" + deviceName);
                    // Both NlBluetooth instances are disconnected and the connected flag is
                    // cleared before reconnecting, so discovery and bond broadcasts are acted on
                    // again while disconnected.
                    nlBluetooth.disconnect();
                    NlBlueToothGloab.getInstance2().disconnect();
                    BluetoothGlobal.getInstance().setConnected(false);
                    BluetoothGlobal.getInstance().setState(Const.StatusEnum.BLUETOOTH_DISCONNECTED.value());
                    BluetoothController.getInstance().onStatusCallbackWithItem(Const.StatusEnum.BLUETOOTH_DISCONNECTED, deviceName, mac);
                    // Repeats runBySelf's choice without reading the saved name again: blueType 1
                    // goes through the stub's init, and any other value goes through autoConnect.
                    // A true userOff suppresses both.
                    if(BluetoothGlobal.getInstance().getBlueType() == 1 ){
                        if(!BluetoothGlobal.userOff)
                        BluetoothServiceAidlStub.getInstance().init();
                    }else {
                        if(!BluetoothGlobal.userOff)
                        autoConnect();
                    }
                }
            }
        }
    }

    /**
     * Wait in ms after a failed try. Static so MyBluetoothReceiver can reset it to 1000 after a
     * success; MyTimerTask raises it while a loop runs.
     */
    public static long sleepTime = 1000L;
    /**
     * Set before the task is queued, not only inside it, so an autoConnect call made before the
     * pool thread starts returns early instead of starting a second loop.
     */
    private volatile boolean isRunning = false;

    private void autoConnect() {
        final String lastConnectedDeviceString = getLastConnectedAddress();
        if (isRunning)
            return;

        // The AUTO preference defaults to true, and MyBluetoothReceiver writes true after each
        // successful connect.
        isAutoConnect = PreferencesUtils.getBoolean(BluetoothService.this, PreferencesUtils.AUTO, true);
        if (!isAutoConnect)
            return;

        if (!lastConnectedDeviceString.isEmpty()) {
            // Cleared here so the loop only stops for a manual connect flagged after this point.
            BluetoothGlobal.userConnecting = false;
            // getRemoteDevice accepts only upper-case hex addresses, so a saved lower-case address
            // is converted first. The loop starts only if this device is already bonded; otherwise
            // the method returns without retrying.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastConnectedDeviceString.toUpperCase());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                isRunning = true;
                BluetoothGlobal.getInstance().getGlobalThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        startTimer();
                        LogUtil.i("start auto connect");
                        // Retries every sleepTime ms (stepped up by MyTimerTask) until a connect
                        // succeeds, the user connects by hand, the adapter is turned off or the
                        // service is destroyed. No retry limit applies.
                        do {
                            isRunning = true;
                            // The stop flags are checked only at the top of each pass, so stopping
                            // can lag by up to sleepTime, which can reach ten minutes.
                            if (BluetoothGlobal.userConnecting) {
                                LogUtil.e("自动连接中，用户手动连接，退出自动连");
                                stopTimer();
                                break;
                            }
                            if (!mBluetoothAdapter.isEnabled()) {
                                LogUtil.e("跳出自动连接（蓝牙关闭）");
                                stopTimer();
                                break;
                            }
                            if (!isAutoConnect) {
                                LogUtil.e("跳出自动连接（服务已销毁）");
                                break;
                            }
                            String deviceName = device.getName() == null ? lastConnectedDeviceString : device.getName();
                            // Blocks this pool thread until connect returns; its result decides
                            // which broadcast is sent.
                            boolean result = nlBluetooth.connect(deviceName, lastConnectedDeviceString);
                            if (!result) {
                                Intent intent = new Intent("com.newland.landlinecom.action.CONNECT_FAILED");
                                // The explicit component sends the result to MyBluetoothReceiver,
                                // which updates the state and callbacks; this service itself never
                                // calls setConnected(true).
                                intent.setComponent(new ComponentName(BluetoothService.this, MyBluetoothReceiver.class));
                                intent.putExtra("name", deviceName);
                                intent.putExtra("mac", lastConnectedDeviceString);
                                sendBroadcast(intent, "com.newland.bluetoothcontrol.permissions.BLUE_BROADCAST");
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent("com.newland.landlinecom.action.CONNECT_SUCCESS");
                                intent.setComponent(new ComponentName(BluetoothService.this, MyBluetoothReceiver.class));
                                intent.putExtra("name", deviceName);
                                intent.putExtra("mac", lastConnectedDeviceString);
                                sendBroadcast(intent, "com.newland.bluetoothcontrol.permissions.BLUE_BROADCAST");
                                // Success stops the timer, but sleepTime goes back to 1000 only in
                                // MyBluetoothReceiver.
                                stopTimer();
                                break;
                            }
                        } while (true);
                        // Reached on every exit from the loop, so a later autoConnect call can
                        // start a new loop.
                        isRunning = false;
                        LogUtil.i("end auto connect");
                    }
                });
            }
        }
    }

    private static final String CONNECTED_DEVICE_FILE_NAME = "/last_device_name";
    private static final String CONNECTED_DEVICE_FILE = "/last_device";

    /**
     * Key written by MyBluetoothReceiver.saveConnectedDevice. runBySelf treats "" as "nothing
     * saved".
     */
    private String getLastConnectedName() {
        return PreferencesUtils.getString(this, "name");

    }


    private String getLastConnectedAddress() {
        return PreferencesUtils.getString(this, "address");
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("service onDestroy");
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards it; discovery is cancelled in the same step.
        if (recFlag) {
            recFlag = false;
            unregisterReceiver(mReceiver);
            mBluetoothAdapter.cancelDiscovery();
        }
        // Ends a running autoConnect loop at its next pass.
        isAutoConnect = false;
        stopTimer();
    }


    /*******自动连接计时的代码块***********************/

    private static Timer mTimer;
    private static MyTimerTask mTimerTask;

    /**
     * interval is the delay before the first MyTimerTask run (2 minutes), and tenInterval is the
     * period of later runs (10 minutes).
     */
    private long interval = 1000 * 60 * 2;
    private long tenInterval = 1000 * 60 * 10;

    protected void startTimer() {
        // Called by the loop thread each time a loop starts; the new Timer replaces the static
        // mTimer.
        mTimer = new Timer();
        mTimerTask = new MyTimerTask();
        mTimer.schedule(mTimerTask, interval, tenInterval);
    }

    /**
     * Raises sleepTime over time. Starting from 1000, the run at 2 minutes sets it to 60000,
     * giving one try a minute. The run at 12 minutes sets it to 600000 and cancels the timer, so
     * tries continue every 10 minutes. If sleepTime is not 1000 when a loop starts, because no
     * success reset it, the first run already sets 600000 and stops the timer.
     */
    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            if (sleepTime == 1000) {
                sleepTime = 60 * 1000;
            } else {
                sleepTime = 10 * 60 * 1000;
                stopTimer();
            }
        }
    }

    /**
     * Timer.cancel also drops the pending task. Setting mTimer to null makes a repeat call, such
     * as one from onDestroy after the loop has already stopped the timer, do nothing.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    /*******自动连接计时的代码块***********************/
}

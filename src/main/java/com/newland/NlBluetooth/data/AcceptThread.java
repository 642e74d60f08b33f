/*
 * Runs one blocking accept per channel type on the server socket held by the NlBlueToothGloab
 * holders, keeping one thread per type in a static map. newInstance closes the previous thread's
 * socket and interrupts it before registering a fresh, unstarted thread. When accept returns, run
 * removes itself from the map only if it is still the registered entry. A successful accept on the
 * DATA channel sets the global connected flag.
 */
package com.newland.NlBluetooth.data;

import android.bluetooth.BluetoothServerSocket;

import com.newland.NlBluetooth.BluetoothGlobal;
import com.newland.NlBluetooth.NlBlueToothGloab;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 监听连接事件
 *
 */
public class AcceptThread extends Thread {

    public static final String TAG = "AcceptThread";

    private final String deviceAddr;
    private BluetoothServerSocket mmServerSocket = null;
    private int channelType;

    private AcceptThread(String deviceAddr, int type) {

        this.deviceAddr = deviceAddr;
        channelType = type;
    }

    /**
     * Every check-and-replace on this map runs under the AcceptThread.class lock, which the
     * synchronized static methods and the block in run share.
     */
    private static Map<Integer, AcceptThread> threadMap = new ConcurrentHashMap<Integer, AcceptThread>();


    /**
     * Returns the new thread unstarted, so the caller must call start(). Errors while cancelling
     * the old thread are only printed, so the replacement always goes ahead.
     */
    public synchronized static AcceptThread newInstance(String deviceAddr, int type) {
        AcceptThread thread = threadMap.get(type);
        if (thread != null) {
            try {
                thread.cancel();
                thread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        thread = new AcceptThread(deviceAddr, type);
        threadMap.put(type, thread);
        return thread;
    }

    public synchronized static AcceptThread getInstance(int channelType) {
        return threadMap.get(channelType);
    }

    @Override
    public void run() {
        // 运行我们的Accept线程
        LogUtil.e("回连线程开启：" + channelType);
        boolean isConnected = false;
        // With blue type 2 the thread returns at once without accepting, and its map entry stays
        // until newInstance replaces it.
        if (BluetoothGlobal.getInstance().getBlueType() == 2)
            return;

        // The DATA channel uses the getInstance2 holder; the else branch covers every other type
        // with getInstance.
        if (channelType == Const.ChannelType.DATA) {
            mmServerSocket = NlBlueToothGloab.getInstance2().mmServerSocket;
            isConnected = NlBlueToothGloab.getInstance2().startAccept();
        } else {
            mmServerSocket = NlBlueToothGloab.getInstance().mmServerSocket;
            isConnected = NlBlueToothGloab.getInstance().startAccept();
        }
        if (isConnected && channelType == Const.ChannelType.DATA) {
            BluetoothGlobal.getInstance().setConnected(true);
        }
        // Example: if A was replaced by B, A finds B in the map and leaves it, so a late-finishing
        // old thread never evicts its successor.
        synchronized (AcceptThread.class) {
            AcceptThread thread = threadMap.get(channelType);
            if (thread == this) {
                threadMap.remove(channelType);
                LogUtil.d("remove:" + channelType + " thread:" + thread);
            }
        }
        LogUtil.e("回连线程结束：" + channelType);

    }

    /**
     * Re-reads the socket from the holder instead of using the field, so it also works before run
     * has copied it.
     */
    public void cancel() {
        try {
            if (channelType == Const.ChannelType.DATA) {
                mmServerSocket = NlBlueToothGloab.getInstance2().mmServerSocket;
            } else {
                mmServerSocket = NlBlueToothGloab.getInstance().mmServerSocket;
            }
            if (mmServerSocket != null)
                mmServerSocket.close();
            mmServerSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

}

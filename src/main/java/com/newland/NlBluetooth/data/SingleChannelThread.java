/*
 * Polls one serial port through the NlBlueToothGloab holder while the global Bluetooth state
 * reports connected, or ports 0 and 8 together when built with port -1. Each loop pass calls
 * bluetoothWifiReadLen once per port. On a port's first pass that method clears the port and, for
 * the results that call for it, opens it. After that it either writes the oldest packet queued by
 * send or reads whatever length the port reports and hands it to
 * BluetoothController.onDataReceive. A static instance and a static running flag let newInstance
 * refuse while a run is active. cancel stops the loop, drops the queue and clears the instance.
 */
package com.newland.NlBluetooth.data;

import com.newland.NlBluetooth.BluetoothGlobal;
import com.newland.NlBluetooth.NlBlueToothGloab;
import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.listener.OnDataReceiveListener;
import com.newland.NlBluetooth.util.Dump;
import com.newland.NlBluetooth.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingleChannelThread extends Thread {

    private static SingleChannelThread instance = null;
    private int port = 0;
    private OnDataReceiveListener dataListener;

    private SingleChannelThread(int port) {
        this.port = port;
    }

    public static SingleChannelThread getInstance() {
        return instance;
    }

    /**
     * Returns null while a run is active. Otherwise it cancels the old instance, which also
     * empties the shared send queue, and returns a new unstarted thread.
     */
    public synchronized static SingleChannelThread newInstance(int port) {
        LogUtil.e("SingleChannelThread 开启");
        if ( running ){
            LogUtil.e("SingleChannelThread on run" );
            return null;
        }
        if ( instance != null )
            instance.cancel();

        SingleChannelThread thread = new SingleChannelThread( port );
        instance = thread;
        return thread;
    }

    /**
     * The queue is static and created on first use. send only enqueues and returns true; the poll
     * loop later writes one packet per call of bluetoothWifiReadLen.
     */
    public boolean send(byte[] data) {
        synchronized ( sendLock) {
            if (sendDataList != null) {
                sendDataList.add( data );
            } else {
                sendDataList = new ArrayList<>();
                sendDataList.add(data);
            }
        }
        return true;
    }
    private static List<byte[]> sendDataList;

    /**
     * Static, so newInstance can tell whether any instance's loop is still running.
     */
    private static boolean running = false;

    @Override
    public void run() {
        super.run();
        running = true;
        BluetoothController.getInstance().onThreadState(running);
        // Ends when cancel clears running or the global state reports disconnected. With port -1
        // each pass polls port 0 and then port 8, and a read on either one is followed by its own
        // 200 ms sleep.
        while (running) {
            if (BluetoothGlobal.getInstance().isConnected()) {
                try {
                    if (port == -1) {
                        bluetoothWifiReadLen(0, 200);
                        bluetoothWifiReadLen(8, 200);
                    } else {
                        bluetoothWifiReadLen(port, 200);
                    }
                } catch (InterruptedException e) {
                    // cancel interrupts the sleep; the loop then sees running as false and exits.
                    e.printStackTrace();
                }
            } else {
                running = false;
                break;
            }
        }
        LogUtil.e("SingleChannelThread 结束");
        BluetoothController.getInstance().onThreadState(false);
    }

    private Object sendLock = new Object();
    /** Ports whose first pass has run; port -1 serves two. */
    private Set<Integer> firstPassDone = new HashSet<Integer>();
    StringBuffer outLen = new StringBuffer();
    byte[] outReceive;
    int ret = -1;
    /**
     * length is a field, so it keeps its last value when outLen is empty or does not parse.
     */
    int length;
    private int timeOut = 10 * 1000;

    private void bluetoothWifiReadLen(int mport, int sleepTime) throws InterruptedException {
        // Runs on each port's first pass only. A clear result of 0 means the port is already open,
        // and -4 or -1 means it must be opened at 115200 baud, 8 data bits, no parity, 1 stop bit.
        // If opening fails, the thread stops.
        if (firstPassDone.add(mport)) {
            ret = NlBlueToothGloab.getInstance().portClrBuf(mport);
            LogUtil.e("portClrBuf: " + ret);
            // A 0 result reports the port open and falls through to send or read in the same pass.
            // After a successful open the method returns, so I/O on that port waits for the next
            // pass.
            if (ret == 0) {
                BluetoothController.getInstance().onOpenPortStatus(mport, true);
            }
            if (ret == -4 || ret == -1) {
                ret = NlBlueToothGloab.getInstance().portOpen(mport, "115200,8,N,1");
                LogUtil.e("portOpen: 打开串口：" + ret);
                if (ret == 0) {
                    BluetoothController.getInstance().onOpenPortStatus(mport, true);
                } else {
                    BluetoothController.getInstance().onOpenPortStatus(mport, false);
                    LogUtil.e("读写线程停止!");
                    BluetoothController.getInstance().onThreadState(false);
                    // cancel clears running, so run's loop ends after this call returns.
                    cancel();
                }
                return;
            }
        }
        // Sending takes priority: while packets are queued, each call writes one packet and
        // returns without reading or sleeping. Example with port -1: the call for port 0 writes
        // the head packet to ports 0 and 8 and removes it, and the following call for port 8
        // handles the next packet.
        synchronized (sendLock) {
            if (sendDataList != null) {
                if (sendDataList.size() > 0) {
                    LogUtil.d("待发送数据还有" + sendDataList.size());
                    LogUtil.d("wifi版底座发送数据:" + port + "  " + new String(sendDataList.get(0)));
                    if (port == -1) {
                        NlBlueToothGloab.getInstance().portWrite(0, sendDataList.get(0).length,
                                sendDataList.get(0));
                        NlBlueToothGloab.getInstance().portWrite(8, sendDataList.get(0).length,
                                sendDataList.get(0));
                    } else {
                        NlBlueToothGloab.getInstance().portWrite(port, sendDataList.get(0).length,
                                sendDataList.get(0));
                    }
                    if (sendDataList.size() > 0) {
                        sendDataList.remove(0);
                    }
                    return;
                }
            }
        }
        ret = NlBlueToothGloab.getInstance().portReadLen(mport, outLen);
        LogUtil.e("portReadLen: " + ret + "数据长度 : " + outLen.toString());
        try {
            if (!"".equals(outLen.toString())) {
                length = Integer.valueOf(outLen.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns before the sleep, so the next poll follows at once.
        if (ret == -1) {
            LogUtil.d("判断蓝牙readlen == -1");
            return;
        }
        // Negative lengths become 0. A fresh array is made on each call because it is handed on to
        // the controller.
        if (length < 0) {
            length = 0;
        }
        outReceive = new byte[length];
        if (length > 0) {
            NlBlueToothGloab.getInstance().portRead(mport, length, timeOut, outLen, outReceive);
            try {
                // outLen now holds the count that portRead reports. Data is passed on only when
                // that count parses above 0, and parse errors are dropped.
                if (Integer.valueOf(outLen.toString()) > 0) {
                    LogUtil.e("run: " + Dump.getHexDump(outReceive));
                    BluetoothController.getInstance().onDataReceive(mport, outReceive);
                }
            } catch (Exception e) {
            }
        }
        // The sleep runs only after a read attempt, never after a send, a port open or a -1 length
        // result.
        Thread.sleep(sleepTime);
    }

    /**
     * Stops the loop and drops queued packets. It also forgets the first passes so a new run clears
     * or opens the ports again, and it interrupts a sleeping poll.
     */
    public void cancel() {
        running = false;
        firstPassDone.clear();
        synchronized (sendLock) {
            if (sendDataList != null) {
                sendDataList.clear();
            }
        }
        interrupt();
        // Clearing instance makes getInstance return null until newInstance runs again.
        if ( instance != null )
            instance = null;
    }

    public void setDataListener(OnDataReceiveListener dataListener) {
        this.dataListener = dataListener;
    }
}

/*
 * Owns one connected Bluetooth socket per channel type, reading it on its own thread while other
 * threads send through write. A static map holds the current thread per channel type: newInstance
 * removes and cancels the previous one before registering a new one, and cancel removes an entry
 * only while it still maps to that instance. run reads up to 1024 bytes at a time until end of
 * stream or an exception. DATA-channel chunks go to BluetoothController.onDataReceive with 0 as
 * the port, and chunks from other channels go to the listener set at construction or by
 * addOnceCommandReceive.
 */
package com.newland.NlBluetooth.data;

import android.bluetooth.BluetoothSocket;

import com.newland.NlBluetooth.control.BluetoothController;
import com.newland.NlBluetooth.listener.IReceListener;
import com.newland.NlBluetooth.listener.OnDataReceiveListener;
import com.newland.NlBluetooth.util.Const;
import com.newland.NlBluetooth.util.Dump;
import com.newland.NlBluetooth.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 此线程监听收到数据信息
 *
 */
public class ConnectedThread extends Thread {

    public static final String TAG = "ConnectedThread";
    private final int mChannelType;

    private static Map<Integer, ConnectedThread> threadMap = new ConcurrentHashMap<Integer, ConnectedThread>();

    /**
     * Removes the old thread from the map and closes its socket, which makes its blocked read
     * throw so its loop ends; the new thread is returned unstarted and the caller must start it.
     */
    public final static synchronized ConnectedThread newInstance(BluetoothSocket socket, IReceListener listener, int channelType) {
        ConnectedThread currentThread = threadMap.get(channelType);
        if (currentThread != null) {
            LogUtil.d("currentThread is not null");

            threadMap.remove(channelType);
            currentThread.cancel();
        }
        currentThread = new ConnectedThread(socket, listener, channelType);
        threadMap.put(channelType, currentThread);
        return currentThread;
    }

    private BluetoothSocket mmSocket = null;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;

    private IReceListener listener;

    /**
     * Replaces the listener that run hands each later non-DATA chunk to.
     */
    public void addOnceCommandReceive(IReceListener listener) {
        this.listener = listener;
    }

    private OnDataReceiveListener dataListener;

    private ConnectedThread(BluetoothSocket socket, IReceListener listener, int channelType) {
        mmSocket = socket;
        this.listener = listener;
        mChannelType = channelType;
        // The stream fields are final, so temporaries let an IOException leave them null while
        // each field is still assigned exactly once.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // 得到蓝牙连接的输入输出流,进行数据的收发
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    public final static synchronized ConnectedThread getInstance(int channelType) {
        return threadMap.get(channelType);
    }

    public void run() {
        byte[] buffer = new byte[1024];

        try {
            // 监听输入流,进行数据解析
            while (true) {
                int bytes = mmInStream.read(buffer);
                LogUtil.d("read bytes:" + bytes + " channelType:" + mChannelType);
                if (bytes == -1) {
                    break;
                }
                byte[] data = null;

                // Example: a 20-byte read is copied into a new 20-byte array, while a full
                // 1024-byte read passes the shared buffer itself, whose contents the next read
                // overwrites.
                if (bytes != buffer.length) {
                    data = new byte[bytes];
                    System.arraycopy(buffer, 0, data, 0, bytes);
                } else {
                    data = buffer;
                }
                if (mChannelType == Const.ChannelType.DATA) {
                    LogUtil.e("透传：" + Dump.getHexDump(data));
                    BluetoothController.getInstance().onDataReceive(0, data);

                } else {
                    LogUtil.d("命令模式返回：" + Dump.getHexDump(data));
                    if (listener != null)
                        listener.receive(data);
                }
            }
        } catch (Exception e) {
            // Any exception, including the IOException raised when cancel closes the socket, ends
            // the loop after being printed.
            e.printStackTrace();
        }
        LogUtil.e("读取数据线程关闭" + mChannelType);
    }

    /**
     * Writes on the caller's thread, not the reader thread; returns false once cancel has nulled
     * the socket or when the write throws.
     */
    public boolean write(byte[] bytes) {
        if (mmSocket == null) {
            return false;
        }
        try {
            mmOutStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void cancel() {
        LogUtil.d("ConnectedThread cancel");
        // The two-argument remove deletes the entry only while it maps to this instance, so
        // cancelling a replaced thread keeps its successor registered.
        if (threadMap.remove(mChannelType, this)) {
            LogUtil.d("ConnectedThread cancel remove");
        }
        // mmSocket is set to null only after close succeeds; close errors are ignored.
        if (mmSocket != null) {
            try {
                mmSocket.close();
                mmSocket = null;
            } catch (IOException e) {
            }
        }
    }

    public void setDataListener(OnDataReceiveListener dataListener) {
        this.dataListener = dataListener;
    }
}

package com.newland.NlBluetooth.listener;

/**
 * Same byte[] payload shape as IReceListener.receive.
 */
public interface OnDataReceiveListener {
    /**
     * 接收数据
     * @param bs 数据
     */
    void onDataReceive(byte [] bs);
}

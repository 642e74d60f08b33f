// 蓝牙状态、搜索和数据回调
package com.newland.NlBluetooth.aidl;

interface OnSearchListener {
    void onDeviceFound(String name, String mac);
    void onFinish();
    void onStatusChange(int newState, int oldState, String name, String mac);
    void onDataReceive(int port, in byte[] data);
    void onOpenPortStatus(int port, boolean isOpen);
    void onThreadState(boolean isRunning);
}

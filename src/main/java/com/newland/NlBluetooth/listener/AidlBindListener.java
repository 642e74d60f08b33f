package com.newland.NlBluetooth.listener;

/**
 *
 * @class AidlBindListener
 * @description 远程服务绑定监听
 */
public interface AidlBindListener {
    /**
     * Called with no arguments, so implementers learn only that the binding happened.
     */
    void onBind();
}

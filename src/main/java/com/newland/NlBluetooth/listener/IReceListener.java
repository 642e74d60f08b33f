package com.newland.NlBluetooth.listener;

/**
 * 处理蓝牙SDK层返回的数据
 *
 */
public interface IReceListener {
   /**
    * 接收数据
    * @param bs 数据
    */
   void receive(byte[] bs);
}

/*
 * Shared constants for the Bluetooth code: the ids of the two channel types, service and connect
 * broadcast action strings, the keys for values carried in broadcasts, and Bluetooth status codes
 * kept twice, once as plain ints in StatusConst and once as StatusEnum. The two status forms use
 * the same numbers, so a code added or changed in one must be changed in the other to stay in
 * step.
 */
package com.newland.NlBluetooth.util;

/**
 * 这里包含一个应用中共用的常量
 *
 */
public class Const {

    //蓝牙通道定义
    public static class ChannelType{
        //数据通道
        public static final int DATA = 0x01;
        //指令通道
        public static final int COMMAND = 0x02;
    }

    //绑定数据服务的Action
    public static final String SERVICE_ACTION = "com.newland.NlBluetooth.service.Control";
    public static final String DATA_SERVICE_ACTION = "com.newland.NlBluetooth.service.data";


    //广播参数KEY
    public static final String JSON_KEY = "KEY";
    /**
     * VALUE through VALUE3 are separate keys, so one broadcast can carry up to four values beside
     * KEY.
     */
    public static final String JSON_VALUE = "VALUE";
    public static final String JSON_VALUE1 = "VALUE1";
    public static final String JSON_VALUE2 = "VALUE2";
    public static final String JSON_VALUE3 = "VALUE3";

    //连接成功广播
    public static final String ACTION_CONNECT_SUCCESS="com.newland.landlinecom.action.CONNECT_SUCCESS";
    //连接失败广播
    public static final String ACTION_CONNECT_FAILED="com.newland.landlinecom.action.CONNECT_FAILED";
    public static final String BROADCAST_PERMISSION_BLUE = "com.newland.bluetoothcontrol.permissions.BLUE_BROADCAST";


    /**
     * The codes run from 0 to 14 with no gaps or repeats, so each int names exactly one state.
     */
    public static final class StatusConst {

        /** 未知状态 */
        public static final int BLUETOOTH_UNKNOWN = 0;
        /** 蓝牙关闭状态 */
        public static final int BLUETOOTH_CLOSED = 1;
        /** 蓝牙正在关闭 */
        public static final int BLUETOOTH_CLOSING = 2;
        /** 蓝牙正在打开 */
        public static final int BLUETOOTH_OPENING = 3;
        /** 蓝牙开启且空闲状态 */
        public static final int BLUETOOTH_IDLE = 4;
        /** 搜索设备状态 */
        public static final int BLUETOOTH_SEARCHING = 5;
        /** 连接中状态 */
        public static final int BLUETOOTH_CONNECTING = 6;
        /** 连接状态 */
        public static final int BLUETOOTH_CONNECTED = 7;
        /** 等待状态 */
        public static final int BLUETOOTH_WAITING = 8;
        /** 连接中状态 */
        public static final int BLUETOOTH_COMMAND_CONNECTING = 9;

        /**
         * The three bond states take 10 to 12, right after the command-channel connecting state at
         * 9.
         */
        public static final int BLUETOOTH_BOND_BONDING = 10;
        public static final int BLUETOOTH_BOND_NONE = 11;
        public static final int BLUETOOTH_BOND_BONDED = 12;

        public static final int BLUETOOTH_CONNECT_FAIL = 13;

        public static final int BLUETOOTH_DISCONNECTED = 14;
    }

    /**
     * Each constant carries the same number as the StatusConst field of matching meaning, though
     * some names differ, such as BLUETOOTH_BONDING for BLUETOOTH_BOND_BONDING and
     * BLUETOOTH_CON_FAIL for BLUETOOTH_CONNECT_FAIL.
     */
    public enum StatusEnum {

        /** 未知状态 */
        BLUETOOTH_UNKNOWN(0),
        /** 蓝牙关闭状态 */
        BLUETOOTH_CLOSED(1),
        /** 蓝牙正在关闭 */
        BLUETOOTH_CLOSING(2),
        /** 蓝牙正在打开 */
        BLUETOOTH_OPENING(3),
        /** 蓝牙开启且空闲状态 */
        BLUETOOTH_IDLE(4),
        /** 搜索设备状态 */
        BLUETOOTH_SEARCHING(5),
        /** 连接中状态 */
        BLUETOOTH_CONNECTING(6),
        /** 连接状态 */
        BLUETOOTH_CONNECTED(7),
        /** 等待状态 */
        BLUETOOTH_WAITING(8),

        BLUETOOTH_BONDING(10),
        BLUETOOTH_NONE(11),
        BLUETOOTH_BONDED(12),

        BLUETOOTH_CON_FAIL(13),
        /**
         * Declared out of numeric order, so ordinal() and the code differ: this constant has
         * ordinal 13 but value 9, and BLUETOOTH_BONDING has ordinal 9 but value 10.
         */
        BLUETOOTH_COMMAND_CONNECTING(9),
        BLUETOOTH_DISCONNECTED(14);

        private int value;

        private StatusEnum(int value) {
            this.value = value;
        }

        /**
         * Use this, not ordinal(), to get the number that matches StatusConst.
         */
        public int value() {
            return value;
        }
    }

}

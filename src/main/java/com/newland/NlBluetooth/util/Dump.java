/*
 * Formats bytes as upper-case hex pairs joined by single spaces for log lines; masking with 0xff
 * prints a byte such as -1 as FF, not FFFFFFFF.
 */
package com.newland.NlBluetooth.util;

/**
 * 字节数据转十六进制文本，用于日志
 */
public class Dump {

    /**
     * Two hex digits per byte, separated by spaces, e.g. "FE 01 0A". Null gives "".
     */
    public static String getHexDump(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}

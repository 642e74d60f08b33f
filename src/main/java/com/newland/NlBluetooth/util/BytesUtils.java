/*
 * Byte-array helpers: negated flips every bit, e.g. 0x0F to 0xF0. xor combines two arrays byte by
 * byte over the shorter length, so 3 and 5 bytes give 3. compareBytes compares contents with
 * Arrays.equals.
 */
package com.newland.NlBluetooth.util;

import java.util.Arrays;

/**
 * 字节数组运算，用于数据通道的认证
 */
public class BytesUtils {

    /** 按位取反 */
    public static byte[] negated(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) ~data[i];
        }
        return result;
    }

    /** 逐字节异或，长度取较短者 */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /** 内容是否相同 */
    public static boolean compareBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}

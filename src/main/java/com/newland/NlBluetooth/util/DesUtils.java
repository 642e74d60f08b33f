/*
 * Encrypts and decrypts raw byte arrays with single DES or triple DES in ECB mode with no padding.
 * Because nothing is padded, the data length must be a multiple of 8 bytes, or doFinal throws. The
 * 3DES methods first pass the key through build3DesKey, so they accept a 16- or 24-byte key. Every
 * method rethrows any failure to the caller instead of returning a partial result.
 */
package com.newland.NlBluetooth.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {

    public static byte[] encrypt3DESNoPadding( byte[] srcData, byte[] key ) throws Exception {
        try {
            // The spec always gets a 24-byte key here, because build3DesKey has already expanded
            // or rejected the input.
            SecretKey deskey = new SecretKeySpec( build3DesKey(key),
                    "DESede/ECB/NoPadding" ); // 生成密钥
            Cipher c = Cipher.getInstance( "DESede/ECB/NoPadding" ); // 实例化负责加密/解密的Cipher工具类
            c.init( Cipher.ENCRYPT_MODE, deskey ); // 初始化为加密模式
            return c.doFinal( srcData );
        } catch ( Exception e ) {
            e.printStackTrace();
            // After the trace is printed, the same exception is rethrown, so the caller must still
            // handle it.
            throw e;
        }
    }

    public static byte[] encryptDESNoPadding( byte[] srcData, byte[] key ) throws Exception {
        try {
            // The key is used exactly as given; a single-DES key must be 8 bytes, and a wrong
            // length fails when the cipher is initialised.
            SecretKey deskey = new SecretKeySpec( key, "DES/ECB/NoPadding" ); // 生成密钥
            Cipher c = Cipher.getInstance( "DES/ECB/NoPadding" ); // 实例化负责加密/解密的Cipher工具类
            c.init( Cipher.ENCRYPT_MODE, deskey ); // 初始化为加密模式
            return c.doFinal( srcData );
        } catch ( Exception e ) {
            throw e;
        }
    }

	/* 不进行填充 */
    public static byte[] decryptDESNoPadding( byte[] crypData, byte[] key ) throws Exception {
        try {
            SecretKey deskey = new SecretKeySpec( key, "DES/ECB/NoPadding" ); // 生成密钥
            Cipher c = Cipher.getInstance( "DES/ECB/NoPadding" ); // 实例化负责加密/解密的Cipher工具类
            c.init( Cipher.DECRYPT_MODE, deskey ); // 初始化为解密模式
            // crypData must be whole 8-byte blocks, because no padding is stripped.
            return c.doFinal( crypData );
        } catch ( Exception e ) {
            e.printStackTrace();
            throw e;
        }
    }

    /* 不进行填充 */
    public static byte[] decrypt3DESNoPadding( byte[] crypData, byte[] key ) throws Exception {
        try {
            SecretKey deskey = new SecretKeySpec( build3DesKey(key),
                    "DESede/ECB/NoPadding" ); // 生成密钥
            Cipher c = Cipher.getInstance( "DESede/ECB/NoPadding" ); // 实例化负责加密/解密的Cipher工具类
            c.init( Cipher.DECRYPT_MODE, deskey ); // 初始化为解密模式
            return c.doFinal( crypData );
        } catch ( Exception e ) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Turns a two-part key K1 K2 into K1 K2 K1 and copies a 24-byte key unchanged; for example,
     * input bytes 0 to 15 give bytes 0 to 15 followed by bytes 0 to 7.
     */
    public static byte[] build3DesKey( byte[] keyBytes ) {
        byte[] key3Des = new byte[24];
        if ( keyBytes.length == 16 ) {
            System.arraycopy( keyBytes, 0, key3Des, 0, keyBytes.length );
            // Copies the first 8 bytes into positions 16 to 23, so K1 is repeated as the third
            // part.
            System.arraycopy( keyBytes, 0, key3Des, 16, 8 );
        } else if ( keyBytes.length == 24 ) {
            System.arraycopy( keyBytes, 0, key3Des, 0, keyBytes.length );
        } else {
            // Any other length is rejected; a null array fails earlier with a NullPointerException
            // when its length is read.
            throw new IllegalArgumentException( "Des3Encrypt only support keylength:16,24" );
        }
        return key3Des;
    }



}

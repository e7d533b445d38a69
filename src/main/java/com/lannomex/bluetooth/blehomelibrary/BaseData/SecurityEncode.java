package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.bluetooth.BluetoothAdapter;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

/*
*字节转换, 校验与协议加密
* */
public class SecurityEncode {
    private static final Random random = new Random();

    //int -> 4字节, 高位在前
    public static byte[] int2Byte(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    //long -> 8字节, 高位在前
    public static byte[] long2Byte(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    //short -> 2字节, 高位在前
    public static byte[] Short2Byte(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    //4字节(高位在前) -> int
    public static int byteToInt2(byte[] value) {
        return ByteBuffer.wrap(value, 0, 4).getInt();
    }

    //4字节顺序颠倒
    public static int palm_swap32(int value) {
        return Integer.reverseBytes(value);
    }

    //十六进制字符串
    public static String byteToString(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    //蓝牙地址 XX:XX:XX:XX:XX:XX
    public static boolean VerifyMac(String mac) {
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }

    public static byte[] GetMD5CodeForByte(String value) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(value.getBytes());
    }

    //GB2312 名称, 同 LannomexProtocol.getUserName (最多13字节)
    public static String BytearrayToGB2312(byte[] value) {
        LannomexProtocol protocol = new LannomexProtocol((byte) 0, (byte) 0, (byte) 0);
        System.arraycopy(value, 0, protocol.frameData, 1, value.length);
        return protocol.getUserName();
    }

    //4字节(低位在前)秒数, 自2015-01-01起
    public static Date BytearrayToDate(byte[] value) {
        return new Date(LannomexProtocolOperate.callSumTime(palm_swap32(byteToInt2(value))));
    }

    //门禁二维码时间: 4字节(低位在前)秒数, 自2015-01-01 00:00 +08:00起
    public static byte[] GetAnlcokTime(Date value) {
        return LannomexProtocolOperate.GetTimeByte(new Date(1420041600000L), value);
    }

    /**
     * Keystream for a 20-byte frame AA 5A .. A5. k[0] and k[1] are a random seed; the frame
     * carries them XORed onto the known bytes 0x5A (index 1) and 0xA5 (index 19). k[2..] come
     * from the seed, for the frame bytes of the same index.
     */
    public static byte[] PrngEncpty(byte[] value) {
        return Prng(random.nextInt(0x10000), value.length);
    }

    //从密文取回种子, 得到同一密钥流
    public static byte[] PrngDecpty(byte[] value) {
        return Prng(((value[1] ^ 0x5A) & 0xFF) << 8 | ((value[19] ^ 0xA5) & 0xFF), value.length);
    }

    //门禁二维码: 种子为明文的前两字节, 密钥流用于第2字节起
    public static byte[] PrngEncptyControl(byte[] value) {
        return Prng((value[0] & 0xFF) << 8 | (value[1] & 0xFF), value.length);
    }

    //k[0],k[1] = 种子, k[2..] = 线性同余序列的高8位
    private static byte[] Prng(int seed, int length) {
        byte[] key = new byte[length];
        key[0] = (byte) (seed >> 8);
        key[1] = (byte) seed;
        int state = seed;
        for (int i = 2; i < length; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        return key;
    }
}

/*
 * Parses BLE advertising data, a sequence of structures laid out as a length byte, a type byte and
 * length-1 data bytes. decodeDeviceName returns the first local-name structure, and
 * decodeDeviceAdvDataNew checks for a 128-bit service UUID and the discoverable flags. The
 * WiFi-box and door-control checks call decodeDeviceAdvDataNew unchanged.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.UUID;

/*
*解析广播数据: 由 (长度,类型,数据) 组成的AD结构
* */
public class ScannerServiceParser {
    private static final int FLAGS_BIT = 0x01;
    private static final int SERVICES_MORE_AVAILABLE_128_BIT = 0x06;
    private static final int SERVICES_COMPLETE_LIST_128_BIT = 0x07;
    private static final int SHORTENED_LOCAL_NAME = 0x08;
    private static final int COMPLETE_LOCAL_NAME = 0x09;
    private static final int FLAG_LIMITED_DISCOVERABLE = 0x01;
    private static final int FLAG_GENERAL_DISCOVERABLE = 0x02;

    //设备名称, 没有时返回 null
    public static String decodeDeviceName(byte[] data) {
        int index = 0;
        // A zero length byte marks the padding after the last structure, so parsing stops there.
        while (index < data.length - 1 && data[index] != 0) {
            int length = data[index] & 0xFF;
            int type = data[index + 1] & 0xFF;
            // The length counts the type byte, so the name is length-1 bytes. For example 05 09 41
            // 42 43 44 gives "ABCD". index+length is the structure's last byte, so it must lie
            // inside the array.
            if ((type == SHORTENED_LOCAL_NAME || type == COMPLETE_LOCAL_NAME) && index + length < data.length) {
                return new String(data, index + 2, length - 1, Charset.forName("UTF-8"));
            }
            // The next structure starts after the length byte and length more bytes.
            index += length + 1;
        }
        return null;
    }

    /**
     * True when the record lists the 128-bit service uuid and, if discoverableRequired, its flags
     * say limited or general discoverable.
     */
    public static boolean decodeDeviceAdvDataNew(byte[] data, UUID uuid, boolean discoverableRequired) {
        boolean validUuid = false;
        boolean discoverable = false;
        int index = 0;
        while (index < data.length - 1 && data[index] != 0) {
            int length = data[index] & 0xFF;
            int type = data[index + 1] & 0xFF;
            // A structure running past the end of the data ends parsing; what was found so far
            // still counts.
            if (index + length >= data.length) {
                break;
            }
            if (type == FLAGS_BIT && length > 1) {
                // Bit 0 is limited and bit 1 is general discoverable; either one is enough.
                discoverable = (data[index + 2] & (FLAG_LIMITED_DISCOVERABLE | FLAG_GENERAL_DISCOVERABLE)) != 0;
            } else if (type == SERVICES_MORE_AVAILABLE_128_BIT || type == SERVICES_COMPLETE_LIST_128_BIT) {
                // Reads each whole 16-byte UUID between index+2 and index+length. For example,
                // length 17 holds exactly one UUID.
                for (int i = index + 2; i + 16 <= index + length + 1; i += 16) {
                    // Advertised UUIDs are little-endian, so the first eight bytes form the least
                    // significant half.
                    ByteBuffer buffer = ByteBuffer.wrap(data, i, 16).order(ByteOrder.LITTLE_ENDIAN);
                    long lsb = buffer.getLong();
                    long msb = buffer.getLong();
                    if (uuid.equals(new UUID(msb, lsb))) {
                        validUuid = true;
                    }
                }
            }
            index += length + 1;
        }
        // A matching UUID is always required; the flags matter only when discoverableRequired is
        // true.
        return validUuid && (discoverable || !discoverableRequired);
    }

    //WiFi盒子、门禁: 与电子锁同一服务UUID, 判断相同
    public static boolean decodeDeviceAdvWifibox(byte[] data, UUID uuid, boolean discoverableRequired) {
        // Delegates with the same arguments, so these devices pass under the same rules as the
        // lock.
        return decodeDeviceAdvDataNew(data, uuid, discoverableRequired);
    }

    public static boolean decodeDeviceAdvDoorControl(byte[] data, UUID uuid, boolean discoverableRequired) {
        return decodeDeviceAdvDataNew(data, uuid, discoverableRequired);
    }
}

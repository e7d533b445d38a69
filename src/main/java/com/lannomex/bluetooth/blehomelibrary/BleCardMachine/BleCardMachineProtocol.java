/*
 * Holds one card-machine protocol frame as a public 16-byte array that starts zero-filled.
 */
package com.lannomex.bluetooth.blehomelibrary.BleCardMachine;

/*
*发卡机协议帧
* */
public class BleCardMachineProtocol {
    public byte[] frameData = new byte[16];//数据内容(16)
}

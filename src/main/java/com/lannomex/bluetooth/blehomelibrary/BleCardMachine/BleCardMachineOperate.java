/*
 * Packs a byte array into the start of a new BleCardMachineProtocol's frameData, and returns null
 * rather than throwing when the copy fails.
 */
package com.lannomex.bluetooth.blehomelibrary.BleCardMachine;

import android.util.Log;

public class BleCardMachineOperate {
    private static final String TAG ="BleCardMachineOperate";
    public BleCardMachineOperate() {
    }
    public static BleCardMachineProtocol SendCommandSetWifiApart(byte[] apartno){
        BleCardMachineProtocol sendData = new BleCardMachineProtocol();
        try {
            // A null apartno, or one longer than frameData, throws here; the catch below logs it
            // and returns null.
            System.arraycopy(apartno, 0, sendData.frameData, 0, apartno.length);
        }
        catch (Exception ex) {
            Log.e( TAG , ex.getMessage() );
            sendData = null;
        }
        return sendData;

    }
}

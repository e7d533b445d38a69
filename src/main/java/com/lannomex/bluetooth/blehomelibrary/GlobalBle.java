package com.lannomex.bluetooth.blehomelibrary;

import java.util.UUID;

/*
*蓝牙服务与特征值UUID
* */
public class GlobalBle {
    //服务
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    //写入特征值(手机 -> 设备)
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    //通知特征值(设备 -> 手机)
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    //通知开关描述符
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}

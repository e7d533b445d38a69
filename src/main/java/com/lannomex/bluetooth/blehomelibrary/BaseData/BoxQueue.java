/*
 * A linked list of WiFi-box send frames that carries a public name, empty by default.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import java.util.LinkedList;

/*
*WiFi盒子发送帧队列
* */
public class BoxQueue extends LinkedList<BoxSendFrame> {
    public String queuename = "";
}

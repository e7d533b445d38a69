/*
 * A linked list of send frames named by the operation it carries out.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import java.util.LinkedList;

/*
*发送帧队列, 队列名为当前操作名
* */
public class MyQueue extends LinkedList<SendFrame> {
    /**
     * Empty until setQueuename is called.
     */
    private String queuename = "";

    public String getQueuename() {
        return queuename;
    }

    public void setQueuename(String queuename) {
        this.queuename = queuename;
    }
}

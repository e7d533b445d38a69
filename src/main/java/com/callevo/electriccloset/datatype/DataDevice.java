/*
 * Holds one Bluetooth key device's record as plain fields: its identifier, name, MAC address,
 * owning user, initialisation and lock-pairing times, creator, creation time, remark and latest
 * lock-log upload time. An instance starts with every String and Date null and the user ID 0, and
 * callers fill it through the setters one field at a time.
 */
package com.callevo.electriccloset.datatype;

import java.util.Date;

//钥匙设备(蓝牙)数据类
public class DataDevice {

    private String deviceid=null;  //设备ID
    private String devicename=null; //设备名字
    private String deviceaddr=null; //设备MAC地址
    private int userid=0;  //所属用户ID
    private Date initdevicetime=null; //设备初始化时间
    private Date initlocktime=null;  //配锁时间
    private String createuser=null; //建立人
    private Date createtime=null;  //建立时间
    private String remark=null;   //备注
    private Date logtime=null;   //最近上传开锁日志时间

    /**
     * Takes no arguments and sets nothing, so a fresh object keeps the field defaults until the
     * setters run; code that reads a getter first gets null.
     */
    public DataDevice(){

    }

    //region 参数定义

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getDeviceaddr() {
        return deviceaddr;
    }

    public void setDeviceaddr(String deviceaddr) {
        this.deviceaddr = deviceaddr;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setInitdevicetime(Date initdevicetime) {
        this.initdevicetime = initdevicetime;
    }

    public void setInitlocktime(Date initlocktime) {
        this.initlocktime = initlocktime;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getLogtime() {
        return logtime;
    }

    public void setLogtime(Date logtime) {
        this.logtime = logtime;
    }
}
//endregion

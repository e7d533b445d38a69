/*
 * Holds one lock record. The no-argument constructor leaves every field at its default; the
 * SoapObject constructor walks the object's properties, turns "anyType{}" into "" and dispatches
 * on exact names to setters. lockCode is parsed as an int, while groupid and ruleCode are parsed
 * as longs, so any of them being empty or non-numeric throws. createTime is converted by
 * GlobalData.PreaseDate rather than by a local date pattern. The class implements Serializable,
 * and its instance fields are all primitives, Strings or Dates.
 */
package com.callevo.electriccloset.datatype;

import com.callevo.electriccloset.GlobalData;

import java.io.Serializable;
import java.util.Date;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class DataLock  implements Serializable  {
    private String lockid=null; //锁ID
    private long groupid=0; //组ID
    private String lockname=null; //锁名字
    private int lockcode=0; //锁编号
    private long rulecode=0; //最大权限
    private String lockaddr=null; //锁地址
    private String content=null; //锁说明
    private String Gcode=null; //锁母密钥
    private String state=null; //锁状态
    private String createuser=null; //建立人
    private Date createtime=null; //建立时间
    private String remark=null; //备注
    /**
     * Neither constructor sets this flag, so it starts false until a caller changes it.
     */
    public boolean isuse=false;
    /**
     * Static, so it is not part of an instance's serialized state.
     */
    public static Class DataLockClass = DataLock.class;
    /**------------------------------------------------
     * 构造函数
     * -------------------------------------------------*/
    public DataLock(){

    }
    public DataLock(SoapObject soapObject) throws Exception {
        PropertyInfo propinfo = new PropertyInfo();

        for (int j = 0; j < soapObject.getPropertyCount(); j++) {
            soapObject.getPropertyInfo(j, propinfo);
            String tempdata = propinfo.getName();
            String tempobj = soapObject.getProperty(tempdata.trim()).toString();

            // An absent value arrives as "anyType{}"; text fields store "" instead.
            if (tempobj.equals("anyType{}"))
                tempobj = "";
            switch (tempdata) {
                case "lockId":
                    setLockid(tempobj);
                    break;
                case "groupid":
                    setGroupid(Long.parseLong(tempobj));
                    break;
                case "lockName":
                    setLockname(tempobj);
                    break;
                case "lockCode":
                    // Parsed as an int, so a value outside int range throws NumberFormatException,
                    // while ruleCode accepts the full long range.
                    setLockcode(Integer.parseInt(tempobj));
                    break;
                case "ruleCode":
                    setRulecode(Long.parseLong(tempobj));
                    break;
                case "lockAddr":
                    setLockaddr(tempobj);
                    break;
                case "lockContent":
                    setContent(tempobj);
                    break;
                // The service's "lockGcode" value is stored in the Gcode field, read back through
                // getGcode.
                case "lockGcode":
                    setGcode(tempobj);
                    break;
                case "state":
                    setState(tempobj);
                    break;
                case "createUser":
                    setCreateuser(tempobj);
                    break;
                case "createTime":
                    // The date format accepted here is whatever GlobalData.PreaseDate handles, not
                    // the pattern that DataApply uses.
                    setCreatetime(GlobalData.PreaseDate(tempobj));
                    break;
                case "remark":
                    setRemark(tempobj);
                    break;

            }
        }
    }





    //region 参数定义

    public String getLockid() {
        return lockid;
    }

    public void setLockid(String lockid) {
        this.lockid = lockid;
    }

    public long getGroupid() {
        return groupid;
    }

    public void setGroupid(long groupid) {
        this.groupid = groupid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getLockname() {
        return lockname;
    }

    public void setLockname(String lockname) {
        this.lockname = lockname;
    }

    public int getLockcode() {
        return lockcode;
    }

    public void setLockcode(int lockcode) {
        this.lockcode = lockcode;
    }

    public long getRulecode() {
        return rulecode;
    }

    public void setRulecode(long rulecode) {
        this.rulecode = rulecode;
    }

    public String getLockaddr() {
        return lockaddr;
    }

    public void setLockaddr(String lockaddr) {
        this.lockaddr = lockaddr;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGcode() {
        return Gcode;
    }

    public void setGcode(String gcode) {
        Gcode = gcode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreateuser() {
        return createuser;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


}
//endregion

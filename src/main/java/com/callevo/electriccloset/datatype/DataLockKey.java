/*
 * Holds one electronic key record and fills it either through setters or from a SOAP response
 * object, mapping each named property onto a field. Keys come in two kinds told apart by which
 * code is set: a grouped key carries a nonzero rulecode with keycode 0, and a single-lock key
 * carries the reverse. ToString turns the record into labelled multi-line text for display,
 * reading the logged-in user's name from GlobalData rather than from userid.
 */
package com.callevo.electriccloset.datatype;

import com.callevo.electriccloset.GlobalData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

//钥匙数据类，用于记录钥匙数据
public class DataLockKey {
    private String lockkeyid;                   //钥匙编号
    private int userid;                         //用户编号
    private String keyname;                     //钥匙名称
    private long rulecode;                      //规则编号，分组钥匙编号
    private int keycode;                        //单锁钥匙编号
    private String pathstring;                  //目标电房路径
    private String keycontent;                  //钥匙内容
    private Date starttime;                     //钥匙有效开始时间
    private Date endtime;                       //钥匙有效结束时间
    private Date usetime;                       //钥匙使用(配锁)时间
    private String createuser;                  //钥匙创建用户账户名
    private Date createtime;                    //钥匙创建时间
    /**
     * Starts false and is changed only through setOverdue; the SOAP constructor never sets it.
     */
    private boolean overdue=false;              //钥匙是否逾期
    private String remark;                      //备注

    public DataLockKey(){
    }

    /**
     * Walks every property of src once and copies its text into the field matched by the property
     * name. Names with no case are ignored, so extra server fields do no harm. Numeric and date
     * fields are parsed, so an empty or malformed value throws out of the constructor and no
     * object is produced; for example, ruleCode arriving as anyType{} becomes "" and fails to
     * parse.
     */
    public DataLockKey(SoapObject src) throws Exception {
        PropertyInfo info = new PropertyInfo();
        for(int i = 0; i < src.getPropertyCount(); i++) {
            // Reuses one PropertyInfo for every index; only its name is read afterwards.
            src.getPropertyInfo(i, info);
            String tempdata =info.getName();
            // The lookup uses the trimmed name while the switch below matches the untrimmed one,
            // so a name with surrounding spaces is read but assigned to no field.
            String tempobj= src.getProperty(tempdata.trim()).toString();
            // ksoap2 renders an empty element as anyType{}; it is stored as an empty string so
            // text fields read blank.
            if(tempobj.equals("anyType{}")){
                tempobj="";
            }
            switch (tempdata){
                case "lockKeyId":
                    lockkeyid=tempobj;
                    break;
                case "keyName":
                    keyname=tempobj;
                    break;
                case "ruleCode":
                    rulecode=Long.parseLong(tempobj);
                    break;
                case "keyCode":
                    keycode=Integer.parseInt(tempobj);
                    break;
                case "keyContent":
                    keycontent=tempobj;
                    break;
                // Only the property named strartTime fills starttime.
                case "strartTime":
                    starttime=GlobalData.PreaseDate(tempobj);
                    break;
                case "endTime":
                    endtime=GlobalData.PreaseDate(tempobj);
                    break;
                case "useTime":
                    usetime=GlobalData.PreaseDate(tempobj);
                    break;
                case "createTime":
                    createtime=GlobalData.PreaseDate(tempobj);
                    break;
                case "createUser":
                    createuser=tempobj;
                    break;
                case "userid":
                    userid=Integer.parseInt(tempobj);
                    break;
                case "lockpath":
                    pathstring=tempobj;
                    break;
                case "remark":
                    remark=tempobj;
                    break;
            }
        }
    }

    /**
     * Builds a multi-line summary for display. starttime, endtime and GlobalData.loginuser must be
     * set, since each is formatted or dereferenced; usetime is empty until the key is paired.
     */
    public String ToString() {
        String keytype;
        // For example, rulecode 5 with keycode 0 gives a group key, and rulecode 0 with keycode 12
        // gives a single-lock key; both zero or both nonzero fall to the invalid label.
        if(keycode==0&&rulecode!=0)
            keytype="分组钥匙";
        else if(rulecode==0&&keycode!=0)
            keytype="单锁钥匙";
        else
            keytype="无效钥匙";
        String resultmode="钥匙类型: %s\n钥匙编号: %s\n授权用户: %s\n目标电房:%s\n有效期始: %s\n有效期尾: %s\n钥匙创建: %s\n配匙时间: %s\n钥匙描述:\n    %s\n备    注: %s";
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The ten arguments fill the ten %s slots in order. keyname and userid are not shown, and
        // the user line shows the current login's name, not the key's owner.
        return String.format(resultmode,keytype, lockkeyid, GlobalData.loginuser.getUsername(),pathstring,sdf.format(starttime),sdf.format(endtime),createuser,usetime==null?"":sdf.format(usetime),keycontent,remark);
    }

    public String getLockkeyid() {
        return lockkeyid;
    }

    public void setLockkeyid(String lockkeyid) {
        this.lockkeyid = lockkeyid;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getKeyname() {
        return keyname;
    }

    public void setKeyname(String keyname) {
        this.keyname = keyname;
    }

    public long getRulecode() {
        return rulecode;
    }

    public void setRulecode(long rulecode) {
        this.rulecode = rulecode;
    }

    public int getKeycode() {
        return keycode;
    }

    public void setKeycode(int keycode) {
        this.keycode = keycode;
    }

    public String getKeycontent() {
        return keycontent;
    }

    public void setKeycontent(String keycontent) {
        this.keycontent = keycontent;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getCreateuser() {
        return createuser;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }

    public Date getUsetime() {
        return usetime;
    }

    public void setUsetime(Date usetime) {
        this.usetime = usetime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isOverdue() {
        return overdue;
    }

    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }

    public String getPathstring() {
        return pathstring;
    }

    public void setPathstring(String pathstring) {
        this.pathstring = pathstring;
    }
}

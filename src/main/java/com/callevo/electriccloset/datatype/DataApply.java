/*
 * Holds one unlock application record built from a ksoap2 SoapObject. The constructor walks each
 * property by index, looks its value up by name, and maps the empty marker "anyType{}" to "". It
 * then routes the value, by exact name, to a setter, parsing numbers with Integer/Long and dates
 * with a seconds-precision pattern. Properties with other names are ignored, and fields the object
 * lacks keep their defaults of null or 0. Parse failures leave the constructor as exceptions.
 * ApplyAdapter reads keyname, state, user and path strings and the start and end times to draw its
 * rows.
 */
package com.callevo.electriccloset.datatype;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class DataApply {

    private String applyid=null;
    private String keyname=null;  //密钥名称
    /**
     * Numeric fields stay 0 unless the matching property is present.
     */
    private long lockrule=0;
    private long lockcode=0;
    private int userid=0;
    private long groupid=0;
    private String content=null;
    /**
     * ApplyAdapter recognises "待审", "拒绝" and "已授权".
     */
    private String state=null; //状态
    private Date start=null; //开始
    private Date end=null; //结束
    private Date applytime=null;
    private String buildkey=null;
    private  String verifyuser=null;
    private Date verifytime=null;
    private int extendnum=0;
    private String departid=null;
    private String pathstring=null;
    private String userpathstring=null;
    private String username=null;

    /**------------------------------------------------
     * 构造函数
     * -------------------------------------------------*/
    public DataApply(SoapObject soapObject) throws Exception {
        // Service timestamps carry a "T" between date and time, so each value is rewritten from
        // yyyy-MM-ddTHH:mm:ss to yyyy-MM-dd HH:mm:ss before it is parsed with this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // One PropertyInfo is reused for every index; getPropertyInfo overwrites its contents on
        // each pass.
        PropertyInfo propinfo = new PropertyInfo();

        for (int j = 0; j < soapObject.getPropertyCount(); j++) {
            soapObject.getPropertyInfo(j, propinfo);
            String tempdata = propinfo.getName();
            String tempobj = soapObject.getProperty(tempdata.trim()).toString();
            // ksoap2 renders an empty element as "anyType{}". Mapping it to "" gives text fields
            // empty strings, but an empty numeric or date property still throws when it is parsed
            // below.
            if (tempobj.equals("anyType{}"))
                tempobj = "";
            switch (tempdata) {
                case "applyId":
                    setApplyid(tempobj);
                    break;
                case "keyName":
                    setKeyname(tempobj);
                    break;
                case "lockRule":
                    // A non-numeric or empty value throws NumberFormatException out of the
                    // constructor, and no object is created.
                    setLockrule(Long.parseLong(tempobj));
                    break;
                case "lockCode":
                    setLockcode(Long.parseLong(tempobj));
                    break;
                case "userid":
                    setUserid(Integer.parseInt(tempobj));
                    break;
                case "groupid":
                    setGroupid(Long.parseLong(tempobj));
                    break;
                case "content":
                    setContent(tempobj);
                    break;
                case "state":
                    setState(tempobj);
                    break;
                case "start":
                    // A value without seconds throws ParseException. parse(String) does not have
                    // to consume the whole text, so trailing characters after the seconds are
                    // ignored.
                    setStart(sdf.parse(tempobj.replace("T", " ")));
                    break;
                case "end":
                    setEnd(sdf.parse(tempobj.replace("T", " ")));

                    break;
                case "applyTime":
                    setApplytime(sdf.parse(tempobj.replace("T", " ")));

                    break;
                case "buildKey":
                    setBuildkey(tempobj);
                    break;
                case "verifyUser":
                    setVerifyuser(tempobj);
                    break;
                // Unlike start, end and applyTime, an empty value here is skipped, so verifytime
                // stays null.
                case "verifyTime":
                    //未审核的申请没有审核时间
                    if (!tempobj.equals(""))
                        setVerifytime(sdf.parse(tempobj.replace("T", " ")));
                    break;
                case "extendnum":
                    setExtendnum(Integer.parseInt(tempobj));
                    break;
                case "departid":
                    setDepartid(tempobj);
                    break;
                case "pathString":
                    setPathstring(tempobj);
                    break;
                case "userpathString":
                    setUserpathstring(tempobj);
                    break;
                case "userName":
                    setUsername(tempobj);
                    break;
            }
        }
    }




    //region 参数定义

    public String getApplyid() {
        return applyid;
    }

    public void setApplyid(String applyid) {
        this.applyid = applyid;
    }

    public String getKeyname() {
        return keyname;
    }

    public void setKeyname(String keyname) {
        this.keyname = keyname;
    }

    public long getLockcode() {
        return lockcode;
    }

    public void setLockcode(long lockcode) {
        this.lockcode = lockcode;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public long getGroupid() {
        return groupid;
    }

    public void setGroupid(long groupid) {
        this.groupid = groupid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getApplytime() {
        return applytime;
    }

    public void setApplytime(Date appleytime) {
        this.applytime = appleytime;
    }

    public String getBuildkey() {
        return buildkey;
    }

    public void setBuildkey(String buildkey) {
        this.buildkey = buildkey;
    }

    public String getVerifyuser() {
        return verifyuser;
    }

    public void setVerifyuser(String verifyuser) {
        this.verifyuser = verifyuser;
    }

    public Date getVerifytime() {
        return verifytime;
    }

    public void setVerifytime(Date verifytime) {
        this.verifytime = verifytime;
    }

    public int getExtendnum() {
        return extendnum;
    }

    public void setExtendnum(int extendnum) {
        this.extendnum = extendnum;
    }

    public String getDepartid() {
        return departid;
    }

    public void setDepartid(String departid) {
        this.departid = departid;
    }

    public long getLockrule() {
        return lockrule;
    }

    public void setLockrule(long lockrule) {
        this.lockrule = lockrule;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPathstring() {
        return pathstring;
    }

    public void setPathstring(String pathstring) {
        this.pathstring = pathstring;
    }

    public String getUserpathstring() {
        return userpathstring;
    }

    public void setUserpathstring(String userpathstring) {
        this.userpathstring = userpathstring;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
//endregion

/*
 * Holds one group record built from a ksoap2 SoapObject the same way DataApply is: each property
 * is read by name, "anyType{}" becomes "", and the name selects a setter. groupId, groupUp and
 * groupCode are parsed with Long.parseLong, so an empty or non-numeric value makes the constructor
 * throw NumberFormatException. Unknown names are ignored, and fields the object lacks keep null or
 * 0.
 */
package com.callevo.electriccloset.datatype;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class DataGroup {

    private long groupid=0; //组ID
    private String name=null;  //组名字
    private String content=null;  //组描述
    private String manager=null; //管理人
    private long groupup=0; //上层组ID
    private long groupcode=0; //组最大权限码
    private String remarke=null;      //备注

    /**------------------------------------------------
     * 构造函数
     * -------------------------------------------------*/
    public DataGroup(SoapObject soapObject) throws Exception {
        // Reused for every index; getPropertyInfo overwrites it on each pass.
        PropertyInfo propinfo = new PropertyInfo();

        for (int j = 0; j < soapObject.getPropertyCount(); j++) {
            soapObject.getPropertyInfo(j, propinfo);
            String tempdata = propinfo.getName();
            String tempobj = soapObject.getProperty(tempdata.trim()).toString();
            if (tempobj.equals("anyType{}"))
                tempobj = "";
            // Matching is exact and case-sensitive, so "groupId" here is a different name from the
            // "groupid" that DataApply and DataLock match.
            switch (tempdata) {
                case "groupId":
                    setGroupid(Long.parseLong(tempobj));
                    break;
                case "groupName":
                    setName(tempobj);
                    break;
                case "groupContent":
                    setContent(tempobj);
                    break;
                case "manager":
                    setManager(tempobj);
                    break;
                case "groupUp":
                    setGroupup(Long.parseLong(tempobj));
                    break;
                case "groupCode":
                    setGroupcode(Long.parseLong(tempobj));
                    break;
                // The service property "remark" is stored through setRemarke.
                case "remark":
                    setRemarke(tempobj);
                    break;

            }
        }
    }



    //region 参数定义

    public long getGroupid() {
        return groupid;
    }

    public void setGroupid(long groupid) {
        this.groupid = groupid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public long getGroupup() {
        return groupup;
    }

    public void setGroupup(long groupup) {
        this.groupup = groupup;
    }

    public long getGroupcode() {
        return groupcode;
    }

    public void setGroupcode(long groupcode) {
        this.groupcode = groupcode;
    }

    public String getRemarke() {
        return remarke;
    }

    public void setRemarke(String remarke) {
        this.remarke = remarke;
    }


}
//endregion

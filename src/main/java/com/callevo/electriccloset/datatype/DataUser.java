/*
 * Builds the signed-in user's record from a SOAP result element by matching each child element's
 * name to a field. It reads ID, account name, real name, department, team path, role and the
 * comma-separated list of key device MACs. The fields are read-only afterwards except the device
 * list, which has a setter.
 */
package com.callevo.electriccloset.datatype;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

//登录用户数据类
public class DataUser {

    private int userid=0; //用户ID
    private String username=null;  //账户名
    private String realname=null;  //姓名
    private String departid=null; //部门ID
    private String pathstring=null; //班组路径
    private String role=null; //角色
    private String devicearray=null; //钥匙设备MAC列表,以","分隔

    /**------------------------------------------------
     * 构造函数
     * -------------------------------------------------*/
    public DataUser(SoapObject soapObject) throws Exception {
        // One PropertyInfo is reused for every index, since getPropertyInfo overwrites its name on
        // each call.
        PropertyInfo propinfo = new PropertyInfo();

        for (int j = 0; j < soapObject.getPropertyCount(); j++) {
            soapObject.getPropertyInfo(j, propinfo);
            String tempdata = propinfo.getName();
            // The value is fetched again by the trimmed name, so a name with stray spaces still
            // finds its child.
            String tempobj = soapObject.getProperty(tempdata.trim()).toString();
            // An element with no content reaches here as an empty SoapObject whose text is
            // "anyType{}", so it is turned into an empty string.
            if (tempobj.equals("anyType{}"))
                tempobj = "";
            // The switch compares the untrimmed name, and names not listed are skipped; a field
            // whose element is absent keeps null, or 0 for userid.
            switch (tempdata) {
                case "userid":
                    // parseInt throws NumberFormatException, which leaves the constructor, when
                    // the ID is empty or not a number. For example, an empty <userid/> becomes ""
                    // here and fails.
                    userid = Integer.parseInt(tempobj);
                    break;
                case "username":
                    username = tempobj;
                    break;
                case "realname":
                    realname = tempobj;
                    break;
                case "departid":
                    departid = tempobj;
                    break;
                case "pathstring":
                    pathstring = tempobj;
                    break;
                case "role":
                    role = tempobj;
                    break;
                case "devicearray":
                    devicearray = tempobj;
                    break;
            }
        }
    }

    //region 参数定义

    public int getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getRealname() {
        return realname;
    }

    public String getDepartid() {
        return departid;
    }

    public String getPathstring() {
        return pathstring;
    }

    public String getRole() {
        return role;
    }

    public String getDevicearray() {
        return devicearray;
    }

    public void setDevicearray(String devicearray) {
        this.devicearray = devicearray;
    }
}
//endregion

/*
 * Holds one lock user's ID, name, account and unlock passwords, card value and an optional visitor
 * time window, and passes it between Android components as a Parcelable. The Parcel constructor,
 * reached through CREATOR, reads fields in exactly the order writeToParcel writes them, so the two
 * must change together. Clone copies every field, and equality depends on the username alone.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 描述锁具的用户
 */
public class LockUser implements Parcelable {

    private byte userid = 0;         //用户ID
    private String username ="";       //用户名称
    private String userpass ="";       //用户密码
    private String openpass ="";       //开锁密码
    private int cardconst = 0;      //门卡证书
    private Date limitedstart = null;      //访客开始时间
    private Date limitedend = null;   //访客结束时间

    /**
     * Required by the Parcelable contract: createFromParcel delegates to the Parcel constructor,
     * and newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<LockUser> CREATOR =
            new Parcelable.Creator<LockUser>() {

                public LockUser[] newArray(int size) {
                    return new LockUser[size];
                }

                public LockUser createFromParcel(Parcel in) {
                    return new LockUser(in);
                }
            };

    /**
     * Sets the same defaults as the field initializers: ID 0, empty strings, card value 0 and no
     * visitor window.
     */
    public LockUser(){
        userid = 0;
        username = "";       //用户名称
        userpass = "";       //用户密码
        openpass = "";       //开锁密码
        cardconst = 0;      //门卡证书
        limitedstart = null;      //访客开始时间
        limitedend = null;
    }

    /**
     * Reads the ID, three strings, cardconst and two serialized dates in the sequence
     * writeToParcel uses; reordering either side shifts every later field.
     */
    public LockUser(Parcel in){
        userid = in.readByte();
        username = in.readString();       //用户名称
        userpass = in.readString();       //用户密码
        openpass = in.readString();       //开锁密码
        cardconst = in.readInt();      //门卡证书
        limitedstart = (Date)in.readSerializable();      //访客开始时间
        limitedend = (Date)in.readSerializable();      //访客结束时间
    }

    /**
     * Leaves the ID at 0 and cardconst at its initializer value of 0, so callers set them
     * afterwards through setUserid and setCardconst.
     */
    public LockUser(String username, String userpass, String openpass, Date limitedstart, Date limitedend){
       super();
        userid = 0;
       this.username = username;       //用户名称
        this.userpass = userpass;       //用户密码
        this.openpass = openpass;       //开锁密码
        this.limitedstart = limitedstart;     //访客开始时间
        this.limitedend = limitedend;   //访客结束时间
    }



    /**
     * Strings and Date objects are shared by reference rather than duplicated, so changing a Date
     * held by one user also changes the other.
     */
    public static LockUser Clone(LockUser user){
        LockUser tempuser = new LockUser();
        tempuser.userid = user.userid;
        tempuser.username = user.username;
        tempuser.userpass = user.userpass;
        tempuser.openpass = user.openpass;
        tempuser.limitedstart = user.limitedstart;
        tempuser.cardconst = user.cardconst;
        tempuser.limitedend = user.limitedend;

        return tempuser;
    }

    public Date getLimitedend() {
        return limitedend;
    }

    public void setLimitedend(Date limitedend) {
        this.limitedend = limitedend;
    }

    public byte getUserid() {
        return userid;
    }

    public void setUserid(byte userid) {
        this.userid = userid;
    }

    public void setCardconst(int cardconst) {
        this.cardconst = cardconst;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpass() {
        return userpass;
    }

    public void setUserpass(String userpass) {
        this.userpass = userpass;
    }

    public String getOpenpass() {
        return openpass;
    }

    public void setOpenpass(String openpass) {
        this.openpass = openpass;
    }

    public int getCardconst() {
        return cardconst;
    }


    public Date getLimitedstart() {
        return limitedstart;
    }

    public void setLimitedstart(Date limitedstart) {
        this.limitedstart = limitedstart;
    }


    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored; writeSerializable lets a null visitor date round-trip as
     * null.
     */
    public void writeToParcel(Parcel out,int wantsAllFlag){
        out.writeByte(userid);
        out.writeString(username);
        out.writeString(userpass);
        out.writeString(openpass);
        out.writeInt(cardconst);
        out.writeSerializable(limitedstart);
        out.writeSerializable(limitedend);
    }

    /**
     * Users with the same username are equal regardless of ID, passwords or dates; any other
     * argument falls back to Object's identity comparison.
     */
    public boolean equals(Object object)
    {
        if (object instanceof LockUser)
        {
            LockUser that = (LockUser)object;
            return this.username.equals(that.username);
        }
        else
            return super.equals(object);
    }

}

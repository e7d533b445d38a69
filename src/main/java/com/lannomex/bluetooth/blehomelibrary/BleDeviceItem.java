/*
 * Holds one scanned Bluetooth LE device (address, name, signal strength, type and scan time) and
 * can travel through a Parcel or an Intent extra. Equality and hash code depend only on the
 * address, so list lookups treat repeat sightings of one device as the same item.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDeviceItem implements Parcelable  {
    private String deviceAddr;
    private String deviceName;
    private int deivceRssi;
    private int deviceType;
    private long scantime;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public int getDeivceRssi() {
        return deivceRssi;
    }

    public void setDeivceRssi(int deivceRssi) {
        this.deivceRssi = deivceRssi;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public long getScantime() {
        return scantime;
    }

    public void setScantime(long scantime) {
        this.scantime = scantime;
    }

    public BleDeviceItem()
    {
        this.deviceAddr = "";
        this.deviceName = "";
        // Defaults are a signal strength of -1000 and a scan time of 0. deviceType keeps the int
        // default of 0.
        this.deivceRssi = -1000;
        scantime = 0;
    }

    /**
     * With this constructor, scantime and deviceType stay at 0.
     */
    public BleDeviceItem(String deviceaddr,String devicename,int devicerssi)
    {
        this.deviceAddr = deviceaddr;
        this.deviceName = devicename;
        this.deivceRssi = devicerssi;
    }

    @Override
    public boolean equals(Object o) {
        // An argument that is not a BleDeviceItem falls back to identity comparison. This item's
        // address must not be null here, while hashCode maps a null address to 0.
        if(!(o instanceof BleDeviceItem))
            return super.equals(o);
        BleDeviceItem that = (BleDeviceItem)o;
        return this.deviceAddr.equals(that.deviceAddr);
    }

    @Override
    public int hashCode() {
        return deviceAddr != null ? deviceAddr.hashCode() : 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (address, name, signal strength,
     * scan time, type), so a change to one side needs the same change to the other.
     */
    public BleDeviceItem(Parcel paracel)
    {
        this.deviceAddr = paracel.readString();
        this.deviceName = paracel.readString();
        this.deivceRssi = paracel.readInt();
        this.scantime = paracel.readLong();
        this.deviceType = paracel.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceAddr);
        dest.writeString(this.deviceName);
        dest.writeInt(this.deivceRssi);
        dest.writeLong(this.scantime);
        dest.writeInt(this.deviceType);
    }

    /**
     * Android reads this static CREATOR field to rebuild items from a Parcel, for example when a
     * receiver reads the scan list from a broadcast Intent.
     */
    public static final Parcelable.Creator<BleDeviceItem> CREATOR = new Parcelable.Creator<BleDeviceItem>() {
        public BleDeviceItem[] newArray(int size) {
            return new BleDeviceItem[size];
        }

        public BleDeviceItem createFromParcel(Parcel in) {
            return new BleDeviceItem(in);
        }
    };

    // Matches a BleDeviceItem by its device address.
    public static class AddressComparator {
        /**
         * Must be set before equals is called. ArrayList.indexOf and contains call equals on their
         * argument, so passing a comparator finds the item with this address. The reverse call,
         * item.equals(comparator), is false.
         */
        public String address;

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof BleDeviceItem))
                return super.equals(o);
            BleDeviceItem that = (BleDeviceItem)o;
            return address.equals(that.getDeviceAddr());
        }
    }
}

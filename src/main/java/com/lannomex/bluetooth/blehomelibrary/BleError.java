/*
 * Carries an error's type, code and message as a Parcelable so it can travel inside a broadcast
 * Intent. writeToParcel and the Parcel constructor must keep the same field order, and CREATOR is
 * how the receiver rebuilds it.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

/*
*错误信息，随 com.lannomex.ACTION_DEVICE_ERROR 广播发出
* */
public class BleError implements Parcelable {

    private int errorType;
    private int errorCode;
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Reads in the order writeToParcel writes: type, code, then message; changing one order
     * without the other mixes the fields up.
     */
    public BleError(Parcel paracel)
    {
        this.errorType = paracel.readInt();
        this.errorCode = paracel.readInt();
        this.errorMessage = paracel.readString();
    }

    public BleError(int type, int code, String errorMessage)
    {
        this.errorType = type;
        this.errorCode = code;
        this.errorMessage = errorMessage;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.errorType);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorMessage);
    }

    /**
     * Parcelable requires this static field by this name to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<BleError> CREATOR = new Parcelable.Creator<BleError>() {
        public BleError[] newArray(int size) {
            return new BleError[size];
        }

        public BleError createFromParcel(Parcel in) {
            return new BleError(in);
        }
    };
}

/*
 * Carries a prompt's type, code and message and can be written to and rebuilt from a Parcel.
 * Equality and hash code use the code alone: two prompts with code 3 but different types or
 * messages are equal and collapse to one entry in a HashSet.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class BlePrompt implements Parcelable {


    private int promptType;
    private int promptCode;
    private String promtpMessage;

    public int getPromptType() {
        return promptType;
    }

    public void setPromptType(int promptType) {
        this.promptType = promptType;
    }

    public int getPromptCode() {
        return promptCode;
    }

    public void setPromptCode(int promptCode) {
        this.promptCode = promptCode;
    }

    public String getPromtpMessage() {
        return promtpMessage;
    }

    public void setPromtpMessage(String promtpMessage) {
        this.promtpMessage = promtpMessage;
    }

    /**
     * Reads type, code and message in the order writeToParcel writes them, so a change to one side
     * needs the same change to the other.
     */
    public BlePrompt(Parcel paracel)
    {
        this.promptType = paracel.readInt();
        this.promptCode = paracel.readInt();
        this.promtpMessage = paracel.readString();
    }

    public BlePrompt(int type,int code,String promtpMessage)
    {
        this.promptType = type;
        this.promptCode = code;
        this.promtpMessage = promtpMessage;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.promptType);
        dest.writeInt(this.promptCode);
        dest.writeString(this.promtpMessage);
    }

    @Override
    public boolean equals(Object o) {
        // An argument that is not a BlePrompt falls back to identity comparison.
        if(!(o instanceof BlePrompt))
            return super.equals(o);
        BlePrompt that = (BlePrompt)o;
        return this.promptCode == that.promptCode;
    }

    @Override
    public int hashCode() {
        return promptCode;
    }

    /**
     * Android reads this static CREATOR field to rebuild BlePrompt objects from a Parcel.
     */
    public static final Parcelable.Creator<BlePrompt> CREATOR = new Parcelable.Creator<BlePrompt>() {
        public BlePrompt[] newArray(int size) {
            return new BlePrompt[size];
        }

        public BlePrompt createFromParcel(Parcel in) {
            return new BlePrompt(in);
        }
    };
}

/*
 * Builds the request frames that an app sends to the lock. Each builder picks a command constant
 * and a parameter constant for a new LannomexProtocol, then packs its arguments into frameData at
 * fixed offsets. Text becomes bytes through the platform charset or GB2312, and passwords go
 * through SecurityEncode.GetMD5CodeForByte. Integers go through SecurityEncode's int2Byte,
 * long2Byte, Short2Byte and palm_swap32 helpers. Times are counted in seconds, or in minutes, from
 * one fixed instant: calLastedTime measures the span, GetTimeByte and GetTimeByte2 pack four bytes
 * of it, and callSumTime turns a count back into epoch milliseconds. The builders share no state,
 * so they can be called in any order.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds command frames for the lock. Builders that return LannomexProtocol leave the frame for the
 * caller to finish. Those that return byte[] call ToTargetDevice themselves. Any exception is
 * logged and turns into a null return, so callers must check for null.
 */
public class LannomexProtocolOperate {

    private static final String TAG = "LannomexProtocolOperate";

    /**
     * Only the constructor values make up this request; frameData is left as the constructor made
     * it.
     */
    public static LannomexProtocol SendCommandGetRomVersion() {
        LannomexProtocol sendData = null;

        try {
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_ROMVER, (byte) 1);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }

    public static LannomexProtocol SendCommandGetLockKey() {
        LannomexProtocol sendData = null;

        try {
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_LOCKKEY, (byte) 1);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }


    /**
     * The key is trimmed and then encoded with the platform default charset. If its bytes don't
     * fit in frameData from offset 0, arraycopy throws and the method returns null. A null lockkey
     * ends the same way, because the NullPointerException is caught.
     */
    public static LannomexProtocol SendCommandWriteLockKey( String lockkey) {
        LannomexProtocol sendData = null;

        try {

            byte[] lockkeybyte = lockkey.trim().getBytes();

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_LOCKKEY, (byte) 1);

            System.arraycopy(lockkeybyte, 0, sendData.frameData, 0, lockkeybyte.length);



        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * Exactly 10 bytes are copied, so lockkey must hold at least 10. A shorter array makes
     * arraycopy throw, which gives null; bytes past the tenth are ignored.
     */
    public static LannomexProtocol EleSendCommandSetInitKey( byte[] lockkey) {
        LannomexProtocol sendData = null;

        try {
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_LOCKKEY, (byte) 1);

            System.arraycopy(lockkey, 0, sendData.frameData, 0, 10);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    public static LannomexProtocol SendCommandVerifyApart( byte[] apartkey) {
        LannomexProtocol sendData = null;

        try {

            // frameData[0] gets the fixed marker -6 (0xFA), index 1 is not written, and the
            // apartment key starts at offset 2. A 6-byte key, for example, fills indexes 2 through
            // 7.
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_VERIFY, LannomexProtocol.LANNOMEX_PARM_APARTNO, (byte) 1);

            sendData.frameData[0] = (byte) (-6);
            System.arraycopy(apartkey, 0, sendData.frameData, 2, apartkey.length);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * The password is reversed before it is trimmed and encoded: "1234" is sent as the bytes of
     * "4321". The reversal runs outside the try block, so a null strPass throws from this method
     * instead of returning null.
     */
    public static LannomexProtocol SendCommandOpenPassSetForUser(byte userid,  String strPass) {
        LannomexProtocol sendData = null;
        String strPassreal = new StringBuffer(strPass).reverse().toString();
        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_OPENPASS1, (byte) 8);

            byte[] createByte = strPassreal.trim().getBytes();

            // The user id goes in byte 0 and the reversed password follows from byte 1. A password
            // that doesn't fit in the rest of frameData makes arraycopy throw, which gives null.
            sendData.frameData[0] = userid;

            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * Packs three 4-byte times at offsets 0, 4 and 8, in the order current time, check-in,
     * check-out. Each is the number of seconds since the base instant that callSumTime also uses,
     * and any date before that base becomes 0 through calLastedTime.
     */
    public static byte[] SendCommandVerifyHotelTime( Date curtime, Date intime, Date outtime) {
        byte[] returnByteArray = null;

        try {
            // This instant is 2015-01-01 00:00 at GMT+08:00, the same start that callSumTime
            // builds with a Calendar.
            Date startDate = new Date(1420041600000L);
            byte[] curtimebyte = GetTimeByte(startDate, curtime);
            byte[] intimebyte = GetTimeByte(startDate, intime);
            byte[] outtimebyte = GetTimeByte(startDate, outtime);

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_VERIFY, LannomexProtocol.LANNOMEX_PARM_CHECKINTIME, (byte) 1);

            System.arraycopy(curtimebyte, 0, sendData.frameData, 0, 4);
            System.arraycopy(intimebyte, 0, sendData.frameData, 4, 4);
            System.arraycopy(outtimebyte, 0, sendData.frameData, 8, 4);

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

            returnByteArray = null;

        }

        return returnByteArray;
    }


    /**
     * The frame layout is: roleno bytes 0-3, build at 4, floor at 5, lock bytes 6-7. roleno needs
     * at least 4 entries and lock at least 2, or arraycopy throws and null is returned.
     */
    public static byte[] SendCommandVerifyRoomInfo( byte[] roleno, byte build,
                                                    byte floor, byte[] lock) {
        byte[] returnByteArray = null;

        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_VERIFY, LannomexProtocol.LANNOMEX_PARM_ROOMINFO, (byte) 1);

            System.arraycopy(roleno, 0, sendData.frameData, 0, 4);
            sendData.frameData[4] = build;
            sendData.frameData[5] = floor;
            System.arraycopy(lock, 0, sendData.frameData, 6, 2);

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

            returnByteArray = null;

        }

        return returnByteArray;
    }


    public static LannomexProtocol SendCommandSearchLockBattery() {
        LannomexProtocol sendData = null;

        try {
            // Search requests such as this one write nothing to frameData. They differ from each
            // other only in the parameter constant and the third constructor value.
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_VOLTAGE, (byte) 2);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }

    public static LannomexProtocol SendCommandSearchLockTime() {
        LannomexProtocol sendData = null;

        try {
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_TIME, (byte) 4);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }

    /**
     * Only the first 12 bytes of the password's GetMD5CodeForByte result are sent, at offsets
     * 2-13, after the user id in byte 0. Byte 1 is not written.
     */
    public static LannomexProtocol SendCommandAdminPassSetting(byte userid, String password) {

        LannomexProtocol sendData = null;

        try {

            byte[] createPass = SecurityEncode.GetMD5CodeForByte(password);

            // This uses the same parameter and third value as SendCommandLogin. Only the command
            // constant, SETTING here and VERIFY there, tells the two frames apart.
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ADMINACCOUNT, (byte) 0x60);

            sendData.frameData[0] = userid;
            System.arraycopy(createPass, 0, sendData.frameData, 2, 12);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * Unlike SendCommandAdminPassSetting, this builder has no user id: 14 bytes of the hash are
     * copied starting at offset 0, and the frame is finished here with ToTargetDevice.
     */
    public static byte[] SendCommandChangAdmin(String password) {

        byte[] returnByteArray = null;

        try {

            byte[] createPass = SecurityEncode.GetMD5CodeForByte(password);

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ADMINACCOUNT, (byte) 0x60);

            System.arraycopy(createPass, 0, sendData.frameData, 0, 14);

            returnByteArray = sendData.ToTargetDevice();


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;

    }

    /**
     * The layout matches SendCommandAdminPassSetting byte for byte (user id at 0, 12 hash bytes at
     * 2), but it is sent as a verify command, so the same password gives the same hash bytes in
     * both.
     */
    public static LannomexProtocol SendCommandLogin(byte userid, String password) {

        LannomexProtocol sendData = null;

        try {

            byte[] createPass = SecurityEncode.GetMD5CodeForByte(password);

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_VERIFY, LannomexProtocol.LANNOMEX_PARM_ADMINACCOUNT, (byte) 0x60);

            sendData.frameData[0] = userid;
            System.arraycopy(createPass, 0, sendData.frameData, 2, 12);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * The name is trimmed and encoded as GB2312, so each Chinese character takes two bytes. Byte 0
     * is set to zero explicitly, and the name starts at byte 1.
     */
    public static LannomexProtocol SendCommandSearchName(String username) {
        LannomexProtocol sendData = null;

        try {

            byte[] createByte = username.trim().getBytes("GB2312");

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);

            sendData.frameData[0] = 0x00;
            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }


    /**
     * Lock and unlock send the same one-byte payload, the user id in frameData[0]. They differ
     * only in the command constant.
     */
    public static byte[] SendCommandLockUser( byte userId) {
        byte[] returnByteArray = null;
        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_LOCK, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);
            sendData.frameData[0] = userId;

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;
    }

    public static byte[] SendCommandUnLockUser( byte userId) {
        byte[] returnByteArray = null;
        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_UNLOCK, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);
            sendData.frameData[0] = userId;

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;
    }

    /**
     * Builds the same user-number payload as SendCommandLockUser, but with the delete command, and
     * it is not finished here.
     */
    public static LannomexProtocol SendCommandDelUser(byte userId) {
        LannomexProtocol sendData = null;
        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_DELETE, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);

            sendData.frameData[0] = userId;
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;
    }

    /**
     * The name is not trimmed here, unlike in SendCommandSearchName, so any leading or trailing
     * spaces are sent as GB2312 bytes after the user id.
     */
    public static byte[] SendCommandChangeUserName(byte userId, String userName) {
        byte[] returnByteArray = null;
        try {

            byte[] createByte = userName.getBytes("GB2312");

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_USERNAME, (byte) 9);

            sendData.frameData[0] = userId;

            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;
    }

    /**
     * The GB2312 name is copied from offset 1. Byte 0 is not written here, so it keeps whatever
     * value the constructor gave it.
     */
    public static LannomexProtocol SendCommandAddUser(String userName) {
        LannomexProtocol sendData = null;
        try {

            byte[] createByte = userName.getBytes("GB2312");

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_ADD, LannomexProtocol.LANNOMEX_PARM_USERNAME, (byte) 0x11);

            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;
    }

    /**
     * Card add and card delete send only the user id in byte 0. The add request is finished here,
     * and the delete request is returned unfinished.
     */
    public static byte[] SendCommandOpenCardAdd(byte userId) {
        byte[] returnByteArray = null;


        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_ADD, LannomexProtocol.LANNOMEX_PARM_OPENCARD, (byte) 0x05);

            sendData.frameData[0] = userId;

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;
    }


    public static LannomexProtocol SendCommandOpenCardDel(byte userId) {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_DELETE, LannomexProtocol.LANNOMEX_PARM_OPENCARD, (byte) 0x05);

            sendData.frameData[0] = userId;


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }


    /**
     * Fingerprint add and fingerprint delete both send the user id in byte 0 and both finish the
     * frame here. Only the command constant differs between them.
     */
    public static byte[] SendCommandFingerAdd(byte userId) {
        byte[] returnByteArray = null;
        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_ADD, LannomexProtocol.LANNOMEX_PARM_FINGER, (byte) 0x01);

            sendData.frameData[0] = userId;

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;
    }


    public static byte[] SendCommandFingerDel(byte userId) {
        byte[] returnByteArray = null;

        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_DELETE, LannomexProtocol.LANNOMEX_PARM_FINGER, (byte) 0x01);

            sendData.frameData[0] = userId;

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;


    }

    /**
     * passNo is used directly as the parameter byte, so it selects which password slot is written.
     * The password is reversed and trimmed before encoding, and all of its bytes are copied from
     * offset 0, so one longer than frameData gives null. A null strPass throws before the try
     * block.
     */
    public static byte[] SendCommandOpenPassSet( byte passNo, String strPass) {

        byte[] returnByteArray = null;

        String strPassreal = new StringBuffer(strPass).reverse().toString();

        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, passNo, (byte) 8);
            byte[] createByte = strPassreal.trim().getBytes();


            System.arraycopy(createByte, 0, sendData.frameData, 0, createByte.length);

            returnByteArray = sendData.ToTargetDevice();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;

    }

    /**
     * Only the user id is sent. It asks for the time settings stored under
     * LANNOMEX_PARM_VALIDTIME1.
     */
    public static LannomexProtocol SendCommandVerifyTimeGet( byte userid) {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_VALIDTIME1, (byte) 14);

            sendData.frameData[0] = userid;


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }


    /**
     * verifyNo is used as the parameter byte. After the user id and the week byte come six
     * hour/minute pairs at indexes 2-13, in order. hour and min must each hold at least 6 entries,
     * or an ArrayIndexOutOfBoundsException is caught and null is returned.
     */
    public static byte[] SendCommandVerifyTimeSet( byte verifyNo, byte userId,
                                                   byte week, byte[] hour, byte[] min) {
        byte[] returnByteArray = null;

        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, verifyNo, (byte) 14);


            sendData.frameData[0] = userId;
            sendData.frameData[1] = week;

            sendData.frameData[2] = hour[0];
            sendData.frameData[3] = min[0];

            sendData.frameData[4] = hour[1];
            sendData.frameData[5] = min[1];

            sendData.frameData[6] = hour[2];
            sendData.frameData[7] = min[2];

            sendData.frameData[8] = hour[3];
            sendData.frameData[9] = min[3];

            sendData.frameData[10] = hour[4];
            sendData.frameData[11] = min[4];

            sendData.frameData[12] = hour[5];
            sendData.frameData[13] = min[5];


            returnByteArray = sendData.ToTargetDevice();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;
    }

    /**
     * Writes a start time and an end time as seconds since the shared base instant, after the user
     * id and the fixed byte 0x80 in index 1.
     */
    public static LannomexProtocol SendCommandSetVerifyTime( byte userid,
                                                           Date dt1, Date dt2) {
        LannomexProtocol sendData = null;


        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_VALIDTIME1, (byte) 14);

            sendData.frameData[0] = userid;

            sendData.frameData[1] = (byte) 0x80;

            Date startDate = new Date(1420041600000L);

            byte[] createTime1 = SecurityEncode.long2Byte(calLastedTime(startDate, dt1));
            byte[] createTime2 = SecurityEncode.long2Byte(calLastedTime(startDate, dt2));

            // When i runs from 2 to 5, it reads createTime1[7], [6], [5], [4]. This is the same
            // byte order GetTimeByte uses, put at offsets 2-5.
            for (int i = 2; i < 6; i++) {

                sendData.frameData[i] = createTime1[9 - i];
            }

            // When i runs from 6 to 9, it reads createTime2[7] down to [4] into offsets 6-9, in
            // the same order as the start time.
            for (int i = 6; i < 10; i++) {

                sendData.frameData[i] = createTime2[13 - i];
            }


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;
    }


    public static byte[] SendCommandOpenPassSeting( byte passNo, String password) {
        byte[] returnByteArray = null;

        try {

            // At most 8 bytes are copied, unlike SendCommandOpenPassSet. A shorter password leaves
            // the rest zero; anything past 8 bytes is dropped. No reversal is done.
            byte[] createByte = password.getBytes();

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, passNo, (byte) 8);

            System.arraycopy(createByte, 0, sendData.frameData, 0, Math.min(createByte.length, 8));

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;
        }
        return returnByteArray;
    }


    /**
     * Only two bytes of the record number are sent: int2Byte index 3 first, then index 2. Higher
     * bytes are dropped, so a record number that needs more than 16 bits is cut down to its lower
     * bytes.
     */
    public static LannomexProtocol SendCommandOpenLogSearch( int record) {

        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_OPENRECORD, (byte) 5);
            byte[] createByte = SecurityEncode.int2Byte(record);
            sendData.frameData[0] = createByte[3];
            sendData.frameData[1] = createByte[2];

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;
    }

    public static LannomexProtocol SendCommandUserCount() {

        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_USERCOUNT, (byte) 1);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }


    /**
     * frameData[0] carries the id, and masking with 0xFF and casting back to byte leaves the value
     * the same.
     */
    public static LannomexProtocol SendCommandUserForId( byte id) {

        byte sendid = (byte) (id & 0xFF);

        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_USERINFO, (byte) 0x0C);
            sendData.frameData[0] = sendid;
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    public static LannomexProtocol SendCommandOpenDoor() {

        LannomexProtocol sendData = null;

        try {

            // The open-door request has no payload. It pairs LANNOMEX_PARM_NULL with a third value
            // of zero.
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_OPENDOOR, LannomexProtocol.LANNOMEX_PARM_NULL, (byte) 0x00);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }

    /**
     * The new lock name is trimmed and encoded with the default charset from offset 0. A name that
     * doesn't fit in frameData makes arraycopy throw, which gives null.
     */
    public static LannomexProtocol SendCommandDoorName(String newname) {

        LannomexProtocol sendData = null;

        try {

            byte[] createbyte = newname.trim().getBytes();

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_LOCKNAME, (byte) 0x08);

            System.arraycopy(createbyte, 0, sendData.frameData, 0, createbyte.length);


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * The parameter is LANNOMEX_PARM_OPENPASS1 plus index, cast to byte. Index 0 asks for the
     * first password group, index 1 the next parameter value, and so on; a sum past 127 wraps into
     * a negative byte.
     */
    public static byte[] SendCommandGetPassGroup( byte index) {

        byte[] returnByteArray = null;
        try {


            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, (byte) (LannomexProtocol.LANNOMEX_PARM_OPENPASS1 + index), (byte) 0x08);

            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {


            Log.e(TAG, ex.getMessage());
            returnByteArray = null;

        }

        return returnByteArray;
    }

    public static byte[] SendCommandBreak() {

        byte[] returnByteArray = null;
        try {

            // The break request uses the fixed parameter byte 0x21 in place of a named constant
            // and carries no payload.
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_BREAK, (byte) 0x21, (byte) 0x08);
            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;
        }

        return returnByteArray;

    }

    /**
     * Byte 0 holds the building, byte 1 the floor, and bytes 2-3 hold roomkey in the order that
     * Short2Byte returns them.
     */
    public static LannomexProtocol SendCommandWriteLockBuildFloor( byte build,
                                                                 byte floor, short roomkey) {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_LOCKBUILDFLOOR, (byte) 1);
            sendData.frameData[0] = build;
            sendData.frameData[1] = floor;

            byte[] shortarray = SecurityEncode.Short2Byte(roomkey);

            sendData.frameData[2] = shortarray[0];
            sendData.frameData[3] = shortarray[1];


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * Sets the lock clock by broadcast. The payload is four bytes of seconds since the base
     * instant, packed the same way GetTimeByte packs them. It gives the same bytes as
     * GetTimeByte(startDate, dt) but writes them into the frame directly.
     */
    public static byte[] SendCommandTime( Date dt) {
        byte[] returnByteArray = null;
        try {
            Date startDate = new Date(1420041600000L);

            LannomexProtocol lannomexData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_BROADCASE, LannomexProtocol.LANNOMEX_PARM_TIME, (byte) 4);

            byte[] createTime = SecurityEncode.long2Byte(calLastedTime(startDate, dt));

            for (int i = 0; i < 4; i++) {

                lannomexData.frameData[i] = createTime[7 - i];
            }

            returnByteArray = lannomexData.ToTargetDevice();

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            returnByteArray = null;
        }

        return returnByteArray;
    }


    /**
     * Takes bytes 7, 6, 5 and 4 of long2Byte's result, in that order, so the long's lower four
     * bytes come out in the opposite order to how long2Byte stores them. Spans of more than 4
     * bytes' worth of seconds lose their upper bytes.
     */
    public static byte[] GetTimeByte(Date startDate, Date endDate) {
        byte[] resultvalue = new byte[4];

        byte[] temp = SecurityEncode.long2Byte(calLastedTime(startDate, endDate));

        for (int i = 0; i < 4; i++) {

            resultvalue[i] = temp[7 - i];
        }


        return resultvalue;
    }

    /**
     * Works like GetTimeByte but counts whole minutes: a span of 5400 seconds becomes 90. The
     * remaining seconds are dropped, so 119 seconds becomes 1.
     */
    public static byte[] GetTimeByte2(Date startDate, Date endDate) {
        byte[] resultvalue = new byte[4];

        byte[] temp = SecurityEncode.long2Byte(calLastedTime(startDate, endDate) / 60);

        for (int i = 0; i < 4; i++) {

            resultvalue[i] = temp[7 - i];
        }


        return resultvalue;
    }


    /**
     * Returns whole seconds from start to end, with milliseconds cut off by integer division: a
     * span of 1999 ms gives 1. An end before the start gives 0, never a negative count.
     */
    public static long calLastedTime(Date startDate, Date endDate) {
        long endTime = endDate.getTime();
        long startTime = startDate.getTime();
        if (endTime < startTime)
            return 0;

        return (endTime - startTime) / 1000;
    }

    /**
     * Adds para seconds to 2015-01-01 00:00 +08:00, the start SendCommandTime sets the lock's clock
     * from. para is a long, so 1000 * para is computed in long and does not overflow at int range.
     */
    public static long callSumTime(long para) {
        // GMT+08:00 is fixed here, so the result does not depend on the device time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        int year = 2015;
        int month = 1;
        int day = 1;
        // Calendar months count from zero, so month 1 (January) is passed as 0.
        cal.set(year, month - 1, day, 0, 0, 0);//设置开始日期
        // getInstance starts from the current time, so without clearing the milliseconds the start
        // would carry the current millisecond count.
        cal.set(Calendar.MILLISECOND, 0);
        Date startDate = cal.getTime();    //得到起始日期Date
        return startDate.getTime() + 1000 * para;
    }


    /**
     * Copies exactly 14 bytes of authorize from offset 0. An array shorter than 14 throws inside
     * the try block and gives null.
     */
    public static LannomexProtocol EleSendCommandVerifySystem( byte[] authorize) {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_VERIFY, LannomexProtocol.LANNOMEX_PARM_ELESYS, (byte) 1);

            System.arraycopy(authorize, 0, sendData.frameData, 0, 14);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    public static LannomexProtocol EleSendCommandGetUserinfo() {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_ELEUSER, (byte) 1);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }

    /**
     * userid goes through palm_swap32 and then int2Byte. Both calls run before the try block, so
     * an exception there is not turned into null. The four resulting bytes go to indexes 0-3 in
     * array order.
     */
    public static LannomexProtocol EleSendCommandSetUserinfo(int userid, String username) {
        LannomexProtocol sendData = null;

        byte[] createByte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(userid));
        // Returns null when int2Byte gives fewer than four bytes, since indexes 0-3 are read
        // below.
        if (createByte.length < 4)
            return null;

        try {

            byte[] usernameByte = username.trim().getBytes("GB2312");

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ELEUSER, (byte) 1);

            sendData.frameData[0] = createByte[0];
            sendData.frameData[1] = createByte[1];
            sendData.frameData[2] = createByte[2];
            sendData.frameData[3] = createByte[3];


            int copylen = 0;

            // The GB2312 name is cut to at most 9 bytes. A 12-byte name sends bytes 0-8 into frame
            // indexes 4-12, and a multi-byte character can be split at the cut.
            if (usernameByte.length > 9)
                copylen = 9;
            else
                copylen = usernameByte.length;

            System.arraycopy(usernameByte, 0, sendData.frameData, 4, copylen);

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * Only the key id goes in byte 0, so one key slot is read at a time.
     */
    public static LannomexProtocol EleSendCommandGetKeyinfo( byte keyid) {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_ELEKEY, (byte) 1);
            sendData.frameData[0] = keyid;

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * Sends a key that is valid between two times. Each time is a minute count from GetTimeByte2,
     * and only its first three bytes are used. Byte 7 is 0x01 here, where
     * EleSendCommandSetLockkeyForRule writes 0x02. Bytes 8-11 hold lockkey after palm_swap32 and
     * int2Byte.
     */
    public static LannomexProtocol EleSendCommandSetLockkeyForCode( byte keyid, int lockkey,
                                                                  Date timestart, Date timeend) {
        LannomexProtocol sendData = null;

        // These calls run before the try block, so an exception from them is not turned into null.
        byte[] lockkeybyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(lockkey));
        Date startDate = new Date(1420041600000L);


        try {

            byte[] createTime1 = GetTimeByte2(startDate, timestart);
            byte[] createTime2 = GetTimeByte2(startDate, timeend);

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ELEKEY, (byte) 1);

            sendData.frameData[0] = keyid;
            // Byte 3 of each GetTimeByte2 result is dropped, so a minute count that needs more
            // than three bytes loses its top byte.
            sendData.frameData[1] = createTime1[0];
            sendData.frameData[2] = createTime1[1];
            sendData.frameData[3] = createTime1[2];


            sendData.frameData[4] = createTime2[0];
            sendData.frameData[5] = createTime2[1];
            sendData.frameData[6] = createTime2[2];


            sendData.frameData[7] = 0x01;
            sendData.frameData[8] = lockkeybyte[0];
            sendData.frameData[9] = lockkeybyte[1];
            sendData.frameData[10] = lockkeybyte[2];
            sendData.frameData[11] = lockkeybyte[3];


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }


    /**
     * Has the same key id and three-byte minute times as EleSendCommandSetLockkeyForCode, but
     * marks byte 7 with 0x02 and sends a 6-byte rulekey at indexes 8-13. A shorter rulekey throws
     * and gives null.
     */
    public static LannomexProtocol EleSendCommandSetLockkeyForRule( byte keyid,
                                                                  byte[] rulekey, Date timestart, Date timeend) {
        LannomexProtocol sendData = null;

        Date startDate = new Date(1420041600000L);


        try {

            byte[] createTime1 = GetTimeByte2(startDate, timestart);
            byte[] createTime2 = GetTimeByte2(startDate, timeend);

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ELEKEY, (byte) 1);

            sendData.frameData[0] = keyid;
            sendData.frameData[1] = createTime1[0];
            sendData.frameData[2] = createTime1[1];
            sendData.frameData[3] = createTime1[2];


            sendData.frameData[4] = createTime2[0];
            sendData.frameData[5] = createTime2[1];
            sendData.frameData[6] = createTime2[2];


            sendData.frameData[7] = 0x02;
            sendData.frameData[8] = rulekey[0];
            sendData.frameData[9] = rulekey[1];
            sendData.frameData[10] = rulekey[2];
            sendData.frameData[11] = rulekey[3];
            sendData.frameData[12] = rulekey[4];
            sendData.frameData[13] = rulekey[5];


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * logid goes through palm_swap32 and then int2Byte, and only the first two bytes of the result
     * are sent.
     */
    public static LannomexProtocol EleSendCommandGetKeyLog( int logid) {
        LannomexProtocol sendData = null;

        try {
            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_ELELOG, (byte) 1);

            byte[] logidbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(logid));

            sendData.frameData[0] = logidbyte[0];
            sendData.frameData[1] = logidbyte[1];

        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }


    public static LannomexProtocol EleSendCommandSetAuther( byte[] auther) {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ELEAUTH, (byte) 1);

            // Copies auther[0..13] one byte at a time into frameData. An array with fewer than 14
            // entries throws inside the try block and gives null.
            for (int i = 0; i < 14; i++) {

                sendData.frameData[i] = auther[i];
            }


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }

    /**
     * Uses the same LANNOMEX_PARM_OPENRECORD parameter as SendCommandOpenLogSearch, but its two id
     * bytes are indexes 0 and 1 after palm_swap32, where that method uses indexes 3 and 2 without
     * a swap.
     */
    public static LannomexProtocol EleSendCommandGetLocklog( int logid) {
        LannomexProtocol sendData = null;

        try {

            sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_OPENRECORD, (byte) 1);

            byte[] logidbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(logid));

            sendData.frameData[0] = logidbyte[0];
            sendData.frameData[1] = logidbyte[1];


        } catch (Exception ex) {

            Log.e(TAG, ex.getMessage());
            sendData = null;

        }

        return sendData;

    }


}

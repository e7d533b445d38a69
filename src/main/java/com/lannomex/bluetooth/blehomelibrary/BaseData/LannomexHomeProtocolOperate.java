/*
 * Turns lock operations into encoded frames ready to send. Each static method builds a
 * LannomexProtocol from a command, a parameter mark and a count byte, writes its arguments into
 * frameData at fixed offsets, and returns the result of ToTargetDevice. Every builder catches any
 * exception, logs its message and returns null, so callers must check for null before sending.
 * User names are encoded as GB2312, while passwords and the door name use the platform default
 * charset. Lock time travels as whole seconds from a fixed local start instant, converted by
 * calLastedTime and callSumTime.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * 协议操作类，字符串转换为二进制
 */
public class LannomexHomeProtocolOperate {

    private static final String TAG = "LannomexHomeProtocolOperate";

    /* 1,基本指令集 */

    //
    // 获取版本号
    //
    public static byte[] SendCommandGetRomVersion() {
        try {
            // Query frames carry only the command and mark; frameData is left as the constructor
            // set it.
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_ROMVER, (byte) 1);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 电量查询
    //
    public static byte[] SendCommandSearchLockBattery() {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_VOLTAGE, (byte) 2);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 查询时间
    //
    public static byte[] SendCommandSearchLockTime() {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_TIME, (byte) 4);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 用户密码设置
    //
    public static byte[] SendCommandAdminPassSetting(byte adminid, String orig) {
        try {
            // After the id in byte 0 and the untouched byte 1, only the first 12 digest bytes fit,
            // filling frameData[2..13]. A digest shorter than 12 bytes makes arraycopy throw, and
            // null is returned.
            byte[] createPass = SecurityEncode.GetMD5CodeForByte(orig);
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ADMINACCOUNT, (byte) 96);
            sendData.frameData[0] = adminid;
            System.arraycopy(createPass, 0, sendData.frameData, 2, 12);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 管理员密码修改
    //
    public static byte[] SendCommandChangAdmin(String orig) {
        try {
            byte[] createPass = SecurityEncode.GetMD5CodeForByte(orig);
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_ADMINACCOUNT,
                    (byte) 96);
            // This frame has no id, so 14 digest bytes fill frameData[0..13].
            System.arraycopy(createPass, 0, sendData.frameData, 0, 14);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 校验密码
    //
    public static byte[] SendCommandLogin(byte adminID, String orig) {
        try {
            byte[] createPass = SecurityEncode.GetMD5CodeForByte(orig);
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_VERIFY, LannomexProtocol.LANNOMEX_PARM_ADMINACCOUNT, (byte) 96);
            // Uses the same layout as SendCommandAdminPassSetting, with the id in byte 0 and 12
            // digest bytes from index 2, but is sent with the verify command.
            sendData.frameData[0] = adminID;
            System.arraycopy(createPass, 0, sendData.frameData, 2, 12);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 基本指令处理函数，查找名字
    //
    public static byte[] SendCommandSearchName(String username) {
        try {
            // The name is trimmed before encoding. If its bytes do not fit frameData from index 1,
            // arraycopy throws and the method returns null.
            byte[] createByte = username.trim().getBytes("GB2312");
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);
            // Byte 0 is zeroed here, the slot where the other user frames carry a user number.
            sendData.frameData[0] = 0;
            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 锁定
    //
    public static byte[] SendCommandLockUser(byte user) {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_LOCK, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);
            // The user number is the only payload byte. Lock, unlock and delete all use this
            // layout and the USERNO mark, and differ only in command.
            sendData.frameData[0] = user;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 解锁
    //
    public static byte[] SendCommandUnLockUser(byte user) {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_UNLOCK, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);
            sendData.frameData[0] = user;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 删除用户
    //
    public static byte[] SendCommandDelUser(byte userid) {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_DELETE, LannomexProtocol.LANNOMEX_PARM_USERNO, (byte) 1);
            sendData.frameData[0] = userid;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 修改用户名
    //
    public static byte[] SendCommandChangeUserName(byte userid, String username) {
        try {
            // Not trimmed, unlike SendCommandSearchName, so leading or trailing spaces are sent as
            // bytes. As in the search frame, over-long names make arraycopy throw and give null.
            byte[] createByte = username.getBytes("GB2312");
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_USERNAME, (byte) 9);
            sendData.frameData[0] = userid;
            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 添加用户名
    //
    public static byte[] SendCommandAddUser(String username) {
        try {
            byte[] createByte = username.getBytes("GB2312");
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_ADD, LannomexProtocol.LANNOMEX_PARM_USERNAME, (byte) 17);
            // Byte 0 stays 0 here, and the name starts at index 1, as in the rename frame.
            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 添加IC卡
    //
    public static byte[] SendCommandOpenCardAdd(byte userid) {

        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_ADD, LannomexProtocol.LANNOMEX_PARM_OPENCARD, (byte) 5);
            // Card and fingerprint frames put only the user id in byte 0, and the rest of the
            // payload stays zero.
            sendData.frameData[0] = userid;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 删除IC卡
    //
    public static byte[] SendCommandOpenCardDel(byte userid) {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_DELETE, LannomexProtocol.LANNOMEX_PARM_OPENCARD, (byte) 5);
            sendData.frameData[0] = userid;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 指纹添加
    //
    public static byte[] SendCommandFingerAdd(byte userid) {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_ADD, LannomexProtocol.LANNOMEX_PARM_FINGER, (byte) 1);
            sendData.frameData[0] = userid;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 删除指纹
    //
    public static byte[] SendCommandFingerDel(byte userid) {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_DELETE, LannomexProtocol.LANNOMEX_PARM_FINGER, (byte) 1);
            sendData.frameData[0] = userid;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 密码设置
    //
    public static byte[] SendCommandOpenPassSet(byte passNo, String password) {

        // The password is reversed before encoding, so "1234" is sent as the bytes of "4321" in
        // frameData[0..3]. Trimming happens after the reversal.
        String strPassreal = new StringBuffer(password).reverse().toString();// 反转

        try {
            // passNo is used directly as the parameter mark, so callers pass a mark value, not a
            // 0-based index. The copy below has no length cap, so input too long for frameData
            // throws and returns null.
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, passNo, (byte) 8);
            byte[] createByte = strPassreal.trim().getBytes();
            System.arraycopy(createByte, 0, sendData.frameData, 0, createByte.length);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 有效时间获取
    //
    public static byte[] SendCommandVerifyTimeGet(byte veritifyid) {
        try {
            // The index is added to LANNOMEX_PARM_VALIDTIME1 to pick the mark: 0 selects that mark
            // and each step the next one. The byte cast wraps on overflow.
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, (byte) (veritifyid + LannomexProtocol.LANNOMEX_PARM_VALIDTIME1), (byte) 14);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 有效时间设置
    //
    // id 有效时间ID号
    // userid用户ID号
    // week星期
    // starthour小时，6个
    // startmin分钟,6个
    public static byte[] SendCommandVerifyTimeSet(byte id, byte userid, byte week, byte[] starthour, byte[] startmin) {
        try {
            // The payload holds the user id, the week, then six interleaved hour/minute pairs,
            // with hours at even indexes 2..12 and each minute at the following odd index. Both
            // arrays need at least six entries, or indexing throws and null is returned.
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, id, (byte) 14);
            sendData.frameData[0] = userid;
            sendData.frameData[1] = week;
            sendData.frameData[2] = starthour[0];
            sendData.frameData[3] = startmin[0];
            sendData.frameData[4] = starthour[1];
            sendData.frameData[5] = startmin[1];
            sendData.frameData[6] = starthour[2];
            sendData.frameData[7] = startmin[2];
            sendData.frameData[8] = starthour[3];
            sendData.frameData[9] = startmin[3];
            sendData.frameData[10] = starthour[4];
            sendData.frameData[11] = startmin[4];
            sendData.frameData[12] = starthour[5];
            sendData.frameData[13] = startmin[5];
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Unlike SendCommandOpenPassSet, the password is neither reversed nor trimmed. Only the first
     * 8 bytes are copied, so longer input is cut rather than rejected.
     */
    public static byte[] SendCommandOpenPassSeting(byte id, String password) {
        try {
            byte[] createByte = password.getBytes();
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, id, (byte) 8);
            System.arraycopy(createByte, 0, sendData.frameData, 0, Math.min(createByte.length, 8));
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 开门记录获取
    //
    public static byte[] SendCommandOpenLogSearch(int Recordid) {
        byte[] createid;
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_OPENRECORD, (byte) 5);
            // Only elements 3 and 2 of the array from SecurityEncode.int2Byte are sent, in that
            // order, into frameData[0] and [1]; elements 0 and 1 are dropped.
            createid = SecurityEncode.int2Byte(Recordid);
            sendData.frameData[0] = createid[3];
            sendData.frameData[1] = createid[2];
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 获取用户数量
    //
    public static byte[] SendCommandUserCount() {
        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_USERCOUNT, (byte) 1);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 根据ID获取用户信息
    //
    public static byte[] SendCommandUserForId(byte id) {
        byte sendid = (byte) (id & 0xff);

        try {
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, LannomexProtocol.LANNOMEX_PARM_USERINFO, (byte) 12);
            sendData.frameData[0] = sendid;
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 开门
    //
    public static byte[] SendCommandOpenDoor() {
        try {
            // The only builder here with a zero count and the null mark; no payload is written.
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_OPENDOOR, LannomexProtocol.LANNOMEX_PARM_NULL, (byte) 0);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 设置门名称
    //
    public static byte[] SendCommandDoorName(String newname) {
        try {
            // The door name uses the default charset, not GB2312 as user names do. It is copied
            // from index 0 with no length cap, so an over-long name throws and gives null.
            byte[] createbyte = newname.trim().getBytes();
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SETTING, LannomexProtocol.LANNOMEX_PARM_LOCKNAME, (byte) 8);
            System.arraycopy(createbyte, 0, sendData.frameData, 0, createbyte.length);

            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 获取密码组
    //
    public static byte[] SendCommandGetPassGroup(byte passGroup) {
        try {
            // passGroup is a 0-based offset from LANNOMEX_PARM_OPENPASS1, the same scheme as the
            // valid-time marks.
            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_SEARCH, (byte) (passGroup + LannomexProtocol.LANNOMEX_PARM_OPENPASS1), (byte) 8);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 启动对码功能
    //
    public static byte[] SendCommandBreak() {
        try {

            LannomexProtocol sendData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_BREAK, (byte) 33, (byte) 8);
            return sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 锁端时间设置
    //
    public static byte[] SendCommandTime(Date dt) {
        try {
            Calendar cal = Calendar.getInstance();
            // The start instant is built in the default time zone with milliseconds cleared.
            // callSumTime rebuilds it the same way, so both sides must run in the same zone.
            cal.set(2015, Calendar.JANUARY, 1, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date startDate = cal.getTime();// 以2015年1月1号为起点
            LannomexProtocol lannomexData = new LannomexProtocol(LannomexProtocol.LANNOMEX_COMMAND_BROADCASE, LannomexProtocol.LANNOMEX_PARM_TIME, (byte) 4);
            // The seconds are split with SecurityEncode.long2Byte, and only elements 7 down to 4
            // are sent, with element 7 going into frameData[0]; elements 0 to 3 are dropped. A
            // date before the start sends 0.
            byte[] createTime = SecurityEncode.long2Byte(calLastedTime(startDate, dt));
            for (int i = 0; i < 4; i++) {
                lannomexData.frameData[i] = createTime[7 - i];
            }
            return lannomexData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    //
    // 相对时间计算
    //
    public static long calLastedTime(Date startDate, Date endDate) {
        long endTime = endDate.getTime();
        long startTime = startDate.getTime();

        // End dates earlier than the start clamp to 0 rather than going negative.
        if (endTime < startTime)
            return 0L;

        // The division truncates, so a gap of 90500 ms gives 90 seconds.
        return (endTime - startTime) / 1000;
    }

    //
    // 把传递过来的相对时间转换为绝对时间
    //
    public static long callSumTime(long para) {
        Calendar cal = Calendar.getInstance();
        cal.set(2015, Calendar.JANUARY, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startDate = cal.getTime();// 以2015年1月1号为起点

        // Inverse of calLastedTime apart from the truncated milliseconds: para 90 gives the start
        // plus 90000 ms, as epoch milliseconds.
        return (startDate.getTime() + para * 1000);
    }

}

/*
 * Drives one Bluetooth LE door lock through Android's GATT API. It connects, enables
 * notifications, logs in with one of three roles, then runs each public request as a queue of
 * protocol frames whose replies arrive as encrypted 20-byte notifications. Public methods check
 * the busy flag, the link and the role, fill blequeue with SendFrame steps and send the first;
 * ProcessReceiveData decodes each reply, may store a value or append follow-up steps, and calls
 * CheckQueue to send the next step or, after the last, broadcast the result. Values found by
 * earlier steps reach later ones through bleparmlist by name. Results, errors and prompts go out
 * as local broadcasts tagged with the running queue's name, and a 5 s silence or most failed steps
 * lead to a disconnect whose callback resets the request state.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.MyQueue;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SendFrame;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sun.misc.BASE64Encoder;

public class BleDevice {
    private final static String TAG = "lannomex " + BleDevice.class.getSimpleName();
    /**
     * Shared instance handed out by getInstance; the public constructor can still create others.
     */
    private static BleDevice instance;//单例模式实例
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter;
    public BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Working user record for BleCheckIn_Admin; the add-user reply writes the number the lock
     * assigned into it.
     */
    private LockUser curuser;
    private Date loginTime;
    private int deviceState;
    /**
     * True while a sent step awaits its reply. ProcessReceiveData handles a notification only
     * while this is set, or for broadcast and prompt frames, and clears it, so one reply is
     * accepted per send. runnableSend disconnects only while it is still set.
     */
    private boolean isReceive = false;
    /**
     * Steps of the running request in send order, plus the request's name; that name is attached
     * to every broadcast as callname and decides how CheckQueue reports the result.
     */
    private MyQueue blequeue = new MyQueue();
    /**
     * Values produced by steps of the running request, keyed by names such as parmlockkey or
     * parmuserno. CheckQueue writes it from steps marked isresult and reads it for steps marked
     * iswaitparm; each request clears it when it starts.
     */
    private HashMap<String, byte[]> bleparmlist = new HashMap<String, byte[]>();
    /**
     * Step whose reply is awaited. Reply handlers store decoded values on it and CheckQueue reads
     * its flags; requests set it to null until ExecuteCommandStart polls their first step.
     */
    private SendFrame curSendframe = null;
    private byte responsesCommandKey = 0x00;
    private byte responseeDataType = 0x00;

    private int connectcount = 0;
    /**
     * writeRXCharacteristic sleeps this long after each successful write, so a request of N steps
     * spends at least N times 100 ms blocked in writes.
     */
    private static final int DELAY = 100; //延时 毫秒
    /**
     * Active role, copied from temploginType by CheckQueue only when a login's last step succeeds
     * and reset to 0 by the disconnect callback. Admin requests require 1 and BleInitAccessControl
     * requires 2.
     */
    private byte loginType = 0x00;     /// 0:普通用户 1:管理员登陆 2:门禁功能
    /**
     * Role requested by the last BleConnectFor* call; onDescriptorWrite uses it to pick the login
     * sequence to run.
     */
    private byte temploginType = 0x00;
    /**
     * Users gathered by BleGetAllUserForAdmin; cleared when that request starts and broadcast
     * whole when its last step completes.
     */
    private ArrayList<LockUser> allUserList=new ArrayList<LockUser>();
    /**
     * User record assembled across two replies: the user-info reply creates and fills it, and the
     * following time-limit reply adds it to allUserList and sets it back to null.
     */
    private LockUser curLockuser=null;
    /**
     * Null until the first BleGetLockLog, which gives it a fresh list on each call.
     */
    private ArrayList<LogData> logList;
    private Handler handlerConnect = new Handler();
    private boolean isConnecting;   ////是否正在连接模块
    private Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {
            if (isConnecting) {
                disconnect();
                isConnecting = false;
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting runs through a chain of callbacks: connected, then discoverServices, then
            // onServicesDiscovered, then enableTXNotification writes the CCCD, then
            // onDescriptorWrite starts the login. isConnect turns true only after that descriptor
            // write succeeds.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client is closed and dropped, and the address emptied, so the next connect()
                // cannot take the reuse branch and creates a fresh client through connectGatt.
                Log.i(TAG, "Start Gatt close" + Thread.currentThread().getName());
                mBluetoothGatt.close();
                Log.i(TAG, "Start Gatt end");
                mBluetoothGatt = null;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mBluetoothDeviceAddress = "";

                // Any running request ends here: the link counts as gone with its login role, the
                // busy flag is released and pending steps are discarded before the disconnect
                // broadcast goes out.
                isConnect = false;
                loginType = 0x00;
                isUseing = false;
                blequeue.clear();
                BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery nothing is sent or broadcast; the link stays up without
            // notifications, isConnect stays false and no login starts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notification from the lock, reply or unsolicited, is handled here on the GATT
            // callback thread, while requests start on the caller's thread, so both paths read and
            // write the same queue and flags.
            ProcessReceiveData(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notifications are now enabled, so the link counts as usable: the retry count
                // restarts and isConnect lets later requests pass their link checks.
                connectcount = 0;
                isConnecting = false;
                isConnect = true;
                // The login below holds the busy flag until it completes, so a command sent on the
                // connected broadcast answers 1005 instead of replacing the login's queue.
                isUseing = true;

                BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");

                // Each login queues its own steps; the CONNECTED broadcast above goes out before
                // any of them are answered, and USERLOGIN_SUCCESS follows only when CheckQueue
                // finishes the login's last step.
                switch (temploginType) {
                    case 0:
                        BleLoginLockForUser(apartKey, lockKey, loginUser, loginPass);
                        break;
                    case 1:
                        BleLoginLockForAdmin(apartKey, adminPass);
                        break;
                    case 2:
                        BleLoginLockForAccessControl(apartKey);
                        break;
                }
            } else {
                // Example: the first failed write finds connectcount 0, raises it to 1 and
                // reconnects; the fourth consecutive failure finds it at 3 and gives up.
                if (connectcount < 3) {
                    Log.v(TAG, "descriptor error:" + connectcount + "--" + deviceItem.getDeviceAddr());
                    connectcount++;
                    // disconnect() returns at once. The DISCONNECTED callback that closes and
                    // clears mBluetoothGatt may run before or after the connect() below; if it has
                    // not run yet, the old client is closed here (it then reports nothing more),
                    // so connect() always creates a new one.
                    disconnect();
                    SystemClock.sleep(400);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    connect(deviceItem.getDeviceAddr());

                } else {
                    // Three retries failed: the link is given up, and the next connection starts
                    // with its own three retries.
                    connectcount = 0;
                    disconnect();
                }
            }
        }
    }; //end of gatt

    private Handler handlerSend = new Handler();
    /**
     * SendData posts this 5 s after each send. If no accepted reply has cleared isReceive by then,
     * the link is dropped and the disconnect callback releases the busy flag and the queue.
     */
    private Runnable runnableSend = new Runnable() {
        @Override
        public void run() {
            if (isReceive) {
                Log.w(TAG, "send data timeout ");
                disconnect();
            }
        }
    };


    /**
     * True once notifications are enabled and again after a login succeeds; most requests return
     * ERROR_DEVICE_NOCONNECT while it is false. Cleared by the disconnect callback.
     */
    private boolean isConnect = false;
    /**
     * Busy flag. It is set when a request or login starts and cleared when the last step
     * completes, on a lock error reply, on a send or decode exception, or by the disconnect
     * callback. Public requests started while it is set return ERROR_DEVICE_ISUSED.
     */
    private boolean isUseing = false;
    private boolean isLogin = false;
    /**
     * Credentials kept from the BleConnectFor* call, because the login that uses them runs later
     * on the callback thread after the descriptor write.
     */
    private String loginUser = "";
    private String loginPass = "";
    /**
     * Number of the logged-in identity: the number found by name search after a user login, 0xFA
     * after an admin or access-control login. Card and password requests address this number.
     */
    private byte loginUserId = 0x00;
    private String apartKey = "";
    private String adminPass = "";
    /**
     * Expected lock key. Each lock-key query reply is compared with it, and a mismatch fails the
     * request with a disconnect.
     */
    private String lockKey = "";
    /**
     * Lock chosen by the last BleConnectFor* call; its address is reused when a failed descriptor
     * write triggers a reconnect.
     */
    private BleDeviceItem deviceItem;

    private Context context = null;

    private BleDevice() {
    }

    /**
     * The two Handler fields bind to the Looper of the thread running this constructor, so that
     * thread needs a Looper; their runnables run there, not on the GATT callback thread.
     */
    public BleDevice(Context ctx) {
        this.context = ctx;
        // The boolean result is ignored; on failure mBluetoothAdapter stays null and connect()
        // then returns false for every address.
        initialize();
    }

    /**
     * 初始化蓝牙设备
     *
     * @return
     */
    private boolean initialize() {
        Log.w(TAG, "Bledevice Init....");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * 连接设备, 连接结果通过GATTCALLBACK 回调
     *
     * @param address
     * @return
     */
    private boolean connect(final String address) {
        // A true result means only that an attempt started; the outcome arrives through
        // mGattCallback.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }


        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuse happens only while the disconnect callback has not yet run, since that
            // callback closes the client and empties the address. Only this branch sets
            // isConnecting.
            if (mBluetoothGatt.connect()) {
                isConnecting = true;
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // autoConnect is false, so Android makes a direct connection attempt rather than waiting
        // in the background for the lock to appear.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * 断开设备连接
     */
    private void disconnect() {
        // Only asks the stack to disconnect; closing the client, clearing flags and the queue, and
        // the DISCONNECTED broadcast happen later in onConnectionStateChange. With no client this
        // does nothing and no broadcast follows.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();
    }

    private void initvar() {
        blequeue.clear();
    }

    /**
     * 使能对应的BLE服务
     */
    private void enableTXNotification() {
        // Each lookup failure broadcasts a device error and returns; no descriptor write follows,
        // so onDescriptorWrite never runs and no login starts.
        if (mBluetoothGatt == null) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);

            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
        if (TxChar == null) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXCHAR_NULL, "enableTXNotification:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);

            return;
        }
        // Both steps are needed: setCharacteristicNotification makes Android pass the TX
        // characteristic's changes to this callback, and writing ENABLE_NOTIFICATION_VALUE to the
        // CCCD tells the lock to send them.
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The result arrives in onDescriptorWrite, which either starts the login or retries the
        // connection.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 广播设备类消息
     *
     * @param action
     */
    private void BroadcastDevice(final String action) {
        // callname carries the running queue's name so receivers can match an event to the request
        // that produced it.
        final Intent intent = new Intent(action);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void BroadcastDeviceError(final String action, BleError bleError) {
        final Intent intent = new Intent(action);
        // The error object is stored under an extra whose key equals the action string; receivers
        // read it from that key.
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void BroadcaseDevciePrompt(final String action, BlePrompt prompt) {
        final Intent intent = new Intent(action);
        // Prompts travel under the same extra key as errors, "com.lannomex.ACTION_DEVICE_ERROR", but
        // with the prompt action. Receivers read the BlePrompt from that key.
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", prompt);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries a string result under an extra named after the request, such as the
     * BleGetLockInfo_Admin summary or a new user's number.
     */
    private void BroadcastCompletedString(final String action, String broadtype, String parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void BroadcastCompletedLockuser(final String action, String broadtype, ArrayList<LockUser> parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * 发送数据至BLE设备
     *
     * @param msg
     */
    private void writeRXCharacteristic(byte[] msg) {
        // With no client this first line throws NullPointerException; SendData's catch and the
        // catches in the direct callers turn that into an error broadcast.
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
        if (RxChar == null) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXCHAR_NULL, "writeRXCharacteristic:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
            return;
        }

        RxChar.setValue(msg);
        // The boolean from writeCharacteristic is not checked and onCharacteristicWrite is empty,
        // so a write the stack does not accept shows up only as a missing reply and then the 5 s
        // timeout.
        mBluetoothGatt.writeCharacteristic(RxChar);
        try {
            // Android runs one GATT operation per client at a time, and this sleep spaces each
            // write from the next. It blocks the calling thread, which for every step after the
            // first is the GATT callback thread.
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms reply handling for one queued step. isReceive is set before the write so that a fast
     * reply on the callback thread is accepted. Any earlier timeout is cancelled, so only the
     * latest send's 5 s window counts. Example: three steps each answered within 2 s never time
     * out, even though the whole chain takes 6 s. A failed write (no GATT client, for example)
     * ends the request: no reply or timeout would follow, so the busy flag is released and the
     * error broadcast.
     */
    private void SendData(byte[] sendData, byte commandkey, byte datatype) {
        try {
            isReceive = true;
            handlerSend.removeCallbacks(runnableSend);
            writeRXCharacteristic(sendData);
            responsesCommandKey = commandkey;
            responseeDataType = datatype;
            // 5秒内未收到回复则断开
            handlerSend.postDelayed(runnableSend, 5000);
        } catch (Exception ex) {
            isUseing = false;
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "SendData:" + ex.getMessage());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
    }

    /**
     * Sends a request's first step. Unlike CheckQueue it copies no stored parameters, so a
     * request's first step cannot be marked iswaitparm; each request sets isUseing (or
     * onDescriptorWrite does for logins) before calling this.
     */
    private void ExecuteCommandStart() {
        SendFrame frame=blequeue.poll();
        curSendframe=frame;
        SendData(frame.getProtocoldata().ToTargetDevice(),frame.getCommandreturn(),frame.getProtocoldata().getFramePackageDataMark());
    }

    /**
     * Called after each accepted reply to finish the current step and start the next. Example in
     * BleCheckIn_Admin: the add-user reply stores parmuserno as {7}, and the password, time-limit
     * and open-password steps each get 7 copied to frameData[0] before they are sent.
     */
    private void CheckQueue() {
        if (curSendframe.isresult()) {
            bleparmlist.put(curSendframe.getWriteparmname(),curSendframe.getWriteparm());
        }
        if (!blequeue.isEmpty()) {
            curSendframe = blequeue.poll();
            // 把前面命令得到的参数写入当前命令
            if(curSendframe.iswaitparm()) {
                // A missing key leaves the frame as built, so the step is sent with its original
                // byte.
                if (bleparmlist.containsKey(curSendframe.getReadparmname())) {
                    byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
                    // parms.length bytes are copied from readparmpos on; if they do not fit in
                    // frameData, arraycopy throws and ProcessReceiveData's catch reports the error
                    // and releases the busy flag.
                    System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), parms.length);
                }
            }
            // ToTargetDevice runs after the copy, so the encoded frame carries the injected value.
            SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
        } else {
            // With the queue empty, only a step marked isend finishes the request. For
            // BleGetAllUserForAdmin the reply handlers mark whichever step is last as the chain
            // grows.
            if (curSendframe.isend()) {
                // Requests other than BleGetAllUserForAdmin report through the last step's return
                // type, which each public method sets to its own name with getMethodName; a name
                // not matched below, such as BleOpenDoor, gets the bare OPERATE_COMPLETED
                // broadcast.
                isUseing = false;

                // This request is recognised by the queue name because none of its steps are given
                // a return type.
                if (blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")) {
                    BroadcastCompletedLockuser("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED",blequeue.getQueuename().trim(),allUserList);
                }else{
                    if (blequeue.getQueuename().trim().equals("BleInitLock_Admin")){
                    }

                /////******************下面根据类型选择广播************/////////
                if (curSendframe.getReturntype().trim().equals("BleGetLockInfo_Admin")) {
                    // Builds usercount|battery|locktime|romversion from the values the five steps
                    // stored. Battery and user count are the first byte printed as a signed
                    // decimal, so 0x55 prints 85 and 0x90 prints -112; the version is 12 bytes
                    // read as UTF-8 and trimmed.
                    String strresult, strromver, strlocktime, strbattery, strusercount;
                    strromver = "";
                    try {
                        byte[] romverbyte = bleparmlist.get("parmlockromversion");
                        strromver = new String(romverbyte, "UTF-8");
                    } catch (UnsupportedEncodingException e) {

                    }

                    // The four time bytes are reversed before byteToInt2, so the lock's byte 0
                    // ends up last. callSumTime turns the integer into epoch milliseconds, which
                    // are formatted in the device's default time zone.
                    byte[] locktimeb = bleparmlist.get("parmlocktime");
                    byte[] locktimebyte = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        locktimebyte[i] = locktimeb[3 - i];
                    }
                    int tempint = SecurityEncode.byteToInt2(locktimebyte);
                    long timemilsec = LannomexProtocolOperate.callSumTime(tempint);
                    Date lockDate = new Date(timemilsec);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    strlocktime = dateFormat.format(lockDate);
                    strbattery = String.valueOf(bleparmlist.get("parmlockbattery")[0]);
                    strusercount =String.valueOf(bleparmlist.get("parmusercount")[0]);

                    strresult = String.format("%s|%s|%s|%s", strusercount, strbattery, strlocktime, strromver.trim());
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strresult);
                } else if (curSendframe.getReturntype().trim().equals("BleCheckIn_Admin")) {
                    // Reports the number the lock gave the new user, or 0 when no add-user reply
                    // stored one.
                    byte resultuserid = 0;
                    if (bleparmlist.containsKey("parmuserno")){
                        resultuserid = bleparmlist.get("parmuserno")[0];
                    }
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), String.valueOf(resultuserid));
                } else if (curSendframe.getReturntype().trim().equals("BleLoginLockForAdmin") || curSendframe.getReturntype().trim().equals("BleLoginLockForUser") || curSendframe.getReturntype().trim().equals("BleLoginLockForAccessControl")) {
                    // The role requested at connect becomes active only here. A user login takes
                    // its number from the name search; admin and access-control logins use 0xFA.
                    loginType = temploginType;
                    if (loginType == 0) {
                        if (bleparmlist.containsKey("parmsearchuserid")) {
                            loginUserId = bleparmlist.get("parmsearchuserid")[0];
                        }
                    } else {
                        loginUserId = (byte) 0xfa;
                    }
                    isConnect = true;
                    BroadcastDevice("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
                } else if (curSendframe.getReturntype().trim().equals("BleGetLockLog")) {
                    // Joins the records with |, trimming only the first; with no records the
                    // result is an empty string.
                    String strResult = "";
                    for (int i = 0; i < logList.size(); i++) {
                        if (i == 0) {
                            strResult = strResult + logList.get(i).toString().trim();
                        } else {
                            strResult = strResult + "|" + logList.get(i).toString();
                        }
                    }
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strResult);
                }
                else {
                    BroadcastDevice("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED");
                }
                }
            }
        }
    }

    /**
     * 处理接收到的蓝牙消息
     *
     * @param receiveData
     */
    private void ProcessReceiveData(byte[] receiveData) {
        // Handles one notification from the lock. Only 20-byte values are processed; any other
        // length is ignored. Bytes 1 to 19 are XORed in place with the stream from PrngDecpty.
        // Byte 1 uses key byte 0, byte 19 uses key byte 1, and bytes 2 to 18 use the key byte of
        // the same index. Byte 0 is left as is. After decoding, byte 2 is the command type, byte 3
        // the data type, and bytes 4 to 17 the 14-byte payload frameData. Any exception ends the
        // running request: its reply is already taken, so the busy flag is released and the error
        // broadcast.
        try {
            int i;
            if (receiveData.length == 20) {
                byte[] returnDataDecpty = SecurityEncode.PrngDecpty(receiveData);

                receiveData[1] ^= returnDataDecpty[0];
                receiveData[19] ^= returnDataDecpty[1];
                for (i = 2; i < 19; i++) {
                    receiveData[i] ^= returnDataDecpty[i];
                }
                byte dataType = receiveData[3];
                byte commandType = receiveData[2];

                byte[] tempdata = new byte[14];

                // Broadcast frames and prompt frames are accepted even when no step is waiting, so
                // card-registration events and lock broadcasts reach the handlers between
                // requests.
                if (commandType == LannomexProtocol.LANNOMEX_COMMAND_BROADCASE||dataType==LannomexProtocol.LANNOMEX_PARM_PROMPT) {
                    isReceive = true;
                }
                // Clearing the flag before handling means a second reply to the same send is
                // dropped until the next SendData.
                if (isReceive) {
                    isReceive = false;
                    System.arraycopy(receiveData, 4, tempdata, 0, 14);
                    LannomexProtocol frame = new LannomexProtocol(commandType, dataType, tempdata);

                    switch (dataType) {
                        // Lock error replies, with the error chosen by frameData[0]. The request
                        // ends here: the busy flag is released, the queue is not advanced and
                        // nothing is disconnected.
                        case LannomexProtocol.LANNOMEX_PARM_ERROR:
                            switch (frame.frameData[0]) {
                                case (byte) 0x01:

                                    BleError bleError = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_NOINDENTIFY, "指令无法识别");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                    break;
                                case (byte) 0x02:
                                    bleError = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "参数无效");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                    break;
                                case (byte) 0x03:
                                    bleError = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USERLOGINFAIL, "用户认证没有通过");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                    break;
                                case (byte) 0x04:
                                    bleError = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEROPERREFUSE, "用户的操作被拒绝,锁可能被锁定");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                    break;
                                case (byte) 0x05:
                                    bleError = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEREXPIRED, "用户已过期");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                    break;
                            }
                            isUseing = false;
                            break;
                        // The open-door confirmation carries no payload; the reply alone completes
                        // the step.
                        case LannomexProtocol.LANNOMEX_PARM_NULL: ////无数据反馈类
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_OPENDOOR_RETURN: ///22
                                    CheckQueue();

                                    break;
                            }
                            break;
                        // The lock time is frameData bytes 0 to 3, stored raw on the step only
                        // when it expects parmlocktime, as the BleGetLockInfo_Admin time step
                        // does; CheckQueue then saves it.
                        case LannomexProtocol.LANNOMEX_PARM_TIME: ////时间
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                    byte[] locktime=new byte[4];
                                    System.arraycopy(frame.frameData,0,locktime,0,4);
                                    if (curSendframe.getWriteparmname().trim().equals("parmlocktime")){
                                        curSendframe.setWriteparm(locktime);
                                    }
                                    CheckQueue();
                                    break;
                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_LOCKNAME: ////锁名称
                            switch (commandType) {
                                // A status byte of 0x01 advances the request. Any other value
                                // broadcasts ERROR_LOCK_RENAME_FAIL and disconnects, and the
                                // disconnect callback then releases the busy flag and discards the
                                // remaining steps; the other setting and delete replies below
                                // follow the same pattern.
                                case LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN: //18
                                    if (frame.frameData[0] == (byte) 0x01)
                                    {
                                        CheckQueue();
                                    } else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_RENAME_FAIL, "锁名称修改失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }
                                    break;
                            }
                            break;
                        // Battery level is byte 0, stored when the step expects parmlockbattery.
                        case LannomexProtocol.LANNOMEX_PARM_VOLTAGE: ////电池电量
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                    byte[] battery={frame.frameData[0]};
                                    if (curSendframe.getWriteparmname().trim().equals("parmlockbattery")){
                                        curSendframe.setWriteparm(battery);
                                    }
                                    CheckQueue();
                                    break;
                            }
                            break;
                        // The user count is byte 0 and the first user's number byte 1, both
                        // signed, so values from 0x80 up are not positive. For
                        // BleGetAllUserForAdmin a positive count and number append a by-number
                        // query; otherwise the count step itself is marked end and CheckQueue
                        // broadcasts an empty list.
                        case LannomexProtocol.LANNOMEX_PARM_USERCOUNT: ////用户个数
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                    byte[] usercountbytes={frame.frameData[0]};
                                    if (curSendframe.getWriteparmname().trim().equals("parmusercount")){

                                        curSendframe.setWriteparm(usercountbytes);

                                    }
                                    byte userfirstno=frame.frameData[1];
                                    if (blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")) {
                                        if (usercountbytes[0] > 0 && userfirstno > 0) {

                                            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserForId(userfirstno);
                                            SendFrame framefirstuser = new SendFrame();
                                            framefirstuser.setProtocoldata(protocoldata);
                                            framefirstuser.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                                            blequeue.offer(framefirstuser);


                                        }else{
                                            curSendframe.setIsend(true);
                                        }

                                    }
                                    break;
                            }
                            // CheckQueue runs for every user-count reply, whatever its command
                            // type.
                            CheckQueue();
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_LOCKKEY: ////锁内key
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN: //18
                                    if (frame.frameData[0] == (byte) 0x01) {
                                        CheckQueue();
                                    } else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_LOCKKEYSET_FAIL, "锁内key设置失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }
                                    break;
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                    // The key is the first 12 bytes decoded with the platform
                                    // default charset and trimmed. A match with lockKey advances;
                                    // a mismatch fails the request, so each request that queries
                                    // the key is refused when the app's lockKey differs from the
                                    // lock's.
                                    byte[] lockkeybyte = new byte[12];
                                    System.arraycopy(frame.frameData, 0, lockkeybyte, 0, 12);
                                    String lockkeyget = new String(lockkeybyte).trim();

                                    if (curSendframe.getWriteparmname().trim().equals("parmlockkey")){
                                        curSendframe.setWriteparm(lockkeybyte);

                                    }

                                    if(lockKey.equals(lockkeyget.trim())){
                                        CheckQueue();
                                    }else{
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_LOCKKEYVERIFY_FAIL, "锁内key校验失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }
                                    break;
                            }
                            break;
                        // The build and floor setting advances whatever its status byte says.
                        case LannomexProtocol.LANNOMEX_PARM_LOCKBUILDFLOOR:
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN: //18
                                    if (frame.frameData[0] == (byte) 0x01) {

                                    }
                                    CheckQueue();
                                    break;
                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_USERNO: ////删除锁用户
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_DELETE_RETURN: //21
                                    if (frame.frameData[0] == (byte) 0x01) {
                                        CheckQueue();
                                    } else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_DELETE_FAIL, "删除锁用户失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }
                                    break;
                                // A number of 0 in byte 0 means no user matched: error and
                                // disconnect. Otherwise the number is stored when the step expects
                                // parmsearchuserid, and later iswaitparm steps receive it.
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17 按名字查询用户号
                                    if (frame.frameData[0] != (byte)0x00){
                                        byte[] useridbyte={frame.frameData[0]};
                                        if (curSendframe.getWriteparmname().trim().equals("parmsearchuserid")){
                                            curSendframe.setWriteparm(useridbyte);

                                        }
                                        CheckQueue();
                                    }else{
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_NOTFIND, "未找到该用户");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }

                                    break;
                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_USERNAME: ////增加锁用户
                            switch (commandType) {
                                // Byte 0 is the new user's number, 0 meaning the add failed. It is
                                // stored as parmuserno and also written into curuser.
                                case LannomexProtocol.LANNOMEX_COMMAND_ADD_RETURN: //20
                                    if (frame.frameData[0] == (byte) 0x00) {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_ADD_FAIL, "添加锁用户失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    } else {
                                        byte[] usernobyte={frame.frameData[0]};
                                        if (curSendframe.getWriteparmname().equals("parmuserno")) {
                                            curSendframe.setWriteparm(usernobyte);
                                            if (curuser != null) {
                                                curuser.setUserid(usernobyte[0]);
                                            }
                                        }
                                        CheckQueue();
                                    }
                                    break;
                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_USERINFO: ////用户信息
                            switch (commandType) {
                                // Only BleGetAllUserForAdmin handles this reply: number in byte 0,
                                // a 9-byte GB2312 name in bytes 1 to 9, card value in byte 11,
                                // next user's number in byte 13. The time-limit query for this
                                // user is queued ahead of the next user's query, so each record is
                                // finished before the next begins.
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                    if (blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")) {
                                        if (curLockuser == null) {
                                            curLockuser = new LockUser();
                                        }
                                        curLockuser.setUserid(frame.frameData[0]);
                                        byte[] namebyte = new byte[9];
                                        System.arraycopy(frame.frameData, 1, namebyte, 0, 9);
                                        curLockuser.setUsername(SecurityEncode.BytearrayToGB2312(namebyte));
                                        curLockuser.setCardconst(frame.frameData[11]);
                                        ////核查用户是否有限时

                                            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyTimeGet(curLockuser.getUserid());
                                            SendFrame frameverifytime = new SendFrame();
                                            frameverifytime.setProtocoldata(protocoldata);
                                            frameverifytime.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                                            blequeue.offer(frameverifytime);
                                        // Example: the count reply names first user 3; user 3's
                                        // reply names next 5, queuing time(3) and user(5); time(3)
                                        // adds user 3; user 5's reply names next 0, queuing only
                                        // time(5) marked end; its reply adds user 5, the queue is
                                        // empty and the list of two is broadcast.
                                        byte nextUserNo=frame.frameData[13];
                                        if (nextUserNo> 0) {
                                            LannomexProtocol protocoldata1 = LannomexProtocolOperate.SendCommandUserForId(nextUserNo);
                                            SendFrame frame1 = new SendFrame();
                                            frame1.setProtocoldata(protocoldata1);
                                            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                                            blequeue.offer(frame1);

                                        }else{
                                            frameverifytime.setIsend(true);
                                        }
                                    }
                                    break;

                            }
                            // CheckQueue runs for every user-info reply, whatever its command
                            // type.
                            CheckQueue();
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_OPENCARD: ///清除卡
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_DELETE_RETURN: //21
                                    if (frame.frameData[0] == (byte) 0x01)
                                    {
                                        CheckQueue();
                                    } else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_CLEARCARD_FAIL, "卡片清除失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }

                                    break;
                            }
                            break;
                        // Same status handling as the lock name, failing with
                        // ERROR_LOCK_OPENPASSSET_FAIL.
                        case (byte) 0x22: ////开门密码设置
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN: //18
                                    if (frame.frameData[0] == (byte) 0x01)
                                    {
                                        CheckQueue();
                                    } else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OPENPASSSET_FAIL, "开门密码设置失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }

                                    break;
                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_OPENRECORD: ////开锁日志
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                {
                                    // One log record per reply; the type is byte 0 and the open
                                    // time bytes 1 to 4.
                                    LogData logData = new LogData();
                                    logData.setOpentype(frame.frameData[0]);
                                    byte opentype = logData.getOpentype();
                                    byte[] opentime = new byte[4];
                                    if (opentype != (byte) 0x00) {

                                        // Dividing by 16 keeps the upper four bits for types 0x01
                                        // to 0x7F; a negative byte gives a negative quotient and
                                        // falls to default, so only the time is kept.
                                        switch (opentype / 16) {
                                            case 0x00:
                                                try {
                                                    // Bytes 8, 7, 6 and 5, in that order, form the card
                                                    // number given to byteToString; any failure leaves
                                                    // the name unset.
                                                    byte[] card = new byte[4];
                                                    for (i = 0; i < 4; i++) {
                                                        card[i] = frame.frameData[8 - i];
                                                    }
                                                    String resultData = SecurityEncode.byteToString(card);
                                                    logData.setUsername(resultData);
                                                } catch (Exception ex) {
                                                }
                                                break;
                                            case 0x01:

                                                try {
                                                    // A 9-byte GB2312 name from bytes 5 to 13, trimmed;
                                                    // any failure leaves the name unset.
                                                    byte[] name = new byte[9];
                                                    BASE64Encoder base64encode = new BASE64Encoder();
                                                    System.arraycopy(frame.frameData, 5, name, 0, 9);
                                                    String resultData = new String(name, "GB2312").trim();
                                                    logData.setUsername(resultData);
                                                } catch (Exception ex) {
                                                }
                                                break;
                                            default:
                                        }
                                        // A record of type 0 is not added, but the step still
                                        // advances below.
                                        System.arraycopy(frame.frameData, 1, opentime, 0, 4);
                                        logData.setOpentime(opentime);
                                        logData.setLogid(0);
                                        logList.add(logData);
                                    }
                                    CheckQueue();
                                }
                                break;

                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_VALIDTIME1: ////用户限时
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN: //18
                                    if (frame.frameData[0] == (byte) 0x01) {
                                        CheckQueue();
                                    }else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_LIMITEDSET_FAIL, "用户限时设置失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }

                                    break;
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                    // When byte 1 is 0x80 the start and end dates come from bytes
                                    // 2 to 5 and 6 to 9; otherwise the user is added without
                                    // limits. The record then joins allUserList and curLockuser is
                                    // cleared for the next user.
                                    if (frame.frameData[1] == (byte)0x80)
                                    {
                                        byte []startbyte=new byte[4];
                                        byte []endbyte=new byte[4];
                                        System.arraycopy(frame.frameData, 2, startbyte, 0, 4);
                                        System.arraycopy(frame.frameData, 6, endbyte, 0, 4);
                                        curLockuser.setLimitedstart(SecurityEncode.BytearrayToDate(startbyte));
                                        curLockuser.setLimitedend(SecurityEncode.BytearrayToDate(endbyte));


                                    }
                                    if (allUserList == null) {
                                        allUserList = new ArrayList<LockUser>();
                                    }
                                    allUserList.add(curLockuser);
                                    curLockuser=null;
                                    CheckQueue();
                                    break;
                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_PROMPT: ////蓝牙注册卡片命令
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_ADD_RETURN: //20
                                    // Card registration progress: status 0x06 on the add reply
                                    // asks for a card, then lock broadcasts report 0x08 success
                                    // (prompt plus completed string), 0x07 already registered or
                                    // 0x09 failure. None of these touch the queue or the busy
                                    // flag.
                                    if (frame.frameData[0] == (byte) 0x06) {
                                        ////提示放入卡片
                                        BlePrompt bleprompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_PUTCARD, "请放入卡片");
                                        BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleprompt);
                                    }
                                    break;
                                case LannomexProtocol.LANNOMEX_COMMAND_BROADCASE: //3
                                    if (frame.frameData[0] == (byte) 0x08) {
                                        BlePrompt bleprompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_ADDSUCCESS, "卡片添加成功");
                                        BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleprompt);
                                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(),"卡片添加成功");
                                    }

                                    if (frame.frameData[0]==(byte)0x07){
                                        BlePrompt bleprompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_REGISTERED, "该卡片已注册过");
                                        BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", bleprompt);
                                    }
                                    if (frame.frameData[0]==(byte)0x09){
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_LOCK_CARD_REGISTERFAIL, "卡片注册失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);

                                    }
                                    if (frame.frameData[0]==(byte)0x02){
                                    }
                                    if (frame.frameData[0]==(byte)0x03){
                                    }
                                    if (frame.frameData[0]==(byte)0x04){
                                    }
                                    break;
                            }
                            break;
                        // The version is the first 12 bytes, stored as parmlockromversion and
                        // later read as UTF-8.
                        case LannomexProtocol.LANNOMEX_PARM_ROMVER: ////锁内系统版本信息
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN: //17
                                    byte[] romversion=new byte[12];
                                    System.arraycopy(frame.frameData, 0, romversion, 0, 12);
                                    if (curSendframe.getWriteparmname().trim().equals("parmlockromversion")){
                                        curSendframe.setWriteparm(romversion);
                                    }
                                    CheckQueue();
                                    break;
                            }
                            break;
                        case LannomexProtocol.LANNOMEX_PARM_ADMINACCOUNT: ///访问请求用户
                            switch (commandType) {
                                // Reply to a login command: success sets isLogin and advances, and
                                // when this is the login's last step CheckQueue commits the role;
                                // failure broadcasts ERROR_LOCK_USER_LOGIN_FAIL and disconnects.
                                case LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN: //25

                                    if (frame.frameData[0] == (byte) 0x01) {
                                        isLogin = true;
                                        CheckQueue();
                                    }else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_LOGIN_FAIL, "锁用户登录失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }
                                    break;
                                // Reply to a password setting: any status other than 0x01 fails
                                // with ERROR_LOCK_USER_PASS_FAIL and a disconnect.
                                case LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN: //18
                                    if (frame.frameData[0] == (byte) 0x01) {
                                        CheckQueue();
                                    } else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_PASS_FAIL, "设置用户失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }

                                    break;
                            }
                            break;
                        // The apartment check is the first step of each of the three logins, so a
                        // wrong apartment key disconnects before any password is sent.
                        case LannomexProtocol.LANNOMEX_PARM_APARTNO: ////公寓号校验
                            switch (commandType) {
                                case LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN: //25
                                    if (frame.frameData[0] == (byte) 0x01) {
                                        if (temploginType == (byte)0x03) {
                                            byte[] senddata=LannomexProtocolOperate.SendCommandTime(new Date());
                                            writeRXCharacteristic(senddata);
                                            try {
                                                Thread.sleep(DELAY);
                                            } catch (Exception ex) {
                                            }
                                        }
                                        CheckQueue();


                                    } else {
                                        BleError bleError = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_APARTKEY_VERIFY_FAIL, "公寓号校验失败");
                                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
                                        disconnect();
                                    }
                            }
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            isUseing = false;
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "ProcessReceiveData:" + ex.getMessage());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
    }

    /**
     * 创建单例模式
     *
     * @return
     */
    public static synchronized BleDevice getInstance(Context ctx) {
        // Lazily creates the shared instance; ctx is used only on the first call and later
        // contexts are ignored. The method is synchronized, so two simultaneous first calls cannot
        // create two instances.
        if (instance == null) {
            instance = new BleDevice(ctx);
        }
        return instance;
    }

    /**
     * 以管理员登陆
     *
     * @param bleDeviceItem
     * @param apartKey
     */
    public int BleConnectForAdmin(BleDeviceItem bleDeviceItem, String apartKey, String adminPass) {
        // Returns -2 for a null item or an address VerifyMac rejects, else 0 once connect() has
        // been called, even if connect() returned false. The outcome arrives as CONNECTED,
        // USERLOGIN_SUCCESS or error broadcasts. Credentials and the requested role are stored
        // before validation, so they change even when -2 is returned.
        int returnResult = -2;
        this.deviceItem = bleDeviceItem;
        this.apartKey = apartKey;
        this.adminPass = adminPass;
        this.temploginType = 0x01;
        if (bleDeviceItem == null || (!SecurityEncode.VerifyMac(bleDeviceItem.getDeviceAddr()))) {
            returnResult = -2;
        } else {
            returnResult = 0;
            try {
                connect(deviceItem.getDeviceAddr());
            } catch (Exception ex) {
                BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
            }
        }
        return returnResult;
    }

    /**
     * 以门禁功能
     *
     * @param bleDeviceItem
     * @param apartKey
     * @return
     */
    public int BleConnectForAccessControl(BleDeviceItem bleDeviceItem, String apartKey) {
        // Same flow as BleConnectForAdmin with role 2; the access-control login checks only the
        // apartment key.
        int returnResult = -2;
        this.deviceItem = bleDeviceItem;
        this.apartKey = apartKey;
        this.adminPass = adminPass;
        this.temploginType = 0x02;
        if (bleDeviceItem == null || (!SecurityEncode.VerifyMac(bleDeviceItem.getDeviceAddr()))) {
            returnResult = -2;
        } else {
            returnResult = 0;
            try {
                connect(deviceItem.getDeviceAddr());
            } catch (Exception ex) {
                BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
            }
        }
        return returnResult;
    }

    /**
     * 断开蓝牙设备
     *
     * @return
     */
    public int BleDisconnect() {
        // Returns 0 at once; completion is the DISCONNECTED broadcast, sent after the callback
        // resets the request state.
        try {

            disconnect();

        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return 0;
    }

    /**
     * 以管理员身份登录门锁
     *
     * @param apartKey
     * @param adminPass
     */
    private void BleLoginLockForAdmin(String apartKey, String adminPass) {
        // Runs on the GATT callback thread from onDescriptorWrite, with the busy flag already set.
        // Two steps: the apartment check, then a login as number 0xFA with the admin password; the
        // last step carries the return type that makes CheckQueue commit the role.
        blequeue.clear();
        bleparmlist.clear();
        curSendframe = null;

        blequeue.setQueuename(getMethodName());

        byte[] apartkey = apartKey.trim().getBytes();
        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
        SendFrame frame = new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN);
        blequeue.offer(frame);

        protocoldata = LannomexProtocolOperate.SendCommandLogin((byte) 0xFA, adminPass.trim());
        SendFrame frame1 = new SendFrame();
        frame1.setIsend(true);
        frame1.setReturntype(getMethodName());
        frame1.setProtocoldata(protocoldata);
        frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN);
        blequeue.offer(frame1);

        ExecuteCommandStart();
    }

    /**
     * A single apartment-check step that is itself the end step, so a correct apartment key alone
     * completes the access-control login.
     */
    private void BleLoginLockForAccessControl(String apartKey) {
        blequeue.clear();
        bleparmlist.clear();
        curSendframe = null;

        blequeue.setQueuename(getMethodName());

        byte[] apartkey = apartKey.trim().getBytes();
        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
        SendFrame frame = new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setIsend(true);
        frame.setReturntype(getMethodName());
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN);
        blequeue.offer(frame);

        ExecuteCommandStart();
    }

    /**
     * 初始化门禁功能模块
     *
     * @param lockName
     * @param buildKey
     * @param floorKey
     * @param roomKey
     * @return
     */

    public int BleInitAccessControl(String lockName, Byte buildKey, Byte floorKey, short roomKey) {
        // Requires the access-control role. Writes the build, floor and room values, then the door
        // name; the first step advances whatever its status, while the name step fails the request
        // unless its status is 0x01.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != 2) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }


            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename("BleInitAccessControl");
            bleparmlist.clear();
            curSendframe = null;


            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildKey, floorKey, roomKey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setIsend(true);
            frame1.setReturntype(getMethodName());
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame1);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleInitAccessControl:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 以管理员初始化门锁命令
     *
     * @param lockKey
     * @param lockName
     * @return
     */
    public int BleInitLock_Admin(String lockKey, String lockName) {
        // Admin role only. Sets the lock key and keeps it as lockKey, deletes users with number
        // 0xFB, then sets the lock name; a status other than 0x01 at any step fails the request
        // with a disconnect. Completion is a plain OPERATE_COMPLETED broadcast.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != 1) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }


            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename("BleInitLock_Admin");
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;

            deviceItem = this.deviceItem;


            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockKey(lockKey.trim());
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0xFB);
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_DELETE_RETURN);
            blequeue.offer(frame1);

            protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
            SendFrame frame2 = new SendFrame();
            frame2.setProtocoldata(protocoldata);
            frame2.setIsend(true);
            frame2.setReturntype(getMethodName());
            frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame2);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleInitLockForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 以管理员身份注册用户
     *
     * @param lockKey
     * @param newuser
     * @return
     */
    public int BleCheckIn_Admin(String lockKey, LockUser newuser) {
        // Five steps: verify the lock key, add the user by name, then set the user's password,
        // time limit and open-door password, each addressed with the number the add step returned.
        // The completed broadcast carries that number as a string.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != 1) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            curuser = LockUser.Clone(newuser);
            this.lockKey = lockKey;

            ////查询锁内key命令并写入参数
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);


            ///增加用户并写入参数
            protocoldata = LannomexProtocolOperate.SendCommandAddUser(newuser.getUsername());
            SendFrame frame1 = new SendFrame();
            frame1.setIsresult(true);
            frame1.setWriteparmname("parmuserno");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_ADD_RETURN);
            blequeue.offer(frame1);

            ///设置密码
            protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte) 0x00, newuser.getUserpass());
            SendFrame frame2 = new SendFrame();
            frame2.setIswaitparm(true);
            frame2.setReadparmpos(0);
            frame2.setReadparmname("parmuserno");
            frame2.setProtocoldata(protocoldata);
            frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame2);

            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, newuser.getLimitedstart(), newuser.getLimitedend());
            SendFrame frame5 = new SendFrame();
            frame5.setIswaitparm(true);
            frame5.setReadparmpos(0);
            frame5.setReadparmname("parmuserno");
            frame5.setProtocoldata(protocoldata);
            frame5.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame5);

            protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser((byte) 0x00, newuser.getOpenpass());
            SendFrame frame3 = new SendFrame();
            frame3.setIswaitparm(true);
            frame3.setReadparmpos(0);
            frame3.setReadparmname("parmuserno");
            frame3.setProtocoldata(protocoldata);
            frame3.setIsend(true);
            frame3.setReturntype(getMethodName());
            blequeue.offer(frame3);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 删除用户
     *
     * @param lockKey
     * @param username
     * @return
     */
    public int BleCheckoutForName_Admin(String lockKey, String username) {
        // Key check, name search storing parmsearchuserid, then a delete with that number at
        // frameData[0]. A search that finds nobody ends with an error and disconnect before
        // anything is deleted.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != 1) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            this.lockKey = lockKey;

            ////查询锁内key命令并写入参数
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);

            ///查询用户并写入参数
            protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());
            SendFrame frame1 = new SendFrame();
            frame1.setIsresult(true);
            frame1.setWriteparmname("parmsearchuserid");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame1);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0x00);
            SendFrame frame2 = new SendFrame();
            frame2.setIswaitparm(true);
            frame2.setReadparmname("parmsearchuserid");
            frame2.setReadparmpos(0);
            frame2.setProtocoldata(protocoldata);
            frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_DELETE_RETURN);
            frame2.setIsend(true);
            frame2.setReturntype(getMethodName());
            blequeue.offer(frame2);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 以管理员登陆删除用户
     *
     * @param lockKey
     * @param user_id
     * @return
     */
    public int BleCheckoutForId_Admin(String lockKey, byte user_id) {
        // Same as the by-name delete, but the given number is deleted directly after the key
        // check.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != 1) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            this.lockKey = lockKey;

            ////查询锁内key命令并写入参数
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser(user_id);
            SendFrame frame2 = new SendFrame();
            frame2.setProtocoldata(protocoldata);
            frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_DELETE_RETURN);
            frame2.setIsend(true);
            frame2.setReturntype(getMethodName());
            blequeue.offer(frame2);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 以管理员登陆设置用户限时命令
     *
     * @param lockKey
     * @param username
     * @param startdate
     * @param enddate
     * @return
     */
    public int BleContinueForName_Admin(String lockKey, String username, Date startdate, Date enddate) {
        // Key check, name search storing parmsearchuserid, then the time-limit setting with that
        // number copied to frameData[0].
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != 1) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;

            ////查询锁内key命令并写入参数
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);

            ///查询用户并写入参数
            protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());
            SendFrame frame1 = new SendFrame();
            frame1.setIsresult(true);
            frame1.setWriteparmname("parmsearchuserid");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame1);

            ///用户限时设置
            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, startdate, enddate);
            SendFrame frame2 = new SendFrame();
            frame2.setIswaitparm(true);
            frame2.setReadparmpos(0);
            frame2.setReadparmname("parmsearchuserid");
            frame2.setProtocoldata(protocoldata);
            frame2.setIsend(true);
            frame2.setReturntype(getMethodName());
            frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame2);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }


    /**
     * 以管理员登陆设置用户限时命令
     *
     * @param lockKey
     * @param user_id
     * @param startdate
     * @param enddate
     * @return
     */
    public int BleContinueForId_Admin(String lockKey, byte user_id, Date startdate, Date enddate) {
        // Key check, then the time-limit setting for the given number; the two steps share no
        // parameter.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != 1) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            this.lockKey = lockKey;

            ////查询锁内key命令并写入参数
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);

            ///限时设置并写入参数
            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime(user_id, startdate, enddate);
            SendFrame frame2 = new SendFrame();
            frame2.setProtocoldata(protocoldata);
            frame2.setIsend(true);
            frame2.setReturntype(getMethodName());
            frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame2);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 清除全部用户
     *
     * @param lockKey
     * @return
     */
    public int BleClearAllUser_Admin(String lockKey) {
        // Checks only the busy flag, then replays the admin login with the stored apartment key
        // and password: BleLoginLockForAdmin rebuilds the queue and sends its first step, and the
        // key check and the delete of user 0xFB are appended behind the login steps under this
        // method's queue name.
        int returnResult = 0;

        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            isUseing = true;

            deviceItem = this.deviceItem;
            blequeue.clear();

            this.lockKey = lockKey;

            BleLoginLockForAdmin(this.apartKey, this.adminPass);
            blequeue.setQueuename(getMethodName());

            ////查询锁内key命令并写入参数
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0xFB);
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_DELETE_RETURN);
            frame1.setIsend(true);
            frame1.setReturntype(getMethodName());
            blequeue.offer(frame1);
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 获取门锁信息
     *
     * @param lockKey
     * @return
     */
    public int BleGetLockInfo_Admin(String lockKey) {
        // Checks the busy flag and the link but not the role. Five query steps each save their
        // value under a parameter name; the user-count step is last and triggers the combined
        // string broadcast built in CheckQueue.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            deviceItem = this.deviceItem;
            this.lockKey = lockKey;

            //查询锁内key命令并写入参数
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);

            //查询锁内的时间
            protocoldata = LannomexProtocolOperate.SendCommandSearchLockTime();
            SendFrame frame1 = new SendFrame();
            frame1.setIsresult(true);
            frame1.setWriteparmname("parmlocktime");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame1);

            //查询电池电量
            protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();
            SendFrame frame2 = new SendFrame();
            frame2.setIsresult(true);
            frame2.setWriteparmname("parmlockbattery");
            frame2.setProtocoldata(protocoldata);
            frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame2);

            //锁内版本信息
            protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();
            SendFrame frame4 = new SendFrame();
            frame4.setIsresult(true);
            frame4.setWriteparmname("parmlockromversion");
            frame4.setProtocoldata(protocoldata);
            frame4.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame4);

            //用户数
            protocoldata = LannomexProtocolOperate.SendCommandUserCount();
            SendFrame frame5 = new SendFrame();
            frame5.setIsresult(true);
            frame5.setIsend(true);   //////最后一步才使用是否结束
            frame5.setReturntype(getMethodName());
            frame5.setWriteparmname("parmusercount");
            frame5.setProtocoldata(protocoldata);
            frame5.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);

            blequeue.offer(frame5);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * Checks only the busy flag. Starts with a single user-count step; the reply handlers append
     * per-user steps as the lock reports them, and the list is broadcast when the last appended
     * step completes.
     */
    public int BleGetAllUserForAdmin(String lockKey) {
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }

            isUseing = true;
            deviceItem = this.deviceItem;
            blequeue.clear();
            bleparmlist.clear();
            allUserList.clear();
            curuser = null;
            this.lockKey = lockKey;
            blequeue.setQueuename(getMethodName());

            //用户数查询命令
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserCount();
            SendFrame frame1 = new SendFrame();
            frame1.setIsresult(true);
            frame1.setWriteparmname("parmusercount");
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame1);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }


    /**
     * 普通用户登陆
     *
     * @param bleDeviceItem
     * @param apartKey
     * @param lockKey
     * @param userName
     * @param userPass
     * @return
     */
    public int BleConnectForUser(BleDeviceItem bleDeviceItem, String apartKey, String lockKey, String userName, String userPass) {
        // Unlike the other connect methods it also clears the queue and names it, so events before
        // the login starts carry this name as callname.
        int returnResult = -2;
        this.deviceItem = bleDeviceItem;
        this.apartKey = apartKey;
        this.lockKey = lockKey;
        this.loginUser = userName;
        this.loginPass = userPass;
        this.temploginType = 0x00;
        blequeue.clear();
        blequeue.setQueuename(getMethodName());
        if (bleDeviceItem == null || (!SecurityEncode.VerifyMac(bleDeviceItem.getDeviceAddr()))) {
            returnResult = -2;
        } else {
            returnResult = 0;
            try {
                connect(deviceItem.getDeviceAddr());
            } catch (Exception ex) {
                BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
            }
        }
        return returnResult;
    }

    /**
     * 普通用户登陆流程
     *
     * @param apartKey
     * @param lockKey
     * @param userName
     * @param userPass
     */
    private void BleLoginLockForUser(String apartKey, String lockKey, String userName, String userPass) {
        // Four steps: apartment check, lock-key check, name search storing the user's number, and
        // a login with that number; any failure disconnects.
        blequeue.clear();
        blequeue.setQueuename(getMethodName());
        bleparmlist.clear();
        curSendframe = null;

        ////校验公寓号
        this.lockKey = lockKey;
        byte[] apartkey = apartKey.trim().getBytes();
        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
        SendFrame frame = new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN);
        blequeue.offer(frame);

        //查询锁内key命令并写入参数
        protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
        SendFrame frame1 = new SendFrame();
        frame1.setProtocoldata(protocoldata);
        frame1.setIsresult(true);
        frame1.setWriteparmname("parmlockkey");
        frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
        blequeue.offer(frame1);

        //按名字查询用户号并写入参数
        protocoldata = LannomexProtocolOperate.SendCommandSearchName(userName.trim());
        SendFrame frame2 = new SendFrame();
        frame2.setIsresult(true);
        frame2.setWriteparmname("parmsearchuserid");
        frame2.setProtocoldata(protocoldata);
        frame2.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
        blequeue.offer(frame2);

        //用户登录
        protocoldata = LannomexProtocolOperate.SendCommandLogin((byte) 0x00, userPass.trim());
        SendFrame frame3 = new SendFrame();
        // iswaitparm makes CheckQueue overwrite frameData[0] of the login frame with the number
        // found by the name search before it is encoded.
        frame3.setIswaitparm(true);
        frame3.setReadparmpos(0);
        frame3.setReadparmname("parmsearchuserid");
        frame3.setIsend(true); //// 登陆指令
        frame3.setReturntype(getMethodName());
        frame3.setProtocoldata(protocoldata);
        frame3.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN);
        blequeue.offer(frame3);

        ExecuteCommandStart();
    }


    /**
     * 设置锁内时间
     *
     * @param setTime
     * @return
     */

    public int BleSetLockTime(Date setTime) {
        // Sends one frame directly instead of through SendData: the busy flag, isReceive and the 5
        // s timer are untouched, so only a broadcast or prompt frame in reply is processed, and no
        // completion is broadcast here.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            blequeue.clear();
            blequeue.setQueuename(getMethodName());

            bleparmlist.clear();
            curSendframe = null;

            byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(setTime);
            writeRXCharacteristic(sendFrame);
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetLockTime:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 蓝牙直接开门
     *
     * @return
     */

    public int BleOpenDoor() {
        // One step; the open-door reply carries no data and completes it with a plain
        // OPERATE_COMPLETED broadcast.
        int returnResult = 0;

        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenDoor();
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setIsend(true);
            frame1.setReturntype(getMethodName());
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_OPENDOOR_RETURN);
            blequeue.offer(frame1);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleOpenDoor:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 获取锁内日志
     *
     * @param lockKey
     * @param startindex
     * @param count
     * @return
     */

    public int BleGetLockLog(String lockKey, int startindex, int count) {
        // After the key check, queries log entries startindex to startindex + count - 1, one step
        // each; only the last is the end step, and its completion broadcasts the joined records.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            this.lockKey = lockKey;
            logList = new ArrayList<LogData>();

            ///获取锁内key
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);

            // Example: startindex 10 and count 3 query 10 and 11 here and 12 as the end step. With
            // count 1 this loop is empty and only startindex is queried; with count 0 a query for
            // startindex - 1 is still sent.
            for (int i = startindex; i < startindex + count - 1; i++) {
                protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(i);
                SendFrame frame1 = new SendFrame();
                frame1.setProtocoldata(protocoldata);
                frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                blequeue.offer(frame1);
            }
            protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(startindex + count - 1);
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            frame1.setIsend(true);
            frame1.setReturntype(getMethodName());
            blequeue.offer(frame1);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleGetLockLog:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 添加卡片
     *
     * @return
     */

    public int BleAddCard() {
        // Sends the card-add frame for loginUserId directly, leaving the busy flag clear and
        // arming no timer. Progress comes back as prompt and broadcast frames, which are handled
        // whatever isReceive says.
        int returnResult = 0;
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            blequeue.clear(); //防止有卡片等提示的广播，也需要。
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenCardAdd(loginUserId); //0x50
            writeRXCharacteristic(sendFrame);
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleOpenDoorForAdmin:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 清除卡片
     *
     * @return
     */

    public int BleClearCard() {
        // Clears the cards of loginUserId in one step; a status other than 0x01 fails with
        // ERROR_LOCK_CLEARCARD_FAIL and a disconnect.
        int returnResult = 0;

        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(loginUserId);
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setIsend(true);
            frame1.setReturntype(getMethodName());
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_DELETE_RETURN);
            blequeue.offer(frame1);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleClearCard:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }


    /**
     * 设置当前用户新密码
     *
     * @param newPass
     * @return
     */

    public int BleSetPassForUser(String newPass) {
        // Sets the password of the logged-in number: the found user number after a user login,
        // 0xFA after an admin or access-control login.
        int returnResult = 0;

        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting(loginUserId, newPass);
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setIsend(true);
            frame1.setReturntype(getMethodName());
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame1);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetPassForUser:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }

    /**
     * 设置开门密码
     *
     * @param newPass
     * @return
     */

    public int BleSetOpenDoorPass(String newPass) {
        // Sets the open-door password of the logged-in number, in one step that completes with a
        // plain OPERATE_COMPLETED broadcast.
        int returnResult = 0;

        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser(loginUserId, newPass);
            SendFrame frame1 = new SendFrame();
            frame1.setProtocoldata(protocoldata);
            frame1.setIsend(true);
            frame1.setReturntype(getMethodName());
            frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame1);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleError = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetOpenDoorPass:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleError);
        }
        return returnResult;
    }


    /**
     * 取得调用者的方法名
     *
     * @return
     */
    private String getMethodName() {
        // The frame after this method's own is the method that called getMethodName (ART and the
        // JVM put a different number of frames above it). Calling this from a helper or wrapper
        // shifts the result. The names returned here become queue names and return types that
        // CheckQueue compares with literal method names, so renaming a public method also changes
        // which branch reports its result.
        StackTraceElement e[] = Thread.currentThread().getStackTrace();
        int i = 0;
        while (!e[i++].getMethodName().equals("getMethodName"));
        // The post-increment leaves i one past the getMethodName frame, which is the frame of its
        // caller.
        return e[i].getMethodName();
    }

}

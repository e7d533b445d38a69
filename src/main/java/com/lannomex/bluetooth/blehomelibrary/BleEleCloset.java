/*
 * Connects to one BLE peripheral over GATT, exchanges 20-byte encrypted frames with it, and
 * reports every outcome as local broadcasts rather than return values. BleConnectDevice starts the
 * connection. Service discovery and the descriptor write then enable notifications, and a
 * successful write sends the verification frame. Each public operation builds SendFrame objects
 * into blequeue and sends the first with ExecuteCommandStart. Every accepted reply to
 * ProcessReceiveData calls CheckQueue, which sends the next frame or, once the queue is empty and
 * the last frame is marked as the end, broadcasts completion. isConnect, isUseing and isReceive
 * hold the shared state, and two Handler timeouts (10 s for connecting, 25 s for a reply) end a
 * stalled link.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The Handler fields are built with the no-argument constructor, so they bind to the Looper of the
 * constructing thread, and construction must happen on a thread that has one, such as the main
 * thread. State is touched both from caller threads and from the GATT callback thread.
 */
public class BleEleCloset {
    private final static String TAG = "lannomex " + BleDevice.class.getSimpleName();
    private static BleEleCloset instance;
    /**
     * Milliseconds writeRXCharacteristic sleeps after each characteristic write, spacing
     * consecutive writes apart.
     */
    private final static int DELAY = 50;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Takes STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED; the shown code only assigns
     * it.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Set by SendData when a frame goes out. ProcessReceiveData only dispatches a reply while it
     * is true, and clears it before dispatching. The send timeout disconnects only if it is still
     * true after 25 s.
     */
    private boolean isReceive = false;
    /**
     * Frames still to send for the current operation; each accepted reply polls one more. Every
     * public operation and every disconnect clears it.
     */
    private MyQueue blequeue = new MyQueue();
    /**
     * Reply values keyed by name. A frame with isresult stores its write parameter here, and a
     * later frame with iswaitparm copies the value into its own data.
     */
    private HashMap<String, byte[]> bleparmlist = new HashMap<String, byte[]>();
    /**
     * The frame whose reply is awaited. Its isend flag and return type decide what CheckQueue does
     * once the queue is empty.
     */
    private SendFrame curSendframe = null;
    /**
     * Command byte and data-type mark of the last sent frame, recorded by SendData.
     */
    private byte responsesCommandKey = 0x00;
    private byte responseeDataType = 0x00;

    /**
     * onDescriptorWrite reconnects while this is below 3, so three retries in a row at most. Only
     * a successful descriptor write resets it to 0.
     */
    private int connectcount = 0; //连接同时，发送descriptor错误的次数，发现大于3次时，需要重新连接
    private Date loginTime;
    private byte loginType = 0;
    private byte temploginType = 0;
    private LockUser curuser;
    private int deviceState;
    /**
     * Records collected by the two log-reading operations. Each cleared at the start of a read and
     * joined with "|" when the read completes.
     */
    private ArrayList<DataEleLog> eleloglist = new ArrayList<DataEleLog>();
    private ArrayList<LogData> logList;
    /**
     * Posted by connect with a 10 s delay and removed before each new post, so only the latest
     * connect attempt is timed.
     */
    private Handler handlerConnect = new Handler();    //超时处理
    private Runnable runnableConnect = new Runnable() {//超时处理
        @Override
        public void run() {
            // onDescriptorWrite clears isConnecting on success, so the timeout acts only if
            // notification setup has not finished within 10 s.
            if (isConnecting) {
                disconnect();
                isConnecting = false;
                mConnectionState = STATE_DISCONNECTED;
                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_CONNECTTIMEOUT, "Connect Timeout");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
            }
        }
    };
    //连接设备的回调函数
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // A disconnect from the device clears the address, the connected and busy flags and the
        // queue. This means the next connect builds a new GATT instead of reusing the old one.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connection alone is not enough to use the link; onServicesDiscovered and
            // onDescriptorWrite must follow before isConnect becomes true.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                mBluetoothDeviceAddress = "";
                isConnect = false;
                isUseing = false;
                // The pending frames of an interrupted operation are discarded, so they are not
                // sent after the link drops.
                blequeue.clear();
                BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery does nothing here; the 10 s connect timeout then reports the
            // failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            //未使用
        }

        //接收数据的回调
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.w(TAG, "lannomex onCharacteristicChanged call:" + SecurityEncode.byteToString(characteristic.getValue()));
            // Runs on the GATT callback thread, so decryption, dispatch and the next write (with
            // its sleeps) all block that thread.
            ProcessReceiveData(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            // A successful write of the notification descriptor is the point where the link counts
            // as connected. Verification is then sent with the code and tag that BleConnectDevice
            // stored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectcount = 0;
                isConnecting = false;
                isConnect = true;
                BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
                VerifySystem(verifycode,curTag);
            } else {
                // After three failed retries nothing is done here. The timeout posted by the last
                // connect call then reports the failure if isConnecting is still set.
                if (connectcount < 3) {
                    Log.v(TAG, "descriptor error:" + connectcount + "--" + deviceItem.getDeviceAddr());
                    connectcount++;
                    disconnect();
                    // Blocks the callback thread for 400 ms between closing the old GATT and
                    // opening a new one.
                    SystemClock.sleep(400);//断开后等待400MS再执行连接
                    // disconnect() has just blanked the address, so connect takes the path that
                    // creates a new GATT.
                    connect(deviceItem.getDeviceAddr());
                }
            }
        }
    };

    private Handler handlerSend = new Handler();    //超时处理
    private Runnable runnableSend = new Runnable() {//超时处理
        @Override
        public void run() {
            // Fires 25 s after the last send. isReceive is still set only if no reply was handled,
            // and in that case the link is dropped and error 1007 is reported.
            if (isReceive) {
                //发送数据25S后，没有返回，自动断开链接
                Log.w(TAG, "send data timeout ");
                // BroadcastDeviceError also clears isUseing, so a timed-out operation no longer
                // blocks new ones.
                disconnect();
                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_CONNECTTIMEOUT, "Send data timeout");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
            }
        }
    };

    /**
     * Gets the system BluetoothManager and its adapter. A false result leaves mBluetoothAdapter
     * null, and connect then refuses every address.
     */
    private boolean initialize() {
        Log.w(TAG, "Bledevice Init....");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The adapter is fetched again on every call, even when the manager was already set.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * A GATT for the same address is reused only while mBluetoothDeviceAddress still holds it.
     * disconnect() blanks the address, so after a disconnect a new GATT is always created, and
     * the old GATT is disconnected and closed first.
     */
    private boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        //当前实例的连接地址存在，并且和要链接的地址一样。则直接连接当前存在实例
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reconnects the existing GATT. This path does not post the connect timeout or set
            // isConnecting.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        // The address must already be valid here; BleConnectDevice checks it with VerifyMac before
        // calling.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        //关闭原有的连接(其它设备或已断开的连接)
        disconnect();
        // mBluetoothGatt is assigned on this thread, so the assignment can happen after connect
        // has already returned true.
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }
        });
        newThread.start();
        handlerConnect.removeCallbacks(runnableConnect);
        isConnecting = true;
        // Sets isConnecting before posting the timeout, since the runnable acts only while it is
        // true.
        handlerConnect.postDelayed(runnableConnect, 10000);
        Log.d(TAG, "Trying to create a new connection.");
        // Storing the address lets a later connect to the same address take the reuse path, until
        // a disconnect blanks it.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    private void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Repeats the state reset of the disconnected callback, so the flags and queue are cleared
        // here as well. The field keeps the closed GATT object, and the blank address keeps
        // connect from reusing it.
        mBluetoothGatt.disconnect();
        isConnect = false;
        mBluetoothDeviceAddress = "";
        mBluetoothGatt.close();
        isUseing = false;
        blequeue.clear();
    }

    //使能接收数据
    private void enableTXNotification() {
        // Both lookups mirror those in writeRXCharacteristic, but here the TX characteristic is
        // looked up instead of the RX one. Each missing piece is reported as its own error code.
        if (mBluetoothGatt == null) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
        if (TxChar == null) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXCHAR_NULL, "enableTXNotification:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
            return;
        }
        // Enables delivery on the phone's side only. The CCCD write below tells the peripheral to
        // send notifications, and its result arrives in onDescriptorWrite.
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers inside the same app see them.
     */
    private void BroadcastDevice(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Every error report also clears isUseing, which frees the instance for a new operation
     * whatever the error was.
     */
    private void BroadcastDeviceError(final String action, BleError bleerror) {
        final Intent intent = new Intent(action);
        isUseing = false;
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the same extra key as the error broadcast, but carries a BlePrompt.
     */
    private void BroadcaseDevciePrompt(final String action, BlePrompt bleprompt) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", bleprompt);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //直接发送广播字符串
    private void BroadcastCompletedString(final String action, String broadtype, String parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //向Broadcast发送3个字符串数据
    private void BroadcastCompletedString2(final String action, String broadtype, String parmvalue, String broadtype2, String parmvalue2, String broadtype3, String parmvalue3) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        intent.putExtra(broadtype2, parmvalue2);
        intent.putExtra(broadtype3, parmvalue3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Looks up the RX service and characteristic on each write. If either is missing, an error is
     * broadcast and nothing is written.
     */
    private void writeRXCharacteristic(byte[] value) {
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
        if (RxChar == null) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXCHAR_NULL, "writeRXCharacteristic:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
            return;
        }
        RxChar.setValue(value);
        mBluetoothGatt.writeCharacteristic(RxChar);
        // Blocks the calling thread for DELAY ms after queuing the write.
        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //发送数据
    private void SendData(final byte[] sendData, final byte commandkey, final byte datatype) {
        // Marks a reply as awaited and restarts the 25 s reply timer. Removing the old timer first
        // means only the newest send is timed.
        try {
            isReceive = true;
            handlerSend.removeCallbacks(runnableSend); //停止delay()线程
            writeRXCharacteristic(sendData);//发送一条数据
            responsesCommandKey = commandkey;
            responseeDataType = datatype;
            handlerSend.postDelayed(runnableSend, 25000); //启动delay()运行
        } catch (Exception ex) {

        }
    }

    /**
     * Sends the first queued frame. Later frames go out from CheckQueue only after the previous
     * reply is accepted, so one frame at most awaits a reply.
     */
    private void ExecuteCommandStart() {
        SendFrame frame = blequeue.poll();
        curSendframe = frame;
        SendData(frame.getProtocoldata().ToTargetDevice(), frame.getCommandreturn(), frame.getProtocoldata().getFramePackageDataMark());
    }

    /**
     * Called after an accepted successful reply. It either sends the next queued frame or, with
     * the queue empty and the current frame marked as the end, finishes the operation.
     */
    private void CheckQueue() {
        //判断数据请求是否有返回值
        if (curSendframe.isresult()) {
            // Stores the reply value under the frame's name. A later frame with iswaitparm and
            // that name as its read name gets the bytes copied into its data. For example, 4
            // stored bytes with read position 2 overwrite frameData[2] through frameData[5].
            bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
        }
        if (!blequeue.isEmpty()) {
            curSendframe = blequeue.poll();
            //判断是否有等待参数
            if (curSendframe.iswaitparm()) {
                if (bleparmlist.containsKey(curSendframe.getReadparmname())) {
                    byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
                    // A copy that runs past the end of frameData throws, and the exception ends
                    // processing in ProcessReceiveData's catch, with no broadcast.
                    System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), parms.length);
                }
            }
            // The next frame becomes curSendframe before being sent, so its own reply is matched
            // against it.
            SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
        } else {
            //检测指令栈是否已经执行完成
            if (curSendframe.isend()) {
                isUseing = false;
                // Return types come from getMethodName when the frame is built, so these strings
                // are the names of the methods that queued the frames. Renaming one of those
                // methods breaks its match here.
                if (curSendframe.getReturntype().trim().equals("ElePutKey")) {//下发钥匙完成
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                } else if (curSendframe.getReturntype().trim().equals("VerifySystem")) {   //是否已经连接活动
                    // isUseing was cleared just above. Without that, BleSetLockTime would return
                    // ERROR_DEVICE_ISUSED and skip the time write.
                    isConnect = true;
                    // Sends the current time directly, not through the queue, and sleeps 250 ms on
                    // this thread.
                    BleSetLockTime(new Date()); //校正系统时间
                    // The tag saved in the frame's end-return value at verification time is handed
                    // back to the caller with the success broadcast.
                    BroadcastCompletedString("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS", "com.lannomex.EXTRA_DATA", (String) curSendframe.getEndreturn());
                } else if (curSendframe.getReturntype().trim().equals("EleInitLock")) {   //初始化完成
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                    // After initialisation the link is closed, so a following operation needs a
                    // new BleConnectDevice.
                    disconnect();
                } else if (curSendframe.getReturntype().trim().equals("EleGetEleLog")) {  //返回门锁记录
                    String strResult = "";
                    // Joins the records with "|", trimming only the first. Records A, B and C give
                    // "A|B|C", and an empty list gives "".
                    for (int i = 0; i < eleloglist.size(); i++) {
                        if (i == 0) {
                            strResult = strResult + eleloglist.get(i).toString().trim();
                        } else {
                            strResult = strResult + "|" + eleloglist.get(i).toString();
                        }
                    }
                    // The broadcast carries three extras: the return type under EXTRA_DATA, the
                    // joined records under the operation's name, and the device address under
                    // "DeviceMac".
                    BroadcastCompletedString2("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim(), "EleGetEleLog", strResult, "DeviceMac", deviceItem.getDeviceAddr());
                    disconnect();
                    Log.w(TAG, String.format("lannomex 取记录结束 %d", eleloglist.size()));
                } else if (curSendframe.getReturntype().trim().equals("EleGetEleLockLog")) {  //返回门锁记录
                    String strResult = "";
                    for (int i = 0; i < eleloglist.size(); i++) {
                        if (i == 0) {
                            strResult = strResult + eleloglist.get(i).toString().trim();
                        } else {
                            strResult = strResult + "|" + eleloglist.get(i).toString();
                        }
                    }
                    BroadcastCompletedString2("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim(), "EleGetEleLockLog", strResult, "DeviceMac", deviceItem.getDeviceAddr());
                    disconnect();
                    Log.w(TAG, String.format("lannomex 取记录结束 %d", eleloglist.size()));
                }else if (curSendframe.getReturntype().trim().equals("EleSetAutherNo")) {
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                }else if (curSendframe.getReturntype().trim().equals("EleSetBlueName")) {
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                    disconnect();
                }
            }
        }
    }

    /**
     * Decrypts and dispatches one notification. Only frames of exactly 20 bytes are handled, and
     * everything else is dropped.
     */
    private void ProcessReceiveData(byte[] receiveData) {
        try {
            if (receiveData.length != 20) {
                return;
            }
            //解密数据
            byte[] returnDataDecpty = SecurityEncode.PrngDecpty(receiveData);

            // Decrypts in place in the characteristic's own array. Byte 0 is left unchanged, bytes
            // 1 and 19 are XORed with returned bytes 0 and 1, and bytes 2 to 18 with the returned
            // byte at the same index.
            receiveData[1] = (byte) (returnDataDecpty[0] ^ receiveData[1]);
            receiveData[19] = (byte) (returnDataDecpty[1] ^ receiveData[19]);
            for (int i = 2; i < 19; i++) {
                receiveData[i] = (byte) (receiveData[i] ^ returnDataDecpty[i]);
            }
            Log.w(TAG, "lannomex read RXchar  Decpty=" + SecurityEncode.byteToString(receiveData));
            // Byte 2 holds the command, byte 3 the data type, and bytes 4 to 17 the 14 data bytes
            // copied below; byte 18 is not used.
            byte dataType = receiveData[3];
            byte commandType = receiveData[2];
            byte[] tempdata = new byte[14];

            //命令类型为0x03或数据类型为0x50时视为有效应答
            if ((commandType == LannomexProtocol.LANNOMEX_COMMAND_BROADCASE) || (dataType == LannomexProtocol.LANNOMEX_PARM_PROMPT)) {
                isReceive = true;
            }
            if (isReceive) {
                // Cleared before dispatch because CheckQueue's SendData sets it again for the next
                // frame. In the other order the new frame's flag would be wiped, and a repeated
                // reply would be handled twice.
                isReceive = false;
                //复制帧数据内容
                System.arraycopy(receiveData, 4, tempdata, 0, 14);
                LannomexProtocol frame = new LannomexProtocol(commandType, dataType, tempdata);
                // Each data type expects one command byte. A reply whose data type matches but
                // whose command does not is dropped without any broadcast.
                switch (dataType) {
                    case LannomexProtocol.LANNOMEX_PARM_LOCKKEY:
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN) {
                            // Data byte 0 equal to 1 means success and advances the queue. Any
                            // other value reports an error and closes the link.
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "初使化失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                disconnect();
                            }
                        }
                        break;
                    // Authorisation setting follows the same success test. Its failure is reported
                    // as ERROR_LOCK_OETHER.
                    case LannomexProtocol.LANNOMEX_PARM_ELEAUTH: //授权初使化
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN) {
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "授权初使化失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                disconnect();
                            }
                        }
                        break;
                    // User setting is the only one of these branches whose failure is reported as
                    // ERROR_LOCK_USER_PASS_FAIL.
                    case LannomexProtocol.LANNOMEX_PARM_ELEUSER://设置用户
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN) {
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_PASS_FAIL, "设置用户失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                disconnect();
                            }
                        }
                        break;
                    case LannomexProtocol.LANNOMEX_PARM_ELEKEY:
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN) {
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "设置钥匙失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                disconnect();
                            }
                        }
                        break;
                    // Renaming also requires the setting-return command and data byte 0 equal to
                    // 1.
                    case LannomexProtocol.LANNOMEX_PARM_LOCKNAME:
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN) {
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "蓝牙改名失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                disconnect();
                            }
                        }
                        break;
                    case LannomexProtocol.LANNOMEX_PARM_ELESYS://授权校验
                        // Verification replies are matched on the verify-return command, not the
                        // setting-return command the other setting branches use.
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN) {
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "授权校验失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                disconnect();
                            }
                        }
                        break;
                    case LannomexProtocol.LANNOMEX_PARM_ELELOG:  //取开锁记录
                        // Each reply carries one record: the id in data bytes 0 and 1, the time in
                        // bytes 2 to 5, the user id in bytes 6 to 9, and the lock id in bytes 10
                        // to 13.
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN) {
                            boolean isendcmd = false;
                            DataEleLog elelog = new DataEleLog();
                            byte[] tempbyte = new byte[4];
                            // Data byte 0 goes to tempbyte[3] and byte 1 to tempbyte[2], with the
                            // upper two bytes still zero, before byteToInt2 converts them.
                            tempbyte[3] = frame.frameData[0];
                            tempbyte[2] = frame.frameData[1];
                            int logid = SecurityEncode.byteToInt2(tempbyte);
                            elelog.setLogid(logid);

                            // tempbyte is reused: the four time bytes now replace the id bytes,
                            // and later the user and lock id bytes replace them.
                            System.arraycopy(frame.frameData, 2, tempbyte, 0, 4);

                            // timebits is 0 only for an all-zero timestamp; a time whose bytes add up
                            // to 256, such as 01 FF 00 00, is a real record.
                            byte timebits = (byte) (tempbyte[0] | tempbyte[1] | tempbyte[2] | tempbyte[3]);
                            boolean isff = false;
                            if (tempbyte[0] == (byte) 0xFF && tempbyte[1] == (byte) 0xFF && tempbyte[2] == (byte) 0xFF && tempbyte[3] == (byte) 0xFF) {
                                isff = true;
                            }
                            // An all-zero or all-FF timestamp means there are no more records. The
                            // current frame is then marked as the end, and CheckQueue broadcasts
                            // whatever was collected.
                            if (timebits != 0 && !isff) {
                                elelog.setLogtime(tempbyte);
                                System.arraycopy(frame.frameData, 6, tempbyte, 0, 4);
                                elelog.setUserid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                System.arraycopy(frame.frameData, 10, tempbyte, 0, 4);
                                elelog.setLockid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                // The next request asks for the following id. Starting at 1, three
                                // kept records lead to a request for id 4.
                                curlogid++;
                                // A record ends the read unless its time is after stopDate and in
                                // a different whole second. With stop 10:00:00.200 and a record at
                                // 10:00:00.700 the read ends. The record that ends the read is not
                                // added to the list.
                                if (elelog.getLogtime().after(stopDate)) {//如果当前记录时间在结束时间之后，可以发送取下条记录指令
                                    if (elelog.getLogtime().getTime() / 1000 != stopDate.getTime() / 1000) {//如果指定记录后存在，则继续发送取记录指令
                                        eleloglist.add(elelog);
                                        LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetKeyLog(curlogid);
                                        SendFrame sframe = new SendFrame();
                                        sframe.setReturntype("EleGetEleLog");
                                        sframe.setProtocoldata(protocoldata);
                                        sframe.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                                        // The follow-up frame is not marked as the end. The end is
                                        // set on whichever frame's reply finally stops the read.
                                        blequeue.offer(sframe);
                                        isendcmd = false;
                                    } else {
                                        isendcmd = true;
                                    }
                                } else {//时间比较完了，没有在时间范围内的日志了
                                    isendcmd = true;
                                }
                            } else {//取完记录了
                                isendcmd = true;
                            }
                            if (isendcmd) {
                                // The frame whose reply stopped the read is marked as the end.
                                // Nothing was queued in that case, so CheckQueue goes straight to
                                // the completion broadcast.
                                curSendframe.setIsend(true);
                            }
                            CheckQueue();
                            Log.v("a", "a");
                        }
                        break;
                    case LannomexProtocol.LANNOMEX_PARM_OPENRECORD:  //取锁记录
                        // Reads records by id over an inclusive range, counting with curlocklogid
                        // rather than the id in the reply. For start 5 and end 7, the replies to
                        // requests 5, 6 and 7 are added, and the third reply ends the read with 3
                        // records.
                        if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN) {
                            DataEleLog elelog = new DataEleLog();
                            byte[] tempbyte = new byte[4];
                            tempbyte[3] = frame.frameData[0];
                            tempbyte[2] = frame.frameData[1];
                            int logid = SecurityEncode.byteToInt2(tempbyte);
                            elelog.setLogid(logid);

                            System.arraycopy(frame.frameData, 2, tempbyte, 0, 4);

                            byte timebits = (byte) (tempbyte[0] | tempbyte[1] | tempbyte[2] | tempbyte[3]);
                            boolean isff = false;
                            if (tempbyte[0] == (byte) 0xFF && tempbyte[1] == (byte) 0xFF && tempbyte[2] == (byte) 0xFF && tempbyte[3] == (byte) 0xFF) {
                                isff = true;
                            }
                            if (timebits != 0 && !isff) {
                                elelog.setLogtime(tempbyte);
                                System.arraycopy(frame.frameData, 6, tempbyte, 0, 4);
                                elelog.setUserid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                System.arraycopy(frame.frameData, 10, tempbyte, 0, 4);
                                elelog.setLockid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                                curlocklogid++; //启始ID累加
                                // When startpos is above endpos, the first record already passes
                                // the end, so exactly one record is returned.
                                if (curlocklogid <= endlocklogid) {//未超过结束ID时，继续发送取下条记录指令
                                    eleloglist.add(elelog);
                                    LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetLocklog(curlocklogid);
                                    SendFrame sframe = new SendFrame();
                                    sframe.setReturntype("EleGetEleLockLog");
                                    sframe.setProtocoldata(protocoldata);
                                    sframe.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                                    blequeue.offer(sframe);
                                } else {
                                    // Unlike the time-bounded read, the record that ends this read
                                    // is kept.
                                    eleloglist.add(elelog);
                                    curSendframe.setIsend(true);
                                }
                            } else {
                                // An all-zero or all-FF time ends the read without adding that
                                // record.
                                curSendframe.setIsend(true);
                            }
                            CheckQueue();
                        }
                        break;
                    case LannomexProtocol.LANNOMEX_PARM_ERROR:
                        // Device error codes 1 to 7 each map to an error broadcast, and any other
                        // code broadcasts nothing. None of these disconnect, but each clears
                        // isUseing.
                        switch (frame.frameData[0]) {
                            case (byte) (0x01):
                                BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_NOINDENTIFY, "指令无法识别");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                break;
                            case (byte) (0x02):
                                bleerror = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "参数无效");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                break;
                            case (byte) (0x03):
                                bleerror = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USERLOGINFAIL, "用户认证没有通过");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                break;
                            case (byte) (0x04):
                                bleerror = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEROPERREFUSE, "用户的操作被拒绝,锁可能被锁定");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                break;
                            case (byte) (0x05):
                                bleerror = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEREXPIRED, "用户已过期");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                break;
                            case (byte) (0x06):
                                bleerror = new BleError(ErrorConst.ERROR_TYPE_ELEERROR, ErrorConst.ERROR_ELEDEVCMD_INSERTLOCK, "请确定钥匙插入了电柜锁?");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                break;
                            case (byte) (0x07):
                                bleerror = new BleError(ErrorConst.ERROR_TYPE_ELEERROR, ErrorConst.ERROR_ELEDEVCMD_NOAUTHER, "没权限初使化该锁?");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                                break;
                        }
                        break;
                    // An unknown data type is reported as an invalid parameter, and the link stays
                    // open.
                    default://出错了
                        BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "蓝牙参数无效");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Kept for the descriptor-error retries and for the "DeviceMac" extra in log results.
     */
    private BleDeviceItem deviceItem;
    /**
     * The 14-byte code VerifySystem sends once the descriptor write succeeds.
     */
    private byte[] verifycode;
    /**
     * Returned in the verification success broadcast; VerifySystem clears it after copying it into
     * the frame.
     */
    private String curTag = "";
    /**
     * Set by connect for a new GATT, and cleared by a successful descriptor write or by the
     * connect timeout.
     */
    private boolean isConnecting; //正在连接设备

    /**
     * The fields are stored before validation, so a rejected call still replaces the previous
     * item, code and tag.
     */
    public int BleConnectDevice(BleDeviceItem bledeviceItem, byte[] verifycode, String tag) {
        deviceItem = bledeviceItem;
        this.verifycode = verifycode;
        this.curTag = tag;
        // Returns -2 when the item is null, the address fails VerifyMac, or the code is not
        // exactly 14 bytes.
        if (deviceItem == null || (!SecurityEncode.VerifyMac(bledeviceItem.getDeviceAddr())) || (verifycode.length != 14)) {
            return -2;
        }
        try {
            // connect's boolean result is not checked. The outcome reaches the caller only through
            // the connected, disconnected and error broadcasts, and 0 means only that an attempt
            // was started.
            connect(deviceItem.getDeviceAddr());
        } catch (Exception ex) {
            // The exception's hash code is used as the error number.
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    /**
     * Always returns 0; a missing GATT makes disconnect() only log.
     */
    public int BleDisconnect() {
        try {
            disconnect();
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    //-------------------------------------------------------------
    //  given app context means by such as Service,Application
    //-------------------------------------------------------------
    public static synchronized BleEleCloset getInstance(Context context) {
        // Only the first Context passed is kept; later calls return the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new BleEleCloset(context);
        }
        return instance;
    }

    private BleEleCloset() {
    }

    private Context context = null;

    /**
     * Public, so it can also create instances outside getInstance. The result of initialize is
     * ignored, and a failure shows only as connect returning false.
     */
    public BleEleCloset(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * True from a successful descriptor write until any disconnect; every public operation
     * requires it.
     */
    private boolean isConnect = false;
    /**
     * Busy flag. A public operation sets it, and it is cleared when CheckQueue finishes with an
     * end frame, on every error broadcast, and on disconnect.
     */
    private boolean isUseing = false;
    private boolean isLogin = false;
    private String loginUser = "";
    private String loginPass = "";
    private byte loginUserId = 0;

    //调用者的方法名: 栈中本方法的下一帧(ART 与 JVM 的栈顶帧数不同)
    private String getMethodName() {
        // Scans the stack for this method's own frame and returns the frame below it, its caller.
        // Called from EleInitLock, it returns "EleInitLock".
        StackTraceElement[] e = Thread.currentThread().getStackTrace();
        int i = 0;
        while (!e[i++].getMethodName().equals("getMethodName"));
        return e[i].getMethodName();
    }

    private String adminPass = "";
    private String lockKey = "";

    //发送当前返回命令，返回结果为TAG
    private void VerifySystem(byte[] verifycode, String Tag) {

        // Verification runs without the isUseing check and clears the queue, so any frames still
        // pending from another operation are dropped.
        blequeue.clear();
        bleparmlist.clear();
        curSendframe = null;
        lockKey = lockKey;
        LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandVerifySystem(verifycode);
        SendFrame frame = new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setIsend(true);
        frame.setEndreturn(Tag);
        // The tag now lives only in the frame, so it is reported once.
        curTag = "";
        // Resolves to "VerifySystem", the name CheckQueue matches to report verification success.
        frame.setReturntype(getMethodName());
        // Verification replies arrive with data type 0x80 and command 0x19, which is the command
        // the LANNOMEX_PARM_ELESYS branch checks for.
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN);
        blequeue.offer(frame);

        // The first frame is sent at once; its reply arrives through the verification branch of
        // ProcessReceiveData.
        ExecuteCommandStart();
    }

    //初使化锁
    public int EleInitLock(byte[] initkey) {
        // The same pattern runs through every public operation: refuse while busy or not
        // connected, mark busy, reset the queue, queue the frames, send the first. 0 means
        // started, and the result comes by broadcast.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandSetInitKey(initkey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame);
            // If anything throws after isUseing was set, the catch's error broadcast clears the
            // flag again.
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleInitLock:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    //设置授权编号
    public int EleSetAutherNo(byte[] autherno) {
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            // Checked after isUseing is set, so the flag must be reset on this return. Arrays
            // longer than 14 bytes are passed through as they are.
            if (autherno.length < 14) {
                isUseing = false;
                return ErrorConst.ERROR_DEVICE_AUTHERLEN;
            }
            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandSetAuther(autherno);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleSetAutherNo:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    //设置蓝牙名称
    public int EleSetBlueName(String newname) {
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            String tempname = "";
            // Names longer than 14 characters after trimming are cut to the first 13 characters of
            // the untrimmed string; then whole characters are dropped from the end until the name's
            // bytes fit the device's 14 (a Chinese character takes 3), so 陈明的备用钥匙 is sent as 陈明的备.
            if (newname.trim().length() > 14) {
                tempname = newname.substring(0, 13);
            } else {
                tempname = newname.trim();
            }
            // Works on the default-charset bytes of the trimmed name. An empty name skips the loop
            // and is sent empty.
            while (tempname.trim().getBytes().length > 14) {
                // offsetByCodePoints steps back one whole code point, so a character stored as a
                // surrogate pair is removed in one piece.
                tempname = tempname.substring(0, tempname.offsetByCodePoints(tempname.length(), -1));
            }
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandDoorName(tempname);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleSetBlueName:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    //下发电柜钥匙组
    public int ElePutKey(int userid, String username, ArrayList<EleLockkey> keylist) {
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            //设置用户组信息
            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandSetUserinfo(userid, username);
            // The user frame always goes first; each key frame follows in list order.
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            // With an empty key list only the user frame is sent, and it is marked as the end.
            if (keylist.isEmpty()) {
                frame.setReturntype(getMethodName());
                frame.setIsend(true);
            }
            blequeue.offer(frame);
            // keyindex counts keys from 1. It is a byte, so it can only equal keylist.size() for
            // lists of up to 127 keys.
            byte keyindex = 0x01;
            for (EleLockkey item : keylist) {
                // A nonzero lock code selects the code-based key frame; zero selects the
                // rule-based frame.
                if (item.getLockcode() != 0) {
                    protocoldata = LannomexProtocolOperate.EleSendCommandSetLockkeyForCode(keyindex, item.getLockcode(), item.getTimestart(), item.getTimeend());
                } else {
                    protocoldata = LannomexProtocolOperate.EleSendCommandSetLockkeyForRule(keyindex, item.getRulecode(), item.getTimestart(), item.getTimeend());
                }
                SendFrame frame1 = new SendFrame();
                frame1.setProtocoldata(protocoldata);
                // Only the last key frame is marked as the end. Three keys queue user, key 1, key
                // 2 and key 3, and only key 3's reply completes the operation.
                if (keyindex == keylist.size()) { //到了最后一条
                    frame1.setReturntype(getMethodName());
                    frame1.setIsend(true);
                }
                frame1.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
                blequeue.offer(frame1);

                keyindex++;
            }
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "ElePutKey:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    //设置系统时间
    public int BleSetLockTime(Date setTime) {
        // Writes the time frame directly, outside the queue. It neither sets isUseing nor arms
        // isReceive, so a reply is handled only if it carries the broadcast command or prompt
        // type.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(setTime);
            writeRXCharacteristic(sendFrame);
            // Blocks the calling thread for 250 ms, which is the GATT callback thread when
            // CheckQueue calls this after verification.
            Thread.sleep(250);
            Log.w(TAG, "lannomex verify time=" + SecurityEncode.byteToString(sendFrame));
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetLockTime:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    //获取指定时间后的开锁记录
    private Date stopDate;
    /**
     * Id of the next record to request in the time-bounded read; EleGetEleLog restarts it at 1.
     */
    private int curlogid;

    public int EleGetEleLog(Date stoptime) {
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            // Records newer than this time, down to the same second, are collected; the reply
            // handler compares each record against it.
            stopDate = stoptime;
            curlogid = 1;
            eleloglist.clear();
            // The first request is not marked as the end, because how many records there are is
            // only learned from the replies.
            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetKeyLog(curlogid);
            SendFrame frame = new SendFrame();
            frame.setReturntype(getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG, "lannomex 取记录开始");
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleGetEleLog:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }

    private int curlocklogid;
    private int endlocklogid;
    //获取指定起始点到结束点的锁定记录
    public int EleGetEleLockLog(int startpos, int endpos) {
        // Same checks and queue reset as the other operations; startpos and endpos bound the
        // record ids inclusively.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            curlocklogid = startpos;
            endlocklogid = endpos;

            eleloglist.clear();
            // The first request asks for startpos itself; each accepted record then requests the
            // next id until endpos is passed.
            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetLocklog(curlocklogid);
            SendFrame frame = new SendFrame();
            frame.setReturntype(getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG, "lannomex 取记录开始");
        } catch (Exception ex) {
            BleError bleerror = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleGetEleLog:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        }
        return 0;
    }
}

/*
 * Drives a Bluetooth LE link to a Wi-Fi box and pushes a configuration sequence to it one frame at
 * a time. BleConnect starts a GATT connection. The callback then discovers services and enables
 * notifications on the TX characteristic, and only when that descriptor write succeeds does the
 * link count as usable and a connected action is broadcast. WriteBoxSetup fills a BoxQueue with
 * frames and sends the first one. Each matching 20-byte notification then makes CheckQueue send
 * the next frame, until the final restart frame ends the run and the link is closed. The flags
 * isConnect, isUseing and isReceive are shared between the caller's thread and the GATT callback
 * thread and decide which calls are accepted; outcomes reach the app as local broadcasts.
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

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexWifiBoxOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexWifiBoxProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.BoxQueue;
import com.lannomex.bluetooth.blehomelibrary.BaseData.BoxSendFrame;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.util.HashMap;

public class BleWifiBox {
    private final static String TAG = "lannomex " + BleDevice.class.getSimpleName();

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Lazily created by getInstance; the constructor is public too, so code that calls it directly
     * gets a separate object with its own GATT state.
     */
    private static BleWifiBox instance;
    private BleDeviceItem deviceItem;
    private Context context = null;
    private boolean isConnect = false;
    /**
     * Set only when connect() reuses an existing gatt and cleared when the descriptor write
     * succeeds; runnableConnect disconnects if it is still set when that runnable runs.
     */
    private boolean isConnecting;

    /**
     * True from the start of WriteBoxSetup until the final frame is acknowledged or the link
     * closes; while it is true, another WriteBoxSetup returns ERROR_DEVICE_ISUSED.
     */
    private boolean isUseing = false;
    private BoxQueue blequeue = new BoxQueue();
    /**
     * Named byte parameters captured from frames marked isresult, and spliced by CheckQueue into
     * later frames that wait for them; WriteBoxSetup clears the map for each run.
     */
    private HashMap<String, byte[]> bleparmlist = new HashMap<String, byte[]>();

    /**
     * Counts retries after a failed notification-enable write; it is reset to 0 on success and
     * allows at most 3 retries.
     */
    private int connectcount = 0;
    private byte loginType = 0;
    private byte temploginType = 0;
    /**
     * Set when a frame goes out and a reply is expected; runnableSend disconnects the link if it
     * is still set when the watchdog fires.
     */
    private boolean isReceive = false;
    /**
     * The frame whose reply is awaited; CheckQueue reads its flags when the reply arrives and then
     * replaces it with the next queued frame.
     */
    private BoxSendFrame curSendframe = null;

    /**
     * Hold the commandreturn and data mark of the frame most recently passed to SendData.
     */
    private byte responsesCommandKey = 0;
    private byte responseeDataType = 0;
    private Handler handlerConnect = new Handler();
    private Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {
            if (isConnecting) {
                disconnect();
                isConnecting = false;
            }
        }
    };
    /**
     * Milliseconds that writeRXCharacteristic blocks the calling thread after each characteristic
     * write.
     */
    private static final int DELAY = 100; //synchronous delay


    private BleWifiBox() {

    }

    /**
     * The result of initialize is discarded; if it fails, mBluetoothAdapter stays null and every
     * connect() call returns false.
     */
    public BleWifiBox(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * The context from the first call is kept for good, and contexts passed in later calls are
     * ignored.
     */
    public static synchronized BleWifiBox getInstance(Context context) {
        if (instance == null)
            instance = new BleWifiBox(context);
        return instance;
    }

    /**
     * Caches the BluetoothManager and fetches the adapter, returning false if either is
     * unavailable.
     */
    private boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        Log.w(TAG, "Bledevice Init....");

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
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
     * 连接到elock
     * @param btdeviceItem //进行数据操作之前必须调用该函数
     * @return
     */
    public int BleConnect(BleDeviceItem btdeviceItem) {

        // Stored before the address is validated; onDescriptorWrite later reads this item's
        // address for its reconnect attempts.
        deviceItem = btdeviceItem;

        // A null item or an address rejected by VerifyMac returns -2 without connecting. A return
        // of 0 only means a connection was requested, so callers must wait for
        // ACTION_DEVICE_CONNECTED before WriteBoxSetup will accept work.
        if (btdeviceItem != null && SecurityEncode.VerifyMac(deviceItem.getDeviceAddr())) {
            try {
                connect(deviceItem.getDeviceAddr());
            } catch (Exception exc) {
                // An exception is reported as an ERROR_TYPE_NOKNOW broadcast carrying the
                // exception's hash code as its code, and the method still returns 0.
                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, exc.hashCode(),
                        "BleConnecct:" + exc.getMessage().toString());
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            }
            return 0;
        }


        return -2;
    }


    /**
     * 连接特定地址的设备
     * @param address 设备地址
     * @return
     */
    private boolean connect(final String address) {

        // Returns true once a connection attempt is under way; the outcome arrives later through
        // mGattCallback.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");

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
        //关闭原有的连接(其它设备或已断开的连接)
        disconnect();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        //GATT 客户端初始化函数，返回BluetoothGatt对象
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Recording the address lets a later connect() to the same device take the reuse branch.
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        // Order matters here. disconnect, then close, then dropping queued frames and releasing
        // isUseing lets WriteBoxSetup accept a new sequence. No reply is awaited any more, so a
        // pending send timeout does nothing.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        isConnect = false;
        // Clearing the address keeps connect() from trying to reuse the gatt object closed just
        // below, so the next connect builds a new one.
        mBluetoothDeviceAddress = "";

        mBluetoothGatt.close();
        isUseing = false;
        isReceive = false;
        //清空命令队列
        blequeue.clear();
    }


    /**
     * Always returns 0; a failure inside disconnect is reported only through the error broadcast.
     */
    public int BleDisconnect() {
        try {
            disconnect();
        } catch (Exception exc) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, exc.hashCode(),
                    "BleConnecct:" + exc.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }

        return 0;
    }

    // Enable notification
    private void enableTXNotification() {
        // Each missing step (gatt, RX service, TX characteristic) broadcasts a device error and
        // stops. In that case isConnect stays false, so WriteBoxSetup keeps refusing work on this
        // link.
        if (mBluetoothGatt == null) {


            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {

            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
        if (TxChar == null) {

            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXCHAR_NULL, "enableTXNotification:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Writing the CCCD is what makes the box push notifications, and its completion arrives in
        // onDescriptorWrite, where the link is finally marked connected.
        mBluetoothGatt.writeDescriptor(descriptor);

    }

    /**
     * Android calls these methods on a binder thread, not on the thread that created this object,
     * so everything they call also runs there.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // isConnect is not set on connection here. Until the descriptor write succeeds,
            // WriteBoxSetup still returns ERROR_DEVICE_NOCONNECT.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                // The boolean from discoverServices is only logged; the discovery result is
                // handled in onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A dropped link abandons any running sequence: queued frames are discarded,
                // isUseing is released and the link no longer counts as connected.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mBluetoothDeviceAddress = "";
                isConnect = false;
                isReceive = false;
                isUseing = false;
                blequeue.clear();
                BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery nothing else happens: the link stays up, isConnect stays false
            // and nothing is broadcast.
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
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            final byte[] rxdata = characteristic.getValue();
            // Every notification from the TX characteristic goes through here, and that is the
            // only path that advances the command queue.
            ProcessReceiveData(rxdata);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Success completes the connection handshake: the retry count resets and WriteBoxSetup
            // may now run.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectcount = 0;
                isConnecting = false;
                isConnect = true;
                //连接开锁服务成功
                BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
            } else {
                //连接开锁服务失败，返回错误
                //重连
                if (connectcount < 3) {
                    Log.v(TAG, "descriptor error:" + connectcount + "--" + deviceItem.getDeviceAddr());
                    // Retries happen while connectcount is 0, 1 or 2, so there are at most three
                    // reconnects. Each one closes the link, blocks this callback thread for 400 ms
                    // and then builds a new gatt, because disconnect cleared the address. If the
                    // third retry also fails, the attempt ends with isConnect false.
                    connectcount++;
                    disconnect();
                    SystemClock.sleep(400);
                    connect(deviceItem.getDeviceAddr());
                }
            }
        }
    };

    private void BroadcastDevice(String action) {
        final Intent intent = new Intent(action);
        // LocalBroadcastManager delivers only to receivers registered in this app's own process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void BroadcastDeviceError(String action, BleError bleerr) {
        final Intent intent = new Intent(action);
        // The BleError is stored under an extra key equal to the action string, so receivers read
        // it with that same key.
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", bleerr);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void BroadcastCompletedString(String action, String broadtype, String parmvalue) {
        final Intent intent = new Intent(action);
        // The value goes under the key broadtype; CheckQueue passes the queue name as the key and
        // an empty string as the value.
        intent.putExtra(broadtype, parmvalue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Frame layout: 20 bytes, byte 0 is 0xCC, byte 1 packs the direction (bit 7), command type
     * (bits 6-4) and data type (bits 3-0), byte 2 is the parameter length, and the parameters
     * start at byte 3. Anything else is ignored, and exceptions are swallowed.
     */
    private void ProcessReceiveData(byte[] receiveData) {

        try {
            if (receiveData.length == 20) {

               Log.w(TAG, "lannomex read RXchar  Decpty=" + SecurityEncode.byteToString(receiveData));

                if ((byte) (receiveData[0] & 0xFF) == (byte) (0xCC & 0xFF)) {
                    byte tempdateparm = receiveData[1];
                    byte direction = (byte) (tempdateparm & 0x80);
                    // Only frames with bit 7 set, which marks them as coming from the box, are
                    // processed.
                    if (direction == (byte) 0x80) {
                        byte dataType = (byte) (tempdateparm & 0x0F);
                        byte tempcommandtype = (byte) (tempdateparm & 0x70);
                        // Masking with 0xFF before the unsigned shift keeps the result in 0..7.
                        // For byte 1 = 0x92, the direction is 0x80, the command type is 0x10>>>4 =
                        // 1 and the data type is 2, so the queue advances. For 0xA2 the command
                        // type is 2 and nothing is sent.
                        byte commandType = (byte) ((tempcommandtype & 0xFF) >>> 4);

                        byte parmlen = receiveData[2];
                        byte[] tempdata = new byte[parmlen];
                        // A length above 17 makes the copy run past byte 19, and a length byte of
                        // 0x80 or more gives a negative array size; both exceptions land in the
                        // empty catch and the frame is dropped.
                        System.arraycopy(receiveData, 3, tempdata, 0, parmlen);
                        LannomexWifiBoxProtocol databuffprotocol = new LannomexWifiBoxProtocol(commandType, dataType, tempdata);
                        // 收到应答后继续发送队列中的下一条命令
                        switch (dataType) {
                            // Data types 1-6, 8, 10, 11, 12 and 15 with command type 1 advance the
                            // queue. Types 0, 7, 9, 13 and 14 fall through to default, and no next
                            // frame is sent for them.
                            case 1: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }

                            }
                            break;

                            case 2: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 3: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 4: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 5: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 6: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 8: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 10: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 11: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 12: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;

                            case 15: {
                                if (commandType == 0x01) {
                                    CheckQueue();
                                }
                            }
                            break;
                            default:
                                break;
                        }

                    }

                }
            }
        } catch (Exception err) {

        }

    }

    private void writeRXCharacteristic(byte[] value) {
        // mBluetoothGatt is not null-checked here; if it is null, the exception reaches SendData's
        // catch before postDelayed, so no watchdog is armed.
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
        if (RxChar == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXCHAR_NULL, "writeRXCharacteristic:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        RxChar.setValue(value);
        // The return value of writeCharacteristic is not checked. The sleep that follows blocks
        // whichever thread called this method, which for queued frames is the GATT callback
        // thread, because CheckQueue runs from onCharacteristicChanged.
        mBluetoothGatt.writeCharacteristic(RxChar);

        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
           e.printStackTrace();
        }
    }

    private void SendData(byte[] sendData, byte commandkey, byte datatype) {
        try {
            // isReceive is cleared only when the link closes, so the watchdog disconnects whenever
            // it fires on an open link. Only the next SendData cancels it.
            isReceive = true;

            // Removing the pending watchdog first means only one 50-second timer is ever
            // outstanding, and it always belongs to the frame just written.
            handlerSend.removeCallbacks(runnableSend);
            writeRXCharacteristic(sendData);

            responsesCommandKey = commandkey;
            responseeDataType = datatype;
            // If a reply takes longer than 50000 ms, runnableSend closes the link and clears the
            // queue.
            handlerSend.postDelayed(runnableSend, 50000);
        } catch (Exception exc) {

        }
    }

    private void ExecuteCommandStart() {
        // Assumes the queue is not empty; WriteBoxSetup always offers at least 8 frames before
        // calling this.
        BoxSendFrame command = blequeue.poll();
        curSendframe = command;
        SendData(command.getProtocoldata().ToTargetDevice(), command.getCommandreturn(), command.getProtocoldata().getFramePackageDataMark());
      }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed this object, which must therefore have one.
     */
    private Handler handlerSend = new Handler();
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
     * Runs once per accepted reply. It first saves the current frame's result parameter if the
     * frame is marked isresult, then sends the next frame, or ends the run if the frame that was
     * just answered is marked isend.
     */
    private void CheckQueue() {
        if (curSendframe.isresult()) {
            bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
        }
        //队列中还有命令则继续发送
        if (!blequeue.isEmpty()) {

            curSendframe = blequeue.poll();

            if (curSendframe.iswaitparm()) {

                if (bleparmlist.containsKey(curSendframe.getReadparmname())) {
                    byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
                    // The stored bytes overwrite frameData starting at readparmpos before
                    // ToTargetDevice encodes the frame; the parameter must fit within frameData
                    // from that position.
                    System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), parms.length);
                }
            }

            SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
        } else {
            if (curSendframe.isend()) {
                // Releasing isUseing here lets a new WriteBoxSetup start even though the queue
                // name is still set.
                isUseing = false;
                //如果是重启命令可以断开连接
                if (blequeue.queuename == "WriteBoxSetup") {
                    // The last frame restarts the box, so the link is closed before completion is
                    // broadcast, and a receiver must reconnect before the next run.
                    disconnect();
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.queuename, "");
                }
            }
        }
    }


    /**
     * Returns 0 once the first frame is sent; completion comes later as
     * ACTION_DEVICE_OPERATE_COMPLETED. Each string is trimmed and encoded with the platform
     * default charset.
     */
    public int WriteBoxSetup(String aparkey,String ipaddr,String port, String boxname, String wifiname, String wifikey, String wifitype,
                             String backwifiname,String backwifikey,String backwifitype) {
        if (isUseing) {
            return ErrorConst.ERROR_DEVICE_ISUSED;
        }

        if (!isConnect) {
            return ErrorConst.ERROR_DEVICE_NOCONNECT;
        }

        // Claimed before the queue is built, so a second call that arrives while this one is
        // running is refused.
        isUseing = true;
        //清空命令队列
        blequeue.clear();
        blequeue.queuename = "WriteBoxSetup";
        // Clearing the map keeps parameters from an earlier run from being spliced into this run's
        // frames.
        bleparmlist.clear();
        curSendframe = null;


        byte[] apartkey = aparkey.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiApart(apartkey);
        BoxSendFrame command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        // Every frame in this sequence uses 18 as its commandreturn, and SendData records that
        // value when the frame is sent.
        command.setCommandreturn((byte) 18);
        blequeue.offer(command);

        byte[] bipaddr = ipaddr.trim().getBytes();
        protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiIp(bipaddr);
        command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        command.setCommandreturn((byte) 18);
        blequeue.offer(command);

        byte[] tport = port.trim().getBytes();
        protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiPort(tport);
        command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        command.setCommandreturn((byte) 18);
        blequeue.offer(command);


        byte[] boxnames = new byte[16];
        byte[] tempbyte =  boxname.trim().getBytes();
        // The name is padded or cut to 16 bytes. For example, "Hall" becomes 4 bytes followed by
        // 12 zero bytes, and a 20-byte name keeps only its first 16 bytes.
        System.arraycopy(tempbyte, 0, boxnames, 0, Math.min(tempbyte.length, boxnames.length));
        protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiBoxName(boxnames);
        command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        command.setCommandreturn((byte) 18);
        blequeue.offer(command);


        byte[] wfname = wifiname.trim().getBytes();
        protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiSSID(wfname);
        command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        command.setCommandreturn((byte) 18);
        blequeue.offer(command);

        byte[] wfkey = wifikey.trim().getBytes();
        protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiSSIDPASS(wfkey);
        command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        command.setCommandreturn((byte) 18);
        blequeue.offer(command);

        // Only the first byte of wifitype is sent, so "3" becomes 0x33; an empty string throws
        // ArrayIndexOutOfBoundsException.
        protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiSSIDType(wifitype.getBytes()[0]);
        command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        command.setCommandreturn((byte) 18);
        blequeue.offer(command);

        // The three backup frames are queued only when both the backup name and key are non-blank
        // after trimming; backwifitype must then be non-empty as well.
        if(!backwifiname.trim().isEmpty()&&!backwifikey.trim().isEmpty())
        {
            wfname = backwifiname.trim().getBytes();
            protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiSSIDBAK(wfname);
            command = new BoxSendFrame();
            command.setProtocoldata(protocoldata);
            command.setCommandreturn((byte) 18);
            blequeue.offer(command);

            wfkey = backwifikey.trim().getBytes();
            protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiSSIDPASSBAK(wfkey);
            command = new BoxSendFrame();
            command.setProtocoldata(protocoldata);
            command.setCommandreturn((byte) 18);
            blequeue.offer(command);

            protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiSSIDTypeBAK(backwifitype.getBytes()[0]);
            command = new BoxSendFrame();
            command.setProtocoldata(protocoldata);
            command.setCommandreturn((byte) 18);
            blequeue.offer(command);
        }

        protocoldata = LannomexWifiBoxOperate.SendCommandRestart();
        command = new BoxSendFrame();
        command.setProtocoldata(protocoldata);
        command.setCommandreturn((byte) 18);
        // Only the restart frame is marked as the end, so CheckQueue finishes the run only after
        // the box acknowledges it.
        command.setIsend(true);

        blequeue.offer(command);

        // The first write happens on the caller's thread, which blocks for about DELAY ms; every
        // later frame is sent from the GATT callback thread.
        ExecuteCommandStart();
        return 0;

    }

}

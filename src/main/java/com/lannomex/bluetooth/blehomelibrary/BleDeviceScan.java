/*
 * Scans for Bluetooth LE devices and keeps a list with one entry per address, which it sends to
 * local broadcast receivers under the extra "com.lannomex.EXTRA_DATA". startScan uses the LE
 * scanner when SDK_INT is at least SCANLASTVER and the legacy adapter scan otherwise, and stops
 * itself after the given time. startScanEver always uses the legacy scan and runs until stopScan,
 * rebroadcasting the list at a fixed interval. Each accepted device goes through addScannedDevice,
 * then addOrUpdateDevice, and produces a one-device broadcast and a list-changed broadcast.
 * scaningList, mIsScanning, scanner, leCallback and the timer are shared between the start, stop
 * and callback paths.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BleDeviceScan {
    final public static byte SCAN_TYPE_RENT = 0x01;
    final public static byte SCAN_TYPE_HOME = 0x02;
    final public static byte SCAN_TYPE_DOORCONTROL = 0x03;
    final public static byte SCAN_TYPE_WIFIBOX = 0x04;

    /**
     * Kept across scans, since nothing in this class clears it, so later broadcasts still include
     * devices found earlier.
     */
    private ArrayList<BleDeviceItem> scaningList =  new ArrayList<BleDeviceItem>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bleManager;
    private Context context;
    /**
     * Passed to every ScannerServiceParser decoder in mLEScanCallback; nothing in this class
     * changes it.
     */
    private boolean mDiscoverableRequired = true;
    private int scanTime = 3000;
    private boolean mIsScanning = false;
    /**
     * Created with the looper of the constructing thread, which is where the auto-stop Runnable in
     * startScan runs.
     */
    private final Handler mHandler = new Handler();
    /**
     * Chooses the advertisement decoder in mLEScanCallback; the one-argument constructor leaves it
     * at SCAN_TYPE_RENT.
     */
    private byte mScantype = SCAN_TYPE_RENT;

    private Timer timer;
    private TimerTask sendlocktask;

    public BleDeviceScan(Context context)
    {
        this.context = context;
        bleManager= (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bleManager.getAdapter();
    }

    public BleDeviceScan(Context context,byte scantype)
    {
        this.context = context;
        bleManager= (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bleManager.getAdapter();
        mScantype = scantype;
    }

    private void broadcastScanList(String action)
    {

        Intent intent = new Intent(action);
        intent.putExtra("com.lannomex.EXTRA_DATA", scaningList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastScanOne(String action,BleDeviceItem deviceItem)
    {

        Intent intent = new Intent(action);
        intent.putExtra("com.lannomex.EXTRA_DATA", deviceItem);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Broadcasts the current scan list on each timer tick.
    Handler handlerfindlock = new Handler() {

        // Receives the timer's messages on this handler's thread, not the Timer thread, and
        // ignores msg.what.
        public void handleMessage(Message msg) {

            broadcastScanList("com.lannomex.ACTION_SCAN_EVERTIMESPAN");
            super.handleMessage(msg);
        }
    };

    /**
     * Records scantime, starts the scan and posts a Runnable that calls stopScan after that many
     * milliseconds if scanning is still on. For example, startScan(5000) ends with a list-finished
     * broadcast about 5 s later unless stopScan runs first.
     */
    @TargetApi(SCANLASTVER)
    public void startScan(int scantime) {
        this.scanTime = scantime;
        // Higher versions support for scanning methods
        if (android.os.Build.VERSION.SDK_INT >= SCANLASTVER) {
            leCallback = new MyScanCallback();
            // Reuses an existing scanner; stopScan sets it to null, so the next scan fetches it
            // again.
            if(scanner==null) {
                scanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            List<ScanFilter> filters = new ArrayList<>();
            scanner.startScan(leCallback);
        } else {
            mBluetoothAdapter.startLeScan(mLEScanCallback);
        }

        mIsScanning = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsScanning) {
                    stopScan();
                }
            }
        }, scanTime);
    }

    /**
     * Starts the legacy scan, cancels any earlier broadcast task and schedules a new one that runs
     * first after timespan and then every timespan ms. For example, 2000 gives list broadcasts at
     * about 2 s, 4 s, 6 s until stopScan. Timer.schedule rejects a period that is not positive.
     */
    public void startScanEver(long timespan) {
        mBluetoothAdapter.startLeScan(mLEScanCallback);

        mIsScanning = true;
        if (sendlocktask != null)
            sendlocktask.cancel();
        if (timer == null)
            timer = new Timer();
        sendlocktask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handlerfindlock.sendMessage(message);
            }
        };
        timer.schedule(sendlocktask, timespan, timespan);

    }
    /**
     * The LE-scanner branches run only when SDK_INT is at least this value; otherwise the legacy
     * adapter callbacks are used.
     */
    public static final int SCANLASTVER = 100;
    BluetoothLeScanner scanner;
    ScanCallback leCallback ;
    class MyScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType,result);
            Log.w("anlocklib","find device");
            switch (callbackType) {
                default:
                    if (android.os.Build.VERSION.SDK_INT >= SCANLASTVER) {
                        BluetoothDevice device = result.getDevice();
                        String deviceName = device.getName(); // 得到设备名称
                        String mac = device.getAddress();// 得到设备MAC地址
                        device.getType();
                        device.getBondState();
                        ScanRecord record = result.getScanRecord();
                        record.getAdvertiseFlags();
                        record.getTxPowerLevel();
                        record.getDeviceName();
                        List<ParcelUuid> list = record.getServiceUuids();
                        Map<ParcelUuid,byte[]> map = record.getServiceData();
                        int rssi = result.getRssi();
                        long time = result.getTimestampNanos();

                        Log.w("anlocklib","scandevice:"+mac+"  "+deviceName+rssi);
                        if(list!=null && list.size()>0)
                        {
                            ParcelUuid puuid = list.get(0);
                            if(puuid.equals(new ParcelUuid(GlobalBle.RX_SERVICE_UUID)))
                            {
                                addScannedDevice(device, deviceName, rssi, 1);
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Callback when scan could not be started.
        }
    }

    /**
     * Does nothing unless a scan is running. Otherwise it stops the scan the same way it was
     * started, cancels the periodic broadcast, and sends the final list with
     * ACTION_SCAN_LISTFINISH.
     */
    public void stopScan() {
        if (mIsScanning) {
            if (android.os.Build.VERSION.SDK_INT >= SCANLASTVER) {
                scanner.stopScan(leCallback);
                scanner = null;
                leCallback = null;
            } else {
                mBluetoothAdapter.stopLeScan(mLEScanCallback);
            }
            mIsScanning = false;
            if (sendlocktask != null)
                sendlocktask.cancel();
            if (timer != null) {
                timer.cancel();
                // Setting the timer to null makes startScanEver create a new Timer, because a
                // cancelled Timer rejects new tasks.
                timer = null;
            }
            broadcastScanList("com.lannomex.ACTION_SCAN_LISTFINISH");
        }
    }

    private void addOrUpdateDevice(BleDeviceItem device) {

        // indexOf relies on BleDeviceItem.equals, so a match means the same address. The stored
        // entry keeps its name and type and only takes the new signal strength and scan time.
        int index = scaningList.indexOf(device);
        if (index >= 0) {
            BleDeviceItem bleitem = scaningList.get(index);
            bleitem.setDeivceRssi(device.getDeivceRssi());
            bleitem.setScantime(device.getScantime());
            Log.w("anlocklib","update bleitem"+device.getDeviceName());
            broadcastScanList("com.lannomex.ACTION_SCAN_LISTCHANGED");
        } else {
            scaningList.add(device);

            broadcastScanList("com.lannomex.ACTION_SCAN_LISTCHANGED");
        }
    }

    /**
     * Builds a fresh item with type 1 and the current wall-clock time in ms, merges it into the
     * list, then broadcasts this new item rather than the stored one. The isLannomex argument is
     * not read.
     */
    private void addScannedDevice(BluetoothDevice mDevice, String deviceName,
                                  int rssi, int isLannomex) {
        BleDeviceItem bleitem =  new BleDeviceItem();
        bleitem.setDeviceAddr(mDevice.getAddress());
        bleitem.setDeviceName(deviceName);
        bleitem.setDeivceRssi(rssi);
        bleitem.setDeviceType(1);
        bleitem.setScantime(System.currentTimeMillis());

        addOrUpdateDevice(bleitem);
        broadcastScanOne("com.lannomex.ACTION_SCAN_ONEDEVICE",bleitem);
    }

    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {


            // Runs for each received advertisement. The scan type chooses the decoder, and RENT
            // and HOME use the same one. Any other type leaves isshow false, so nothing is added.
            if(device!=null)
            {
                boolean isshow = false;
                String namestr = ScannerServiceParser.decodeDeviceName(scanRecord);
                try {
                    if(mScantype==SCAN_TYPE_RENT)
                        isshow = ScannerServiceParser.decodeDeviceAdvDataNew(scanRecord,GlobalBle.RX_SERVICE_UUID,mDiscoverableRequired);
                    else if(mScantype == SCAN_TYPE_HOME)
                        isshow = ScannerServiceParser.decodeDeviceAdvDataNew(scanRecord,GlobalBle.RX_SERVICE_UUID,mDiscoverableRequired);
                    else if(mScantype == SCAN_TYPE_WIFIBOX)
                        isshow = ScannerServiceParser.decodeDeviceAdvWifibox(scanRecord,GlobalBle.RX_SERVICE_UUID,mDiscoverableRequired);
                    else if(mScantype == SCAN_TYPE_DOORCONTROL){
                        isshow = ScannerServiceParser.decodeDeviceAdvDoorControl(scanRecord,GlobalBle.RX_SERVICE_UUID,mDiscoverableRequired);
                    }
                    if(isshow){
                        addScannedDevice(device, ScannerServiceParser.decodeDeviceName(scanRecord),rssi,1);
                        Log.w("anlocklib","scandevice:"+namestr);
                    }
                } catch (Exception ex) {
                    throw ex;
                }
            }
        }
    };
}

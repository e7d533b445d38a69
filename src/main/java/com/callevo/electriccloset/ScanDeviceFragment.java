/*
 * Dialog that scans for BLE devices through BleDeviceScan and lists them in a DeviceListAdapter,
 * fed by local broadcasts from the scan library. The receiver lives from onCreate to onDestroy.
 * Scanning starts when the dialog is built and stops on a pick, on cancel or when the view is
 * destroyed. isscanning and the scan button's text track the state, and a list-finished broadcast
 * marks the scan done. A pick hands the device and the stored select type to the hosting activity,
 * which must implement OnDeviceSelectedListener.
 */
package com.callevo.electriccloset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.callevo.electriccloset.datatype.DeviceListAdapter;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceScan;

import java.util.ArrayList;

/**
 * 扫描蓝牙设备对话框: 列出扫描到的设备, 选中后把设备和操作类型交给OnDeviceSelectedListener.
 */
public class ScanDeviceFragment extends DialogFragment {
    private static final String ARG_SELECTTYPE = "selecttype";
    /**
     * Passed to BleDeviceScan.startScan each time a scan starts.
     */
    private static final int SCAN_DURATION = 10000;

    private OnDeviceSelectedListener mListener;
    private DeviceListAdapter mAdapter;
    private BleDeviceScan bleDeviceScan;
    private Button btnscan;
    private boolean isscanning = false;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BleDeviceItem deviceItem, String selectType);

        void onDialogCanceled();
    }

    /**
     * context is unused. The select type goes into the arguments and is read back when a row is
     * picked.
     */
    public static ScanDeviceFragment getInstance(Context context, String selectType) {
        ScanDeviceFragment fragment = new ScanDeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTTYPE, selectType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity does not implement the listener.
        mListener = (OnDeviceSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleDeviceScan = new BleDeviceScan(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED");
        filter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH");
        // Registered before the dialog and its views exist, so the receiver checks mAdapter and
        // btnscan for null before using them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scanReceiver, filter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scan_device, null);
        ListView listView = (ListView) view.findViewById(R.id.listscandevice);
        mAdapter = new DeviceListAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Scanning stops and the dialog closes before the callback. dismiss does not go
                // through onCancel, so a pick never also reports onDialogCanceled.
                stopScan();
                dismiss();
                mListener.onDeviceSelected((BleDeviceItem) mAdapter.getItem(position),
                        getArguments().getString(ARG_SELECTTYPE));
            }
        });
        btnscan = (Button) view.findViewById(R.id.btnscandevice);
        btnscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isscanning) {
                    stopScan();
                } else {
                    startScan();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("选择蓝牙设备");
        builder.setView(view);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel, unlike dismiss, goes through onCancel, which stops scanning and tells
                // the listener.
                dialog.cancel();
            }
        });
        // Called only after btnscan is assigned, because startScan writes its text.
        startScan();
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        stopScan();
        mListener.onDialogCanceled();
    }

    @Override
    public void onDestroyView() {
        // Stopping calls scanFinished, which updates btnscan, so it runs before the superclass
        // tears the view down.
        stopScan();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver outlasts any re-creation of the
        // dialog view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scanReceiver);
    }

    private void startScan() {
        isscanning = true;
        btnscan.setText("停止扫描");
        bleDeviceScan.startScan(SCAN_DURATION);
    }

    private void stopScan() {
        // The guard skips the library call when no scan is running, for example after a finish
        // broadcast already cleared isscanning.
        if (isscanning) {
            bleDeviceScan.stopScan();
            scanFinished();
        }
    }

    private void scanFinished() {
        isscanning = false;
        btnscan.setText("重新扫描");
    }

    // 扫描结果广播: 附带当前扫描到的全部设备
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries the whole current list, so entries are merged with
            // addOrUpdateDevice rather than appended.
            ArrayList<BleDeviceItem> list = (ArrayList<BleDeviceItem>) intent.getSerializableExtra("com.lannomex.EXTRA_DATA");
            if (list != null && mAdapter != null) {
                for (BleDeviceItem item : list) {
                    mAdapter.addOrUpdateDevice(item);
                }
            }
            // A finished scan only resets the button; devices already listed stay.
            if (intent.getAction().equals("com.lannomex.ACTION_SCAN_LISTFINISH") && btnscan != null) {
                scanFinished();
            }
        }
    };
}

/*
 * Builder assembles a no-title Dialog from the dialog_custom layout and shows only the parts that
 * were set: icon, message, key-name field, extra content, BLE device list and each button. Setters
 * only store values and create reads them, so all setters go before create. With blescan set,
 * create registers a local broadcast receiver and starts a scan; dismissal stops the scan and
 * unregisters the receiver. After create, getKeyName and getSelectDevice return what the user
 * typed or picked. The positive button will not proceed until those required inputs are present.
 */
package com.callevo.electriccloset.customerdialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callevo.electriccloset.R;
import com.callevo.electriccloset.datatype.DeviceListAdapter;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceScan;

import java.util.ArrayList;

/**
 * 自定义对话框: 标题栏(图标,标题颜色), 消息, 钥匙名称输入, 蓝牙设备扫描列表, 自定义内容和两个按钮,
 * 由Builder按需组合.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * Passed to the BleDeviceScan.startScan call made by create.
         */
        private static final int SCAN_DURATION = 15000;

        private Context context;
        private String title;
        /**
         * 0 means not set: create then keeps the layout's title background and hides the icon.
         */
        private int titleColor = 0;
        private int icon = 0;
        private String message;
        private String keyName;
        private View contentView;
        private boolean blescan = false;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        /**
         * These view fields are filled by create and read by the listeners and getters, so a
         * second create on the same Builder replaces them.
         */
        private EditText editkeyname;
        private TextView txtscanstate;
        private DeviceListAdapter mAdapter;
        private BleDeviceScan bleDeviceScan;
        private BleDeviceItem selectDevice;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        // 标题栏背景(颜色或图片资源)
        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        // 设置后显示钥匙名称输入框
        public Builder setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        /**
         * Before create, or when no key name was set, this returns the value given to setKeyName,
         * which may be null. Once the field exists it returns the typed text, trimmed.
         */
        public String getKeyName() {
            if (editkeyname != null) {
                return editkeyname.getText().toString().trim();
            }
            return keyName;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        // 设置后对话框显示时扫描蓝牙设备, 选中的设备由getSelectDevice取得
        public Builder setBlescan(boolean blescan) {
            this.blescan = blescan;
            return this;
        }

        /**
         * null until the user taps a row in the scan list.
         */
        public BleDeviceItem getSelectDevice() {
            return selectDevice;
        }

        /**
         * Does nothing unless create started a scan; the dismiss listener calls it too.
         */
        public void stopScan() {
            if (bleDeviceScan != null) {
                bleDeviceScan.stopScan();
            }
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, since window features cannot be requested after
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflated without a parent, so the window size is set separately by setLayout below.
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

            //标题栏
            View titlebar = layout.findViewById(R.id.layout_dialog_title);
            if (titleColor != 0) {
                titlebar.setBackgroundResource(titleColor);
            }
            ImageView imgicon = (ImageView) layout.findViewById(R.id.img_dialog_icon);
            if (icon != 0) {
                imgicon.setImageResource(icon);
            } else {
                imgicon.setVisibility(View.GONE);
            }
            ((TextView) layout.findViewById(R.id.txt_dialog_title)).setText(title);

            TextView txtmessage = (TextView) layout.findViewById(R.id.txt_dialog_message);
            if (message != null) {
                txtmessage.setText(message);
            } else {
                txtmessage.setVisibility(View.GONE);
            }

            editkeyname = (EditText) layout.findViewById(R.id.edit_dialog_keyname);
            // An empty string still shows the field; only null hides it.
            if (keyName != null) {
                editkeyname.setText(keyName);
            } else {
                layout.findViewById(R.id.layout_dialog_keyname).setVisibility(View.GONE);
                // Setting the field to null is how getKeyName and the positive button tell that
                // there is no name input.
                editkeyname = null;
            }

            // A View that already has a parent cannot be added again, so each create needs its own
            // content view.
            if (contentView != null) {
                ((FrameLayout) layout.findViewById(R.id.layout_dialog_content)).addView(contentView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            txtscanstate = (TextView) layout.findViewById(R.id.txt_dialog_scanstate);
            ListView listdevice = (ListView) layout.findViewById(R.id.list_dialog_device);
            // Without blescan, the list and status line are hidden and mAdapter stays null. The
            // receiver is then never registered, so it never reaches the null adapter.
            if (blescan) {
                mAdapter = new DeviceListAdapter(context);
                listdevice.setAdapter(mAdapter);
                listdevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only records the choice; the dialog stays open until a button is
                        // pressed.
                        selectDevice = (BleDeviceItem) mAdapter.getItem(position);
                        // A device with a null name shows an empty name followed by its address.
                        txtscanstate.setText(String.format("已选设备:%s %s",
                                selectDevice.getDeviceName() == null ? "" : selectDevice.getDeviceName(),
                                selectDevice.getDeviceAddr()));
                    }
                });
            } else {
                txtscanstate.setVisibility(View.GONE);
                listdevice.setVisibility(View.GONE);
            }

            Button btnpositive = (Button) layout.findViewById(R.id.btn_dialog_positive);
            if (positiveButtonText != null) {
                btnpositive.setText(positiveButtonText);
                btnpositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A device must be chosen before the key name is checked. Either failure
                        // leaves the dialog open, with a hint shown.
                        if (blescan && selectDevice == null) {
                            txtscanstate.setText("请先在列表中选择蓝牙设备");
                            return;
                        }
                        // getKeyName trims, so a name of only spaces counts as empty.
                        if (editkeyname != null && getKeyName().length() == 0) {
                            editkeyname.setError("请输入钥匙名称");
                            return;
                        }
                        // With a listener, closing the dialog is left to that listener; without
                        // one, the button just dismisses.
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                btnpositive.setVisibility(View.GONE);
            }
            Button btnnegative = (Button) layout.findViewById(R.id.btn_dialog_negative);
            if (negativeButtonText != null) {
                btnnegative.setText(negativeButtonText);
                btnnegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                btnnegative.setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            // Runs after setContentView so the window spans the full width and wraps its height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The receiver is registered before the scan starts, so list broadcasts from the start
            // of the scan are received.
            if (blescan) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED");
                filter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH");
                LocalBroadcastManager.getInstance(context).registerReceiver(scanReceiver, filter);
                // Dialog.cancel also dismisses, so this covers both buttons, the back key and
                // outside touches. It is the only place the receiver is unregistered.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        stopScan();
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(scanReceiver);
                    }
                });
                txtscanstate.setText("正在扫描蓝牙设备...");
                // The scan begins inside create, before the caller shows the dialog.
                bleDeviceScan = new BleDeviceScan(context);
                bleDeviceScan.startScan(SCAN_DURATION);
            }
            return dialog;
        }

        // 扫描结果广播: 附带当前扫描到的全部设备
        private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<BleDeviceItem> list = (ArrayList<BleDeviceItem>) intent.getSerializableExtra("com.lannomex.EXTRA_DATA");
                // Each broadcast carries the whole current list; addOrUpdateDevice merges it into
                // the adapter.
                if (list != null) {
                    for (BleDeviceItem item : list) {
                        mAdapter.addOrUpdateDevice(item);
                    }
                }
                // The end-of-scan hint is skipped once a device is chosen, so the selection text
                // stays.
                if (intent.getAction().equals("com.lannomex.ACTION_SCAN_LISTFINISH") && selectDevice == null) {
                    txtscanstate.setText("扫描结束,请选择设备");
                }
            }
        };
    }
}

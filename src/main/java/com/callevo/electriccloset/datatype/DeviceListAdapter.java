/*
 * Feeds a ListView of scanned Bluetooth LE devices, with a fixed title row at position 0. It is
 * followed by one row per device, or by a single placeholder row when none have been found. Scan
 * results enter through addOrUpdateDevice, which appends new devices and only refreshes the signal
 * of known ones; clearDevices empties the list. getItemViewType decides which of three layouts
 * each position uses, and getView inflates or recycles that layout and binds name, address and a
 * signal-strength icon.
 */
package com.callevo.electriccloset.datatype;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevo.electriccloset.R;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;

import java.util.ArrayList;
import java.util.Comparator;

public class DeviceListAdapter extends BaseAdapter {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 2;
    /**
     * Signal value that hides the strength icon in a device row.
     */
    static final int NO_RSSI = -115;

    private final ArrayList<BleDeviceItem> mListValues;
    private final Context mContext;

    public DeviceListAdapter(Context context) {
        mListValues = new ArrayList<>();
        mContext = context;
    }

    @Override
    public int getCount() {
        // One extra slot holds the title, followed by either the devices or one empty placeholder:
        // 3 devices give 4 rows, and none gives 2.
        return mListValues.isEmpty() ? 2 : mListValues.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        if (i == 0) {
            // Returns a string resource id, which getView casts back to Integer for the title.
            // Device positions are shifted by one, so position 2 is list index 1.
            return R.string.scanner_subtitle__not_bonded;
        } else {
            return mListValues.get(i - 1);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE constants so ListView recycles views only within the same
        // type, which lets getView reuse a convertView without checking its layout.
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the title. The last position is the placeholder only when the list
        // is empty; otherwise every other position is a device.
        return position == 0 ? TYPE_TITLE : position == getCount() - 1 && mListValues.isEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        int type = getItemViewType(i);
        switch (type) {
            case TYPE_TITLE:
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_title, viewGroup, false);
                }
                TextView title = (TextView) view;
                title.setText((Integer) getItem(i));
                break;

            case TYPE_EMPTY:
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_empty, viewGroup, false);
                }
                // The placeholder needs no binding and never calls getItem, which would fail on an
                // empty list.
                break;

            default:
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_row, viewGroup, false);
                    ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) view.findViewById(R.id.name);
                    holder.address = (TextView) view.findViewById(R.id.address);
                    holder.rssi = (ImageView) view.findViewById(R.id.rssi);
                    view.setTag(holder);
                }

                BleDeviceItem device = (BleDeviceItem) getItem(i);

                ViewHolder holder = (ViewHolder) view.getTag();
                String name = device.getDeviceName();
                holder.name.setText(name != null ? name : mContext.getString(R.string.not_available));
                holder.address.setText(device.getDeviceAddr() + "  (" + String.valueOf(device.getDeivceRssi()) + "db)");
                if (device.getDeivceRssi() != NO_RSSI) {
                    // 信号强度换算为百分比等级
                    int lv = (int) (100.0f * (127.0f + device.getDeivceRssi()) / 147.0f);
                    holder.rssi.setImageLevel(lv);
                    holder.rssi.setVisibility(View.VISIBLE);
                } else {
                    holder.rssi.setVisibility(View.GONE);
                }

                holder.name.setTextColor(Color.BLACK);
                holder.address.setTextColor(Color.BLACK);
                break;
        }
        return view;
    }

    public void clearDevices() {
        mListValues.clear();
        notifyDataSetChanged();
    }

    public void addOrUpdateDevice(BleDeviceItem device) {
        // Matching relies on BleDeviceItem.equals. An existing entry keeps its own name and
        // address and only takes the new RSSI.
        int index = mListValues.indexOf(device);

        if (index >= 0) {
            BleDeviceItem deviceOld = mListValues.get(index);
            deviceOld.setDeivceRssi(device.getDeivceRssi());
            notifyDataSetChanged();
        } else {
            mListValues.add(device);
            notifyDataSetChanged();
        }
    }


    private class ViewHolder {
        private TextView name;
        private TextView address;
        private ImageView rssi;
    }

    /**
     * Orders devices by descending RSSI so the strongest signal comes first; equal values compare
     * as 0.
     */
    class SortByRssi implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            BleDeviceItem d1= (BleDeviceItem) o1;
            BleDeviceItem d2=(BleDeviceItem) o2;
            return d1.getDeivceRssi() > d2.getDeivceRssi() ? -1 : (d1.getDeivceRssi() == d2.getDeivceRssi() ? 0 : 1);
        }


    }
}

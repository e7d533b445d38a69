/*
 * Feeds a single-entry feature menu to a list or grid. The constructor builds mData as a list of
 * maps, each holding a title under "menutitle" and a drawable id under "menuimage". getView
 * inflates feature_icon views and caches their icon and label in a ViewHolder kept as the view's
 * tag. Tapping the entry at position 0 asks the hosting MainActivity to open its device scanning
 * dialog with "InitLock". The context passed in must be that MainActivity, since the constructor
 * casts it.
 */
package com.callevo.electriccloset.datatype;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevo.electriccloset.MainActivity;
import com.callevo.electriccloset.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppAdapter extends BaseAdapter {
    private MainActivity mActivity;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    private FragmentManager fragmentManager;

    public AppAdapter(Context context,FragmentManager fm) {
        this.mContext = context;
        // Throws ClassCastException unless the context is a MainActivity; the click handler needs
        // this reference to call showDeviceScanningDialog.
        this.mActivity=(MainActivity)mContext;
        this.mInflater = LayoutInflater.from(context);
        fragmentManager=fm;
        InitMainMenu();
    }

    private void InitMainMenu() {
        // menuName and menuImage are parallel arrays, and entry i of each forms one map. They must
        // stay the same length, because the loop is bounded by menuName and indexes menuImage with
        // the same i.
        String[] menuName = { "初始化锁"};
        int[] menuImage = { R.drawable.menu1};

        mData = new ArrayList<Map<String, Object>>();
        for (int i=0;i<menuName.length;i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("menutitle", menuName[i]);
            map.put("menuimage", menuImage[i]);
            mData.add(map);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;
        // Only a freshly inflated view gets a new ViewHolder; a recycled convertView already
        // carries one in its tag, which is read back below in both cases.
        if (convertView == null) {
            view =mInflater.inflate(R.layout.feature_icon, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.view = view;
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.label = (TextView) view.findViewById(R.id.label);
            view.setTag(holder);
        } else {
            view = convertView;
        }


        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.icon.setBackgroundResource((int) mData.get(position).get("menuimage"));
        holder.label.setText(mData.get(position).get("menutitle").toString());
        // The listener is replaced on every bind so the captured position matches the row now
        // shown; only position 0 has an action, and other positions do nothing.
        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentManager.beginTransaction();

                switch (position){
                    case 0:  //初始化锁
                        mActivity.showDeviceScanningDialog("InitLock");
                        break;

                }
            }
        });
        return view;
    }



    private class ViewHolder {
        private ImageView icon;
        private TextView  label;
        private View view;
    }

}

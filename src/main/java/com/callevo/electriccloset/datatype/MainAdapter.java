/*
 * Backs a grid of main-menu icons built from two parallel arrays of titles and image resources,
 * and turns a tap on an icon into a fragment switch. The constructor copies the arrays into a list
 * of maps that getView reads for each icon. The click handler instead reads menuName at click time
 * and picks the fragment by its title text. Each matched title replaces the contents of
 * fragment_container through the supplied FragmentManager and pushes the change onto the back
 * stack, so Back returns to the previous screen.
 */
package com.callevo.electriccloset.datatype;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevo.electriccloset.DeviceFragment;
import com.callevo.electriccloset.GlobalData;
import com.callevo.electriccloset.InstallToolNewFragment;
import com.callevo.electriccloset.R;
import com.callevo.electriccloset.SettingFragment;
import com.callevo.electriccloset.TabAuthFragment;
import com.callevo.electriccloset.TabLockkeyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private FragmentManager fragmentManager;
    /**
     * Public and mutable. Labels come from mData built at construction while clicks read this
     * array, so changing it later makes a tap open a fragment unrelated to the shown label.
     */
    public String[] menuName;
    public int[] menuImage;

    private List<Map<String,Object>> mData;

    public MainAdapter(Context context, FragmentManager fm,String[] menuname,int[] menuimage)
    {
        mContext=context;
        mInflater=LayoutInflater.from(context);
        fragmentManager=fm;
        menuName=menuname;
        menuImage=menuimage;
        InitMainMenu();
    }

    /**
     * Pairs titles and images by index, so menuImage must be at least as long as menuName; entries
     * in menuImage beyond that length are ignored.
     */
    private void InitMainMenu(){
        mData=new ArrayList<>();
        for(int i=0;i<menuName.length;i++){
            Map<String,Object> mapitem=new HashMap<>();
            mapitem.put("menutitle",menuName[i]);
            mapitem.put("menuimage",menuImage[i]);
            mData.add(mapitem);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.feature_icon, parent, false);
            final ViewHolder vh = new ViewHolder();

            vh.view = view;
            vh.icon = (ImageView) view.findViewById(R.id.icon);
            vh.label = (TextView) view.findViewById(R.id.label);

            view.setTag(vh);
        }

        final ViewHolder vh = (ViewHolder)view.getTag();

        // The stored Integer is unboxed as a drawable resource id and set as the background, not
        // the image source.
        vh.icon.setBackgroundResource((int) mData.get(position).get("menuimage"));
        vh.label.setText(mData.get(position).get("menutitle").toString());

        // A new listener is set on every bind, so a recycled view always opens the entry for its
        // current position.
        vh.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                TabLockkeyFragment tabLockkeyFragment;
                DeviceFragment deviceFragment;
                InstallToolNewFragment installToolNewFragment;
                TabAuthFragment tabAuthFragment;
                SettingFragment settingFragment;
                // With no logged-in user a tap does nothing, and the transaction begun above is
                // dropped uncommitted.
                if(GlobalData.loginuser==null)
                    return;
                // Titles are matched as literal Chinese strings, so menuName must hold exactly
                // these texts; 帮助 and any other title do nothing.
                switch (menuName[position]){
                    case "电子钥匙":
                        tabLockkeyFragment =new TabLockkeyFragment();
                        tabLockkeyFragment= TabLockkeyFragment.newInstance();
                        fragmentTransaction.replace(R.id.fragment_container, tabLockkeyFragment);
                        // Only this entry sets an open transition; the others set none.
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // A null back-stack name means the entry is popped by Back rather than
                        // looked up by name.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;
                    case "蓝牙设备":
                        deviceFragment=new DeviceFragment();
                        deviceFragment= DeviceFragment.newInstance();
                        fragmentTransaction.replace(R.id.fragment_container, deviceFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;
                    case "申请审核":
                        tabAuthFragment=new TabAuthFragment();
                        tabAuthFragment=TabAuthFragment.newInstance();
                        fragmentTransaction.replace(R.id.fragment_container, tabAuthFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;
                    case "电房管理":
                        installToolNewFragment=new InstallToolNewFragment();
                        installToolNewFragment= InstallToolNewFragment.newInstance();
                        fragmentTransaction.replace(R.id.fragment_container, installToolNewFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;
                    case "设置":
                        settingFragment=new SettingFragment();
                        settingFragment=SettingFragment.newInstance();
                        fragmentTransaction.replace(R.id.fragment_container, settingFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;
                    case "帮助":
                        break;
                }
            }
        });

        return view;
    }

    private class ViewHolder {
        private View view;
        private ImageView icon;
        private TextView label;
    }
}

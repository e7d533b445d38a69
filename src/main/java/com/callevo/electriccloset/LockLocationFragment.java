/*
 * Shows the lock's coordinates from the gpscode argument, split at the comma into latitude and
 * longitude lines. Any other shape shows a no-location message and hides the longitude line. Back
 * pops this fragment once.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 锁位置: 显示电房锁的GPS坐标(参数gpscode, 格式"纬度,经度").
 */
public class LockLocationFragment extends BackHandledFragment {
    private MainActivity mActivity;
    private boolean hadIntercept;

    public static LockLocationFragment newInstance() {
        LockLocationFragment fragment = new LockLocationFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        mActivity.setTitle("锁位置");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_location, container, false);
        TextView txtlat = (TextView) view.findViewById(R.id.txt_location_lat);
        TextView txtlng = (TextView) view.findViewById(R.id.txt_location_lng);

        String gpscode = "";
        if (getArguments() != null && getArguments().getString("gpscode") != null) {
            gpscode = getArguments().getString("gpscode").trim();
        }
        // split drops trailing empty parts, so "22.5," gives one element and takes the no-location
        // branch, as do an empty code and three parts.
        String[] latlng = gpscode.split(",");
        if (latlng.length == 2) {
            txtlat.setText(String.format("纬度:%s", latlng[0].trim()));
            txtlng.setText(String.format("经度:%s", latlng[1].trim()));
        } else {
            txtlat.setText("该锁还没有位置信息");
            txtlng.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    protected boolean onBackPressed() {
        // hadIntercept stays true after the first press, so any later call returns false and
        // leaves the key to the activity.
        if (hadIntercept) {
            return false;
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }
}

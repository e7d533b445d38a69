/*
 * Shows the logged-in user's username, real name, group path and role from GlobalData.loginuser.
 * It also shows the pending-upload count when the activity's send service exists. Back pops this
 * fragment once and leaves later presses to the activity.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 设置: 显示当前登录用户的信息和待上传云端的记录数.
 */
public class SettingFragment extends BackHandledFragment {
    private MainActivity mActivity;
    private boolean hadIntercept;

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        mActivity.setTitle("设置");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        InitView(view);
        return view;
    }

    private void InitView(View v) {
        TextView txtusername = (TextView) v.findViewById(R.id.txt_setting_username);
        TextView txtrealname = (TextView) v.findViewById(R.id.txt_setting_realname);
        TextView txtgroup = (TextView) v.findViewById(R.id.txt_setting_group);
        TextView txtrole = (TextView) v.findViewById(R.id.txt_setting_role);
        TextView txtsendcount = (TextView) v.findViewById(R.id.txt_setting_sendcount);

        // loginuser and its username, real name and role are used without null checks, so the page
        // needs a completed login. The group path is shown untrimmed.
        txtusername.setText(String.format("用户名:%s", GlobalData.loginuser.getUsername().trim()));
        txtrealname.setText(String.format("用户姓名:%s", GlobalData.loginuser.getRealname().trim()));
        txtgroup.setText(String.format("班组:%s", GlobalData.loginuser.getPathstring()));
        txtrole.setText(String.format("角色:%s", GlobalData.loginuser.getRole().trim()));
        //云端发送服务中待上传的记录数
        if (mActivity.sendSerivce != null) {
            // The count is read once, when the view is built, and is not refreshed while the page
            // stays open.
            txtsendcount.setText(String.format("待上传记录:%d条", mActivity.sendSerivce.getSendCount()));
        } else {
            txtsendcount.setText("待上传记录:上传服务未启动");
        }
    }

    @Override
    protected boolean onBackPressed() {
        // The first press pops and reports the key handled; because hadIntercept is not reset,
        // later presses return false.
        if (hadIntercept) {
            return false;
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }
}

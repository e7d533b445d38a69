/*
 * Builds the main menu as a grid: six names and six icons, paired by index, are passed to
 * MainAdapter together with the activity's fragment manager. The back key never reaches the
 * activity. The first press shows a hint and the second finishes the activity.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.callevo.electriccloset.datatype.MainAdapter;

/**
 * 主菜单: 功能图标网格, 点击由MainAdapter切换到对应页面.
 */
public class MainFragment extends BackHandledFragment {
    private MainActivity mActivity;
    private boolean hadIntercept;

    /**
     * The order must match menuimage in onCreateView, because the adapter pairs the two arrays by
     * position.
     */
    private final String[] menuname = {"电子钥匙", "蓝牙设备", "申请审核", "电房管理", "设置", "帮助"};

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        mActivity.setTitle("主菜单");
        // Reset on every start, so after returning from a sub-page, exiting again needs two fresh
        // presses.
        hadIntercept = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        int[] menuimage = {R.drawable.menu_lockkey, R.drawable.menu_device, R.drawable.menu_auth,
                R.drawable.menu_install, R.drawable.menu_setting, R.drawable.menu_help};
        GridView gridView = (GridView) view.findViewById(R.id.gridmainmenu);
        gridView.setAdapter(new MainAdapter(mActivity, mActivity.getSupportFragmentManager(), menuname, menuimage));
        return view;
    }

    @Override
    protected boolean onBackPressed() {
        // 主菜单按两次返回键退出程序
        if (hadIntercept) {
            mActivity.finish();
        } else {
            mActivity.showMessage("再按一次返回键退出", 0);
            hadIntercept = true;
        }
        // Always true, so the activity's own back handling never runs while this fragment is
        // registered.
        return true;
    }
}

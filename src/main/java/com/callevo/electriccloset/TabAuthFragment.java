/*
 * Shows two tabbed pages, one for requesting a key and one for the request log, in a ViewPager
 * linked to a TabLayout. The page fragments go into the activity's fragment manager, not a child
 * manager. For that reason onDestroy removes them, so none are left behind when the screen is
 * built again. The first back press pops the back stack; later ones are passed on.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callevo.electriccloset.tabs.ViewPagerAdapter;

/**
 * Use the {@link TabAuthFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TabAuthFragment extends BackHandledFragment {

    private MainActivity mActivity;
    private ViewPager vViewPager;
    private TabLayout vTabLayout;
    private ViewPagerAdapter mViewPagerAdapter;

    public TabAuthFragment() {
        // Required empty public constructor
    }


    public static TabAuthFragment newInstance() {
        TabAuthFragment fragment = new TabAuthFragment();
        return fragment;
    }

    private boolean hadIntercept;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity title is set on attach, before the view exists.
        mActivity = (MainActivity) context;

        //设置标题
        mActivity.setTitle("电子钥匙");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_auth, container, false);
        InitView(view);
        return view;
    }

    private void InitView(View v) {
        vViewPager = (ViewPager)v.findViewById(R.id.view_pager_auth);
        vTabLayout = (TabLayout)v.findViewById(R.id.tab_layout_auth);

        KeyAuthFragment keyAuthFragment = KeyAuthFragment.newInstance();
        KeyAuthLogFragment keyAuthLogFragment = KeyAuthLogFragment.newInstance();

        mViewPagerAdapter = new ViewPagerAdapter(mActivity.getSupportFragmentManager());
        mViewPagerAdapter.addFragment("申请钥匙",keyAuthFragment);
        mViewPagerAdapter.addFragment("申请记录",keyAuthLogFragment);

        vViewPager.setAdapter(mViewPagerAdapter);
        // The limit equals the page count, 2 here, so both pages stay alive while the user
        // switches tabs.
        vViewPager.setOffscreenPageLimit(vViewPager.getAdapter().getCount());
        vViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        vTabLayout.setupWithViewPager(vViewPager);
        vTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        vTabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //  子Fragment添加在Activity的FragmentManager中,销毁时移除,避免重新初始化时残留
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // Removes each page fragment the adapter holds from the activity's manager in one
        // transaction.
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            fragmentTransaction.remove(mViewPagerAdapter.getItem(i));
        }
        // commitAllowingStateLoss is used because onDestroy can run after the activity has saved
        // its state, when commit would throw an IllegalStateException.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected boolean onBackPressed() {
        // After the first pop, hadIntercept stays true, so later back presses return false and the
        // caller handles them.
        if (hadIntercept) {
            return false;
        } else {
            FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
            hadIntercept = true;
            return true;
        }
    }

}

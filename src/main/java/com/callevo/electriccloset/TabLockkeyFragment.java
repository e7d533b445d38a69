/*
 * Shows two tab pages inside MainActivity: a key list page and a key application page, each a
 * child fragment held by a pager adapter. Whichever page is selected has its Handler installed on
 * the activity through setHandler. That page is then asked to reload its list for the logged-in
 * user's id. The adapter is built on the activity's fragment manager, so onDestroy removes the
 * page fragments from that manager itself. The first back press pops the activity's back stack,
 * and every later press is passed on.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callevo.electriccloset.tabs.ViewPagerAdapter;

public class TabLockkeyFragment extends BackHandledFragment {

    /**
     * Set in onAttach by casting the context. onCreateView and onDestroy both use it, so the
     * fragment must be attached to a MainActivity, or the cast throws ClassCastException.
     */
    private MainActivity mActivity;
    private ViewPager vViewPager;
    private TabLayout vTabLayout;
    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Becomes true after the first back press is handled, and the shown code never resets it.
     */
    private boolean hadIntercept;

    public static TabLockkeyFragment newInstance()
    {
        TabLockkeyFragment fragment=new TabLockkeyFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity=(MainActivity)context;
        mActivity.setTitle("电子钥匙");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the two tabs (granted keys and key applications). Switching tabs
     * hands the selected page's handler to the activity and reloads its list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View view= inflater.inflate(R.layout.fragment_tab_lockkey, container, false);
        vViewPager=(ViewPager)view.findViewById(R.id.view_pager);
        vTabLayout=(TabLayout)view.findViewById(R.id.tab_layout);
        // Both page fragments are created fresh each time the view is built, and the listener
        // below captures them.
        final LockkeyFragment lockkeyfragment = LockkeyFragment.newInstance();
        final ApplyFragment applyfragment = ApplyFragment.newInstance();

        mViewPagerAdapter=new ViewPagerAdapter(mActivity.getSupportFragmentManager());
        mViewPagerAdapter.addFragment("授权钥匙",lockkeyfragment);
        mViewPagerAdapter.addFragment("申请钥匙",applyfragment);
        // Page 0 is the page shown first, so its handler is installed here up front, before any
        // page change.
        mActivity.setHandler(lockkeyfragment.handlerlockkey);
        vViewPager.setAdapter(mViewPagerAdapter);
        // The offscreen limit equals the page count (2), so the page that is not shown keeps its
        // view while the other is displayed.
        vViewPager.setOffscreenPageLimit(vViewPager.getAdapter().getCount());
        vViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the addFragment order: 0 is the key list and 1 is the
                // applications. Each switch first points the activity's handler at the visible
                // page, then requests that page's list for the current user.
                if(position==0)
                {
                    mActivity.setHandler(lockkeyfragment.handlerlockkey);
                    lockkeyfragment.ResponseGetLockkeyList(GlobalData.loginuser.getUserid());
                }
                if(position==1)
                {
                    mActivity.setHandler(applyfragment.handlergz);
                    applyfragment.ResponseGetApply(GlobalData.loginuser.getUserid());
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Builds one tab per adapter page. Scrollable mode and centre gravity only affect how the
        // tabs are laid out.
        vTabLayout.setupWithViewPager(vViewPager);
        vTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        vTabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The pages were added through the activity's fragment manager, not this fragment's child
        // manager, so they are removed here. commitAllowingStateLoss lets the commit go through
        // even after the activity state is saved.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        for(int i=0;i<mViewPagerAdapter.getCount();i++)
        {
            transaction.remove(mViewPagerAdapter.getItem(i));

        }
        transaction.commitAllowingStateLoss();
    }
    @Override
    protected boolean onBackPressed() {
        // The first press pops the back stack and returns true to consume the event. After that
        // the method returns false, which leaves the press to the caller.
        if (hadIntercept) {
            return false;
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }

}

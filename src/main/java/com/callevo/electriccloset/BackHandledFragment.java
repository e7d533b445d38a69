/*
 * Base for fragments that see the back key before the hosting activity does. Each onStart
 * registers the fragment with that activity, which must implement BackHandledInterface or the cast
 * throws.
 */
package com.callevo.electriccloset;

import android.support.v4.app.Fragment;

/**
 * 可处理返回键的Fragment: 显示时通过BackHandledInterface登记到所在Activity,
 * Activity的返回键先交给onBackPressed处理, 返回true表示已拦截.
 */
public abstract class BackHandledFragment extends Fragment {

    protected abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        //告诉Activity当前Fragment在栈顶
        ((BackHandledInterface) getActivity()).setSelectedFragment(this);
    }
}

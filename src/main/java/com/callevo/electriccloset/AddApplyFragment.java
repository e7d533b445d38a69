/*
 * Fragment that shows the add-apply layout and takes over the first back press. That press pops
 * the activity's fragment back stack and reports it handled. Every later back press returns false
 * and is left to the host.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AddApplyFragment extends BackHandledFragment {

    /**
     * Set after the first back press and never reset here, so only one press is intercepted per
     * fragment instance.
     */
    private boolean hadIntercept;

    private MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException when the fragment attaches.
        mActivity=(MainActivity)context;

    }

    public static AddApplyFragment newInstance() {
        AddApplyFragment fragment = new AddApplyFragment();

        return fragment;
    }


    @Override
    protected boolean onBackPressed() {
        if (!hadIntercept) {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept=true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_addapply, null);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_addapply, container, false);
    }


}

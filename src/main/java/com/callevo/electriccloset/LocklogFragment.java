/*
 * Turns a saved log string into lock-log entries and shows them in a ListView. The caller sets
 * strlog before onCreate, or it is restored from the saved state. Records are separated by "|",
 * and each holds four comma-separated fields: log id, a time in yyyy-MM-dd HH:mm:ss form, user id
 * and lock id. The first back press is consumed with a hint toast.
 */
package com.callevo.electriccloset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.callevo.electriccloset.datatype.LocklogAdapter;
import com.lannomex.bluetooth.blehomelibrary.DataEleLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LocklogFragment extends BackHandledFragment {
    private boolean hadIntercept;

    private MainActivity mActivity;

    LocklogAdapter locklogAdapter = null;
    ArrayList<DataEleLog> loglist = new ArrayList<DataEleLog>();

    private ListView listView;
    public String strlog;

    public static LocklogFragment newInstance() {
        LocklogFragment fragment = new LocklogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //重建时日志文本从保存的状态取回
        if (savedInstanceState != null)
            strlog = savedInstanceState.getString("strlog");

        // Any failure ends parsing silently, for example a null strlog, a record with fewer than
        // four fields, or a bad number or time. Records parsed before the failure stay in loglist.
        try {
            // The pipe is escaped because split takes a regular expression, where a bare "|"
            // matches the empty string and would split between every character.
            String[] strlogarray = strlog.split("\\|");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (String item : strlogarray) {
                String[] logitem = item.split(",");
                DataEleLog logobj = new DataEleLog();
                logobj.setLogid(Integer.parseInt(logitem[0]));
                logobj.setLogtime(sdf.parse(logitem[1]));
                logobj.setUserid(Integer.parseInt(logitem[2]));
                logobj.setLockid(Integer.parseInt(logitem[3]));
                loglist.add(logobj);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("strlog", strlog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locklog, container, false);

        InitView(view);

        locklogAdapter = new LocklogAdapter(getContext(), loglist);
        listView.setAdapter(locklogAdapter);

        return view;
    }

    private void InitView(View v) {
        listView = (ListView) v.findViewById(R.id.listlocklog);
    }

    @Override
    protected boolean onBackPressed() {
        // hadIntercept is never reset here, so once the hint has been shown, every later back
        // press returns false.
        if (hadIntercept) {
            return false;
        } else {
            Toast.makeText(getActivity(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            hadIntercept = true;
            return true;
        }
    }
}

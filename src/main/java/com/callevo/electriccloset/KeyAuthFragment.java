/*
 * Lists the pending key applications for the logged-in user's department, with pull-to-refresh.
 * InitView wires the list, an empty-state label and the refresh frame, then schedules an automatic
 * refresh. Each refresh starts an HttpThread that calls the service off the calling thread. The
 * thread posts either the parsed list (what=1) or a failure (what=9) to handlergz, which ends the
 * refresh animation and replaces the list contents.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.callevo.electriccloset.datatype.ApplyAdapter;
import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.netaccess.CallWebService;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class KeyAuthFragment extends BackHandledFragment {
    private MainActivity mActivity;
    /**
     * False until the first back press pops this fragment; from then on, back presses are not
     * consumed.
     */
    private boolean hadIntercept;
    private  ListView listView=null;
    private ApplyAdapter applyAdapter=null;
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Owned by the fragment and refilled in place on each successful reply.
     */
    private ArrayList<DataApply> applylist =new ArrayList<DataApply>();

    public static KeyAuthFragment newInstance() {
        KeyAuthFragment fragment = new KeyAuthFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_auth, container, false);
        InitView(view);
        return view;
    }
    private void InitView(View v) {
        this.listView=(ListView)v.findViewById(R.id.listviewapply);
        // The label is added to the list's parent and registered as the empty view, so the
        // ListView shows it whenever the adapter has no rows.
        TextView emptyView = new TextView(mActivity);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(getResources().getColor(R.color.text_lgray));
        emptyView.setText("没有申请中的钥匙,下拉刷新数据!");
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
        mPtrFrame =(PtrClassicFrameLayout) v.findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The department id is read again on every refresh, so it always follows the
                // current login user.
                ResponseGetAllApply(GlobalData.loginuser.getDepartid().trim());
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Uses the library's default test of whether the content can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // About 100 ms later, autoRefresh triggers onRefreshBegin, so the list loads on entry
        // without a manual pull.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }
    @Override
    protected boolean onBackPressed() {
        // Same one-time back handling as the install tool screen: the first press pops and returns
        // true, later presses return false.
        if(hadIntercept){
            return false;
        }else{
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept=true;
            return true;
        }
    }
    Handler handlergz =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Called first, so the refresh header closes for success, failure and unknown codes
            // alike.
            mPtrFrame.refreshComplete();
            switch (msg.what) {
                case 1://成功调用
                    applylist.clear();
                    applylist.addAll((ArrayList<DataApply>) msg.obj);
                    // A new adapter is built on each reply; an empty list leaves the empty-state
                    // label visible.
                    applyAdapter=new ApplyAdapter(getContext(),applylist);
                    listView.setAdapter(applyAdapter);
                    break;
                case 9:
                    mActivity.showMessage("网络获取数据失败,请重新刷新列表",1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Runs on the thread that called it, and the reply comes back only through handlergz.
     */
    public void ResponseGetAllApply(String departid) {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("departid",departid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url="http://service.example:8888/MainService.asmx";
        String nameSpace="http://tempuri.org/";
        String methodName="GetApplyListWaitForDepart";
        thread.doStart(url,nameSpace,methodName,params);
    }
    /**
     * A one-shot worker; doStart stores the request and starts the thread, so each refresh needs a
     * new instance.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url=null;
        String nameSpace=null;
        String methodName=null;
        HashMap<String, Object> params=null;
        public HttpThread(Handler hander) {
            this.handle = hander;
        }
        public void doStart(String urlcode, String nameSpacecode, String methodNamecode,
                            HashMap<String, Object> paramscode)
        {
            url=urlcode;
            nameSpace=nameSpacecode;
            methodName=methodNamecode;
            params=paramscode;
            start();
        }
        @Override
        public void run() {
            super.run();
            try {
                // No message is sent for any other method name, so handlergz never runs and the
                // refresh header is not closed.
                if(methodName=="GetApplyListWaitForDepart")
                {
                    SoapObject  result = CallWebService.CallWebService(url, nameSpace , methodName , params);
                    ArrayList<DataApply> templist=new ArrayList<DataApply>();
                    // A null or empty reply still sends what=1 with an empty list, which clears
                    // the rows.
                    if(null != result){
                        if(result.getPropertyCount()>0) {
                            for (int i = 0; i < result.getPropertyCount(); i++) {
                                SoapObject item = (SoapObject) result.getProperty(i);
                                DataApply tempapply = new DataApply(item);
                                templist.add(tempapply);
                            }
                        }
                    }
                    Message message = this.handle
                            .obtainMessage();
                    message.what = 1;
                    message.obj = templist;
                    this.handle.sendMessage(message);
                }
            }catch(Exception e){
                Message message = this.handle
                        .obtainMessage();
                message.what = 9;
                this.handle.sendMessage(message);
            }finally {

            }
        }
    }
}

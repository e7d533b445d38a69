/*
 * Shows a department's application records between two dates in a list. Two read-only date fields
 * open a date picker when touched and start out filled with three days ago and today. The search
 * button passes both dates and the logged-in user's department id to ResponseGetAllApplyDate. That
 * method starts an HttpThread, which calls the SOAP web service off the main thread and posts
 * either the parsed DataApply list (what 1) or an error (what 9) back through handlergz. handlergz
 * updates the list on the thread that created the fragment. The shared flag GlobalData.isshow
 * stops a second picker from opening while one is already showing.
 */
package com.callevo.electriccloset;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callevo.electriccloset.datatype.ApplyAdapter;
import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.callevo.electriccloset.utility.MyDatePickerDialog;
import com.beardedhen.androidbootstrap.BootstrapButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link KeyAuthLogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class KeyAuthLogFragment extends Fragment {
    private boolean hadIntercept;
    /**
     * Set in onAttach and used as the Context for views, dialogs, system services and user
     * messages. The cast requires the host activity to be a MainActivity.
     */
    private MainActivity mActivity;


    private ListView listView=null;
    private ApplyAdapter applyAdapter=null;
    /**
     * Backing list for the adapter, cleared and refilled in handlergz each time a result arrives.
     */
    private ArrayList<DataApply> applylist=new ArrayList<DataApply>();
    private EditText editstartdate,editenddate;
    public static KeyAuthLogFragment newInstance(){
       KeyAuthLogFragment fragment=new KeyAuthLogFragment();
        return  fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity=(MainActivity) context;
    }

    public KeyAuthLogFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.fragment_key_auth_log,container,false);
        InitView(view);
        InitDateEdit(view);
        return view;
    }
    private void InitView(View v){
        listView=(ListView) v.findViewById(R.id.listviewapplylog);
        TextView emptyView=new TextView(mActivity);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(ContextCompat.getColor(mActivity,R.color.text_lgray));
        emptyView.setText("没有申请数据");
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
        //搜索按钮
        BootstrapButton btnSearch=(BootstrapButton) v.findViewById(R.id.btnsearchapplylog);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // Exceptions here, such as an unset GlobalData.loginuser, are caught at once.
                    // Network failures happen later on the worker thread and arrive as what 9 in
                    // handlergz instead.
                    ResponseGetAllApplyDate(editstartdate.getText().toString().trim(),editenddate.getText().toString().trim(),GlobalData.loginuser.getDepartid());
                }catch (Exception e){
                    mActivity.showMessage("查询申请记录失败",1);
                }

            }
        });
    }

    private void InitDateEdit(View v){
        editstartdate=(EditText)v.findViewById(R.id.edit_applylog_startdate);
        editenddate=(EditText)v.findViewById(R.id.edit_applylog_enddate);

        editstartdate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                // One touch delivers several events (down, up), so without this flag each event
                // would open its own dialog. The flag is cleared only in onDateSet.
                if (!GlobalData.isshow) {
                    GlobalData.isshow = true;
                    Calendar cd = Calendar.getInstance();
                    // An empty field starts the picker at today. Otherwise the text is parsed, and
                    // if parsing fails cd keeps the current time set by Calendar.getInstance.
                    if ( editstartdate.getText().toString().trim().equals("")) {
                        Date date = new Date();
                        cd.setTime(date);
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = sdf.parse(editstartdate.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception e) {
                        }
                    }
                    hideIM(view);
                    MyDatePickerDialog mydialog = new MyDatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, so monthOfYear 2 becomes 3. The
                            // text is written without zero padding, for example day 5 gives
                            // "-3-5", and SimpleDateFormat still parses that back on the next
                            // touch.
                            int month = monthOfYear + 1;
                                editstartdate.setText(year + "-" + month + "-" + dayOfMonth);
                            GlobalData.isshow = false;
                        }
                    }, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                    mydialog.show();
                }
                // Returning false does not consume the touch, so the EditText still runs its own
                // touch handling.
                return false;
            }
        });
        // TYPE_NULL stops the soft keyboard from typing into the field, so the date can only come
        // from the picker.
        editstartdate.setInputType(InputType.TYPE_NULL);

        editenddate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                    // Same flow as the start-date field, applied to the end date.
                    if (!GlobalData.isshow) {
                        GlobalData.isshow = true;
                        Calendar cd = Calendar.getInstance();
                        if (editenddate.getText().toString().trim().equals("")) {
                            Date date = new Date();
                            cd.setTime(date);
                        } else {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = sdf.parse(editenddate.getText().toString().trim());
                                cd.setTime(date);
                            } catch (Exception e) {
                            }
                        }
                        hideIM(view);
                        MyDatePickerDialog mydialog = new MyDatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                int month = monthOfYear + 1;
                                editenddate.setText(year + "-" + month + "-" + dayOfMonth);
                                GlobalData.isshow = false;
                            }
                        }, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                        mydialog.show();

                    }
                return false;
            }
        });
        editenddate.setInputType(InputType.TYPE_NULL);

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Date endDate=new Date();
        Calendar date=Calendar.getInstance();
        date.setTime(endDate);
        // Calendar normalises day values that fall outside the month. If today is day 2, setting
        // DATE to -1 rolls back to the second-to-last day of the previous month.
        date.set(Calendar.DATE,date.get(Calendar.DATE)-3);
        Date beginDate=date.getTime();
        // These initial values are zero-padded by the "yyyy-MM-dd" pattern, unlike the text the
        // picker writes.
        editenddate.setText(sdf.format(endDate));
        editstartdate.setText(sdf.format(beginDate));
    }

    private void hideIM(View edt) {
        try {
            InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder windowToken = edt.getWindowToken();
            // The window token is null while the view is not attached to a window, and hiding the
            // keyboard then is skipped.
            if (windowToken != null) {
                im.hideSoftInputFromWindow(windowToken,
                        0);
            }

        } catch (Exception e) {
        }
    }

    /**
     * A Handler created with no arguments binds to the looper of the thread that creates the
     * fragment, so handleMessage runs there rather than on HttpThread.
     */
    Handler handlergz=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    //取出所有的数据
                    applylist.clear();
                    applylist.addAll((ArrayList<DataApply>) msg.obj);
                    // A new adapter is built and set for every result instead of the existing one
                    // being notified.
                    applyAdapter =new ApplyAdapter(getContext(), applylist);
                    listView.setAdapter(applyAdapter);
                    break;
                // Sent by HttpThread.run when any exception is thrown, including a failed web
                // service call or a failed cast of a result item.
                case 9:  //错误代码
                    mActivity.showMessage("网络获取数据失败,请重新刷新列表",1);
                    break;
            }
                     }
    };
    /**
     * The keys start, end and departid are the parameter names sent to the web service method
     * named below.
     */
    public void ResponseGetAllApplyDate( String start,String end,String departid) {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("start",start);
            params.put("end",end);
            params.put("departid",departid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace="http://tempuri.org/";
        String methodName="GetApplyListForDepartAndDate";
        // Returns as soon as the thread has started. The result arrives later through handlergz.
        thread.doStart(url,nameSpace,methodName, params);
    }

    /**
     * Single-use worker: a Thread can only be started once, so ResponseGetAllApplyDate creates a
     * new instance for each search.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url=null;
        String nameSpace=null;
        String methodName=null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler hander) {
            handle = hander;
        }

        public void doStart(String url,String nameSpace, String methodName, HashMap<String, Object> params) {
            this.url=url;
            this.nameSpace=nameSpace;
            this.methodName=methodName;
            this.params=params;
            // The fields are assigned before start(), so run() sees them, because start()
            // happens-before anything the new thread does.
            this.start();
        }

        public void run() {
            super.run();
            Message message;
            try {
                //根据不同的功能返回数据.
                if (methodName == "GetApplyListForDepartAndDate") {
                    SoapObject result;
                    result = CallWebService.CallWebService(url, nameSpace, methodName, params);

                    ArrayList<DataApply> templist = new ArrayList<DataApply>();
                    // A null or empty result still sends an empty list, so the list is cleared and
                    // the empty view appears.
                    if (result != null && result.getPropertyCount() > 0) {
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            // Each property is cast to SoapObject and passed to DataApply's
                            // constructor. A cast or parse failure skips to the catch below.
                            SoapObject item = (SoapObject) result.getProperty(i);
                            DataApply tempapply = new DataApply(item);
                            templist.add(tempapply);
                        }
                    }
                    message = handle.obtainMessage();
                    message.what = 1;
                    message.obj = templist;
                    handle.sendMessage(message);
                }

            } catch (Exception e) {
                // The error message carries no obj. handlergz only shows a message and leaves the
                // current list unchanged.
                message = handle.obtainMessage();
                message.what = 9;
                handle.sendMessage(message);

            }
        }
    }
}

/*
 * Screen for building a door-lock authorization request: the user collects lock cards in a grid,
 * picks a start and end date and time, and taps save to send the request to a SOAP web service.
 * Locks come in through AddCardItem, which allows at most five and skips duplicate lock codes. The
 * four date and time fields take no typing and are filled only by picker dialogs, and the static
 * GlobalData.isshow flag lets just one picker open at a time. Save checks the input, joins the
 * lock codes and starts an HttpThread. That thread posts its outcome to handlergz on the UI
 * thread, which on success returns RESULT_ADDAPPLY to the caller and closes.
 */
package com.callevo.electriccloset;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.callevo.electriccloset.appmsg.AppMsg;
import com.callevo.electriccloset.cardui.LockCard;
import com.callevo.electriccloset.customerdialog.ApplyAddlockDialog;
import com.callevo.electriccloset.datatype.DataLock;
import com.callevo.electriccloset.netaccess.CallWebService;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class AddApplyActivity extends AppCompatActivity {

    private Button btnaddlock = null;
    private Button btncloseapply = null;
    private Button btnssaveapply = null;

    //申请表控件
    private EditText editstartdate = null;
    private EditText editstarttime = null;
    private EditText editenddate = null;
    private EditText editendtime = null;

    private ArrayList<DataLock> elelocklist = new ArrayList<DataLock>();

    /**
     * Each entry is cast to LockCard when it is read back, so only LockCard objects may be added;
     * any change must be followed by notifyDataSetChanged on mCardArrayAdapter to refresh the
     * grid.
     */
    public ArrayList<Card> cards = new ArrayList<Card>();
    CardGridView gridView = null;
    CardGridArrayAdapter mCardArrayAdapter = null;

    /***
     * 处理点击空白处关闭虚拟键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the press that starts a gesture is checked, so a drag that begins inside a field
        // never hides the keyboard halfway through.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is not null here because isShouldHideInput returns true only for a
                    // non-null EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Move and up events skip the keyboard check and go to the window first, then to
        // onTouchEvent if the window does not consume them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies strictly outside
     * its window rectangle. A touch exactly on an edge counts as outside, and any other focused
     * view, or none, gives false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // getLocationInWindow gives the top-left corner in window coordinates, and the width
            // and height give the rest of the rectangle used for the hit test.
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_apply);

        //添加门锁按钮点击事件
        btnaddlock = (Button) findViewById(R.id.btn_apply_add);
        btnaddlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is shown on the platform fragment manager under the tag "aa"; picked
                // locks are expected to reach the grid through AddCardItem.
                ApplyAddlockDialog applyAddlockDialog = ApplyAddlockDialog.newInstance();
                applyAddlockDialog.show(getFragmentManager(), "aa");
            }
        });

        //申请表格控件处理
        gridView = (CardGridView) findViewById(R.id.gridlock);
        // The adapter wraps the cards list itself, so AddCardItem edits that list and then
        // notifies this adapter.
        mCardArrayAdapter = new CardGridArrayAdapter(this, cards);
        if (gridView != null) {
            gridView.setAdapter(mCardArrayAdapter);
        }

        //关闭申请按钮事件
        btncloseapply = (Button) findViewById(R.id.btnapplyclose);
        btncloseapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //保存申请按钮事件
        btnssaveapply = (Button) findViewById(R.id.btnapplysave);
        // The listener reads the four date and time fields only when clicked, and those fields are
        // assigned further down in onCreate.
        btnssaveapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    //检查申请列表是否存在有门锁，有开始申请
                    if (cards.size() == 0) {
                        showMessage("没有选中的房间", 1);
                    } else {
                        //提交申请时，首先获取业务逻辑的正确性
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        //获取开始日期时间与结束日期时间
                        java.util.Date date1 = sdf.parse(editstartdate.getText().toString().trim() + " " + editstarttime.getText().toString().trim());
                        java.util.Date date2 = sdf.parse(editenddate.getText().toString().trim() + " " + editendtime.getText().toString().trim());
                        // Equal times are rejected too, so a start and end of the same minute fail
                        // this check.
                        if (date1.getTime() >= date2.getTime()) {
                            showMessage("开始时间不能小于等于结束时间", 1);
                        } else {
                            //精确到秒
                            String dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date1);
                            String dt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date2);
                            //将要授权的门锁列表信息打包
                            String strlocklist = "";
                            // Lock codes are joined with commas and no trailing separator, so
                            // cards with codes 12 and 7 give "12,7".
                            for (int i = 0; i < cards.size(); i++) {
                                LockCard tempcard = (LockCard) cards.get(i);
                                if (i == 0) {
                                    strlocklist += String.valueOf(tempcard.lockitem.getLockcode()).trim();
                                } else {
                                    strlocklist = strlocklist + ",";
                                    strlocklist += String.valueOf(tempcard.lockitem.getLockcode()).trim();
                                }
                            }
                            //提交远程服务器
                            ResponseAddApply(GlobalData.loginuser.getUserid(), dt1, dt2, strlocklist);
                        }
                    }
                } catch (Exception ex) {

                }
            }
        });

        //申请的时间处理
        editstartdate = (EditText) findViewById(R.id.edit_addapply_startdate);
        editstarttime = (EditText) findViewById(R.id.edit_addapply_starttime);
        editenddate = (EditText) findViewById(R.id.edit_addapply_enddate);
        editendtime = (EditText) findViewById(R.id.edit_addapply_endtime);
        //开始日期绑定点击事件
        editstartdate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Calendar cd = null;
                // Shared guard: it is set before the dialog opens and cleared in onDateSet or the
                // dialog's onStop, so repeated touch events during one tap do not stack several
                // pickers.
                if (!GlobalData.isshow) {
                    GlobalData.isshow = true;
                    cd = Calendar.getInstance();
                    // An empty field starts the picker at today; text that fails to parse leaves
                    // cd at the current time from getInstance.
                    if (editstartdate.getText().toString().trim().equals("")) {
                        Date date = new Date();
                        cd.setTime(date);
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = sdf.parse(editstartdate.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    //关闭虚拟键盘
                    hideIM(view);
                    MyDatePickerDialog mdpd = new MyDatePickerDialog(AddApplyActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months run from zero, so January arrives as 0 and is
                            // written as 1. The text is not zero-padded, for example "…-3-5", and
                            // it still parses with the yyyy-MM-dd pattern at save time.
                            monthOfYear = monthOfYear + 1;
                            editstartdate.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                            // The start time is filled only if still empty, using the current time
                            // minus one hour, so 14:20 becomes 13:20.
                            if (editstarttime.getText().toString().trim().equals("")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                Date tempdate = new Date();
                                Calendar rightNow = Calendar.getInstance();
                                rightNow.setTime(tempdate);
                                rightNow.add(Calendar.HOUR, -1);//时间提前1小时
                                tempdate = rightNow.getTime();
                                editstarttime.setText(sdf.format(tempdate));
                            }
                            GlobalData.isshow = false;
                        }
                    }, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                    mdpd.show();
                }
                // Returning false leaves the event to the EditText as well, so it can still take
                // focus while the picker opens.
                return false;
            }
        });
        // TYPE_NULL stops the soft keyboard from opening, so this field is changed only through
        // the picker.
        editstartdate.setInputType(InputType.TYPE_NULL);

        //开始时间绑定点击事件
        editstarttime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!GlobalData.isshow) {
                    GlobalData.isshow = true;
                    Calendar cd = Calendar.getInstance();
                    // Same as the date field: empty or unparsable text makes the picker open at
                    // the current hour and minute.
                    if (editstarttime.getText().toString().trim().equals("")) {
                        cd.setTimeInMillis(System.currentTimeMillis());
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date date = sdf.parse(editstarttime.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    //关闭虚拟键盘
                    hideIM(view);
                    MyTimePickerDialog tpstart = new MyTimePickerDialog(AddApplyActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date tempdata = new Date();
                            // Only hour and minute reach the field, because the HH:mm format drops
                            // the date part of this Date.
                            tempdata.setHours(hourOfDay);
                            tempdata.setMinutes(minute);
                            tempdata.setSeconds(0);
                            editstarttime.setText(sdf.format(tempdata));
                            GlobalData.isshow = false;
                        }
                    }, cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE), true);
                    tpstart.show();
                }
                return false;
            }
        });
        editstarttime.setInputType(InputType.TYPE_NULL);


        //结束日期绑定点击事件
        editenddate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Calendar cd = null;
                if (!GlobalData.isshow) {
                    GlobalData.isshow = true;
                    cd = Calendar.getInstance();
                    if (editenddate.getText().toString().trim().equals("")) {
                        Date date = new Date();
                        cd.setTime(date);
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = sdf.parse(editenddate.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    //关闭虚拟键盘
                    hideIM(view);
                    MyDatePickerDialog dpend = new MyDatePickerDialog(AddApplyActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            monthOfYear = monthOfYear + 1;
                            editenddate.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                            // Unlike the start time, an empty end time is filled with the current
                            // time, with no offset.
                            if (editendtime.getText().toString().trim().equals("")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                Date tmpdate = new Date();
                                editendtime.setText(sdf.format(tmpdate));
                            }
                            GlobalData.isshow = false;
                        }
                    }, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                    dpend.show();
                }
                return false;
            }
        });
        editenddate.setInputType(InputType.TYPE_NULL);

        //结束时间绑定点击事件
        editendtime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!GlobalData.isshow) {
                    GlobalData.isshow = true;
                    Calendar cd = Calendar.getInstance();
                    if (editendtime.getText().toString().trim().equals("")) {
                        cd.setTimeInMillis(System.currentTimeMillis());
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date date = sdf.parse(editendtime.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    //关闭虚拟键盘
                    hideIM(view);
                    MyTimePickerDialog tpstart = new MyTimePickerDialog(AddApplyActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date tempdata = new Date();
                            tempdata.setHours(hourOfDay);
                            tempdata.setMinutes(minute);
                            tempdata.setSeconds(0);
                            editendtime.setText(sdf.format(tempdata));
                            GlobalData.isshow = false;
                        }
                    }, cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE), true);
                    tpstart.show();
                }
                return false;
            }
        });
        editendtime.setInputType(InputType.TYPE_NULL);

        //设置时间默认值
        SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
        // The time pattern ends with a space, so the default text carries a trailing blank that
        // the trim at save time removes.
        SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm ");
        editstartdate.setText(sdfdate.format(new Date()));
        editstarttime.setText(sdftime.format(new Date()));
        // The default end is exactly three days after the current moment: the same clock time,
        // three calendar days later.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.add(calendar.DATE, 3);//把日期往后增加天.整数往后推,负数往前移动
        java.util.Date enddt = calendar.getTime();
        editenddate.setText(sdfdate.format(enddt));
        editendtime.setText(sdftime.format(enddt));
    }

    /*
    创建卡片数据项
     */
    public void AddCardItem(LockCard lockCard) {
        // The check happens before adding, so sizes 0 to 4 still accept a card and the grid holds
        // at most five. A sixth card is dropped with no message.
        if (cards.size() <= 4) {
            //首先判断添加项是否存在重复
            boolean isadd = true;
            // The scan does not stop at the first match; isadd only changes from true to false.
            for (Card item : cards) {
                LockCard tempitem = (LockCard) item;
                //判断门锁ID是否存在相同的情况
                if (tempitem.lockitem.getLockcode() == lockCard.lockitem.getLockcode()) {
                    isadd = false;
                }
            }
            //不存在重复项目，那么添加
            if (isadd) {
                cards.add(lockCard);
            }

            // The grid is refreshed even when the card was a duplicate and nothing changed.
            mCardArrayAdapter.notifyDataSetChanged();
        }
    }

    /*
关闭虚拟键盘
 */
    private void hideIM(View edt) {
        try {
            InputMethodManager im = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            IBinder windowToken = edt.getWindowToken();
            // A view not attached to a window has no token, and then the keyboard call is skipped.
            if (windowToken != null) {
                im.hideSoftInputFromWindow(windowToken, 0);
            }
        } catch (Exception e) {

        }
    }

    public void showMessage(String msg, int status) {
        final String msgText = msg;
        AppMsg appMsg = null;
        // Status 0 gives an info style and 1 a confirm style. Status 2 gives a sticky message with
        // its own remove button, and every caller in this class passes 1.
        switch (status) {
            case 0:
                appMsg = AppMsg.makeText(this, msgText, AppMsg.STYLE_INFO);
                break;
            case 1:
                appMsg = AppMsg.makeText(this, msgText, AppMsg.STYLE_CONFIRM);
                break;
            case 2:
                // uses external view for the background
                AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.confirm);
                appMsg = AppMsg.makeText(this, msgText, style, R.layout.sticky);
                appMsg.getView().findViewById(R.id.remove_btn)
                        .setOnClickListener(new CancelAppMsg(appMsg));
                break;
        }
        // Every message slides in from the left and out to the right, whatever its style.
        appMsg.setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        appMsg.show();
    }

    /**
     * Holds the one message it was made for, so the remove button inside a sticky message cancels
     * that message only.
     */
    class CancelAppMsg implements View.OnClickListener {
        private final AppMsg mAppMsg;

        CancelAppMsg(AppMsg appMsg) {
            mAppMsg = appMsg;
        }

        @Override
        public void onClick(View v) {
            mAppMsg.cancel();
        }
    }

    //声明日期时间控件对象
    public class MyDatePickerDialog extends DatePickerDialog {
        /**
         * The title is set only when it is not blank; every caller here passes "", so the platform
         * default header stays.
         */
        public MyDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, String title) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
            if (!title.trim().equals("")) {
                setTitle(title);
            }
        }

        @Override
        protected void onStop() {
            // onStop runs when the dialog closes, including cancel or back, when onDateSet never
            // fires. Clearing the flag here keeps a dismissed picker from blocking every later
            // one.
            GlobalData.isshow = false;
        }
    }

    public class MyTimePickerDialog extends TimePickerDialog {

        public MyTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourofday, int minute,
                                  boolean is24) {
            super(context, callBack, hourofday, minute, is24);

        }

        @Override
        protected void onStop() {
            // Clears the shared guard on any close of the time picker, as the date picker does.
            GlobalData.isshow = false;
        }
    }

    /*
    远程提交申请
     */
    public void ResponseAddApply(int userid, String dt1, String dt2, String locklist) {
        // A new thread is made for each submission, because a Java Thread can be started only
        // once.
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();

        try {
            // userid goes in as an int and the other three values as strings; these keys become
            // the parameters of the AddApply call.
            params.put("userid", userid);
            //开始时间
            params.put("dt1", dt1);
            //结束时间
            params.put("dt2", dt2);
            //门锁列表信息
            params.put("locklist", locklist);


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "AddApply";
        // doStart stores the request fields before calling start, so run always sees them set.
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may touch views. what 1 carries the server reply under "data", and what 9 signals
     * a failed call.
     */
    Handler handlergz = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {
                    String result = msg.getData().getString("data");
                    // Only the exact reply "1", after trimming, counts as success; any other text
                    // shows the failure message and keeps the form open.
                    if (result.trim().equals("1")) {
                        showMessage("申请提交成功!", 1);
                        //返回列表界面进行数据的进行添加处理
                        Intent mIntent = new Intent();
                        // The caller receives MainActivity.RESULT_ADDAPPLY and an empty Intent,
                        // and finish closes this screen right after the success message is queued.
                        setResult(MainActivity.RESULT_ADDAPPLY, mIntent);//设置回值到调用Activity
                        finish();
                    } else {
                        showMessage("申请提交失败!", 1);
                    }
                    break;
                }
                case 2:
                case 9:
                    showMessage("网络获取数据失败,请重新刷新列表", 1);
                    break;
            }
        }
    };

    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler handler) {
            this.handle = handler;
        }

        public void doStart(String url, String nameSpace, String methodName, HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            start();
        }

        @Override
        public void run() {
            super.run();
            try {


                // Only the AddApply method is handled; any other name ends the thread without
                // sending a message.
                if (methodName == "AddApply") {
                    Object result = CallWebService.CallWebServiceObject(url, nameSpace, methodName, params);
                    Message message = this.handle.obtainMessage();
                    Bundle b = new Bundle();
                    message.what = 1;
                    // The web service result is turned into a string here, and handlergz compares
                    // it with "1".
                    b.putString("data", result.toString());
                    message.setData(b);
                    this.handle.sendMessage(message);
                }
            } catch (Exception ex) {
                // Any exception, including a null result failing at toString, is reported as
                // message 9 with no data bundle.
                Message message = this.handle.obtainMessage();
                message.what = 9;
                this.handle.sendMessage(message);
            }
        }
    }
}

/*
 * Lists DataApply unlock applications, showing each one's key name, applicant, target room and
 * time window, with approve and refuse buttons on pending entries. Either button opens a
 * confirmation dialog. Confirming stores the row's item in curdataApply and starts an HttpThread,
 * which copies that item when constructed and calls a SOAP web service method on a background
 * thread. The thread posts the outcome to handlergz as what 1 (verify), 2 (refuse) or 9
 * (exception). On a "1" answer the handler removes the item from the list and refreshes; otherwise
 * it shows the returned text through MainActivity.showMessage, so the context must be a
 * MainActivity.
 */
package com.callevo.electriccloset.datatype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevo.electriccloset.GlobalData;
import com.callevo.electriccloset.MainActivity;
import com.callevo.electriccloset.R;
import com.callevo.electriccloset.netaccess.CallWebService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class ApplyAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list is kept as is, not copied, and handlergz removes entries from it directly.
     */
    private List<DataApply> mList;
    /**
     * Handoff slot for the item being decided: it must be assigned before the HttpThread is
     * constructed, because that thread's field initializer reads it at that moment.
     */
    private DataApply curdataApply;

    public ApplyAdapter(Context context, List<DataApply> data) {
        this.mContext = context;
        this.mList = data;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the DataApply at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // keyname, userpathstring and state are trimmed below, so an entry needs all three
        // non-null to be shown.
        final DataApply dataApply = mList.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.apply_list_content, parent, false);
            viewHolder.imgShow = (ImageView) convertView.findViewById(R.id.imageviewlistapply);
            viewHolder.applyname = (TextView) convertView.findViewById(R.id.txtapplykeyname);
            viewHolder.applyuser = (TextView) convertView.findViewById(R.id.txtapplyuser);
            viewHolder.applyelelock = (TextView) convertView.findViewById(R.id.txtapplyelelock);
            viewHolder.applytime = (TextView) convertView.findViewById(R.id.txtapplytime);
            viewHolder.btnApply = (Button) convertView.findViewById(R.id.btnapply);
            viewHolder.btnRefuse = (Button) convertView.findViewById(R.id.btnrefuse);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.applyname.setText(dataApply.getKeyname().trim());

        // With an empty user path only the name is shown, e.g. username "u1" gives "申请用户:u1"; with
        // path "P" it gives "申请用户:P&u1".
        if (dataApply.getUserpathstring().trim().isEmpty())
            viewHolder.applyuser.setText(String.format("申请用户:%s", dataApply.getUsername()));
        else
            viewHolder.applyuser.setText(String.format("申请用户:%s&%s", dataApply.getUserpathstring(), dataApply.getUsername()));
        viewHolder.applyelelock.setText(String.format("目标电房:%s", dataApply.getPathstring()));
        // Times are shown to the minute, dropping the seconds that DataApply parsed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        viewHolder.applytime.setText(String.format("开锁时段:%s -> %s", sdf.format(dataApply.getStart()), sdf.format(dataApply.getEnd())));

        // Only state "待审" shows the buttons. The image is cleared because a recycled row may still
        // show a previous row's status icon.
        if (dataApply.getState().trim().equals("待审")) {
            viewHolder.imgShow.setImageDrawable(null);
            viewHolder.btnApply.setVisibility(View.VISIBLE);
            viewHolder.btnRefuse.setVisibility(View.VISIBLE);
            viewHolder.btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(String.format("是否审核钥匙:%s", dataApply.getKeyname().trim()));
                    builder.setTitle("确认操作");
                    builder.setPositiveButton("审核", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Recorded before ResponseVerifyApply builds its HttpThread, which
                            // captures this value as the item to remove on success.
                            curdataApply = dataApply;
                            // GlobalData.loginuser must already be set; its userid is sent to the
                            // service as the reviewer.
                            ResponseVerifyApply(dataApply.getApplyid().trim(), GlobalData.loginuser.getUserid());
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    //    创建一个dialog需要dialog.builder builder.create()生成，之后需要show出来
                   builder.create().show();
                }
            });

            viewHolder.btnRefuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(String.format("是否拒绝钥匙:%s", dataApply.getKeyname().trim()));
                    builder.setTitle("确认操作");
                    builder.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Same ordering as the verify path: the item is recorded before the
                            // thread that captures it is created.
                            curdataApply = dataApply;
                            ResponseRefuseApply(dataApply.getApplyid().trim(), GlobalData.loginuser.getUserid());
                        }
                    });
                    builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    //    创建一个dialog需要dialog.builder builder.create()生成，之后需要show出来
                    builder.create().show();
                }
            });
        } else {
            // "拒绝" and "已授权" each get their own icon.
            if (dataApply.getState().trim().equals("拒绝"))
                viewHolder.imgShow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.refuse96));
            if (dataApply.getState().trim().equals("已授权"))
                viewHolder.imgShow.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.auth96));

            // INVISIBLE keeps the buttons' space in the layout, so decided rows keep the same
            // shape as pending ones; listeners from earlier binds stay attached but cannot be
            // tapped.
            viewHolder.btnApply.setVisibility(View.INVISIBLE);
            viewHolder.btnRefuse.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView imgShow;
        private TextView applyname;
        private TextView applyuser;
        private TextView applyelelock;
        private TextView applytime;
        private Button btnApply;
        private Button btnRefuse;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the adapter, and its callbacks run there. That is what allows them to modify
     * mList and call notifyDataSetChanged.
     */
    Handler handlergz = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String verifyresult = msg.getData().getString("data");

                    // The service answers "1" on success; any other text is shown as the error
                    // message.
                    if (verifyresult.equals("1")) {
                        // msg.obj is the DataApply captured by the HttpThread. DataApply does not
                        // override equals, so List.remove(Object) removes that exact instance and
                        // no other entry.
                        mList.remove(msg.obj);
                        notifyDataSetChanged();
                        ((MainActivity) mContext).showMessage("审核成功", 0);
                    } else {
                        ((MainActivity) mContext).showMessage(verifyresult, 1);
                    }

                    break;
                case 2:
                    String refuseresult = msg.getData().getString("data");

                    if (refuseresult.equals("1")) {
                        mList.remove(msg.obj);
                        notifyDataSetChanged();
                        ((MainActivity) mContext).showMessage("已拒绝申请", 0);
                    } else {
                        ((MainActivity) mContext).showMessage(refuseresult, 1);
                    }

                    break;
                // Sent when the web call or reading its result throws, for example when the result
                // is null; no detail is passed on.
                case 9:
                    ((MainActivity) mContext).showMessage("网络获取数据失败,请重新刷新列表", 1);
                    break;
            }
        }
    };


    /**
     * Each call starts a new thread; both parameters are sent as strings, so userid is converted
     * first.
     */
    public void ResponseVerifyApply(String applyid, int userid) {
        HttpThread http = new HttpThread(handlergz);

        HashMap<String, Object> map = new HashMap<String, Object>();
        try {

            map.put("applyid", applyid);
            map.put("userid", String.valueOf(userid));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://webservice.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "VerifyApplyForid";
        http.doStart(url, nameSpace, methodName, map);
    }

    /**
     * Identical to ResponseVerifyApply apart from the method name, which HttpThread uses to choose
     * what code 2.
     */
    public void ResponseRefuseApply(String applyid, int userid) {
        HttpThread http = new HttpThread(handlergz);
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {

            map.put("applyid", applyid);
            map.put("userid", String.valueOf(userid));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://webservice.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "RefuseApplyForid";
        http.doStart(url, nameSpace, methodName, map);
    }


    /**
     * A one-shot worker: doStart stores its arguments and then calls start, so each instance
     * serves one request only; a second start would throw IllegalThreadStateException.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;
        /**
         * This initializer runs while the constructor executes, so later changes to curdataApply
         * do not affect this thread's result.
         */
        DataApply dataApply = curdataApply;  //构造时记下本次审核的申请项,结果只移除它

        public HttpThread(Handler hander) {
            handle = hander;
        }

        public void doStart(String url, String nameSpace, String methodName, HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            this.start();
        }

        public void run() {
            super.run();
            try {
                // The method name selects the message code: "VerifyApplyForid" gives 1 and
                // "RefuseApplyForid" gives 2; any other name returns without sending anything.
                if (methodName.trim().equals("VerifyApplyForid")) {
                    Object obj = CallWebService.CallWebServiceObject(url, nameSpace,
                            methodName, params);
                    Message message = handle.obtainMessage();
                    Bundle b = new Bundle();
                    message.what = 1;
                    message.obj = dataApply;
                    // If the service returns null, toString throws here, and the catch below
                    // reports it as what 9.
                    b.putString("data", obj.toString());
                    message.setData(b);
                    handle.sendMessage(message);
                    return;
                }


                if (methodName.trim().equals("RefuseApplyForid")) {
                    Object obj = CallWebService.CallWebServiceObject(url, nameSpace,
                            methodName, params);
                    Message message = handle.obtainMessage();
                    Bundle b = new Bundle();
                    message.what = 2;
                    message.obj = dataApply;
                    b.putString("data", obj.toString());
                    message.setData(b);
                    handle.sendMessage(message);
                    return;
                }
            } catch (Exception ex) {
                // Every failure, whether in the call or in building the message, collapses into
                // code 9.
                Message message = handle.obtainMessage();
                message.what = 9;
                handle.sendMessage(message);
            }
        }
    }

}

/*
 * Card for one key device (DataDevice), with a header holding the trimmed device name, a body with
 * the device address and creation time, and a delete button. Confirming the delete dialog calls
 * ResponseDelDevice, which starts an HttpThread to call the DelDevice web service method with the
 * device id. The thread posts RETURN_OK with the trimmed reply, or ERROR, to handlercloud.
 * handlercloud shows the outcome through MainActivity, so the context must be a MainActivity.
 */
package com.callevo.electriccloset.cardui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callevo.electriccloset.MainActivity;
import com.callevo.electriccloset.R;
import com.callevo.electriccloset.datatype.DataDevice;
import com.callevo.electriccloset.netaccess.CallWebService;

import it.gmariotti.cardslib.library.internal.Card;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class SuggestedCard extends Card {

    /**
     * Read by the header, binding and delete. The constructor path dereferences it, so it must not
     * be null.
     */
    public DataDevice device;
    Context context;
    /**
     * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that creates the card. Its handleMessage runs there, not on HttpThread.
     */
    Handler handlercloud = new Handler() {
        @Override
        public void handleMessage(Message m) {
            String result;
            switch (m.what) {
                // RETURN_OK carries the service reply under the key "data".
                case HttpThread.RETURN_OK:

                    result = m.getData().getString("data");
                    // Only a trimmed result of "0" counts as success. Other results and ERROR
                    // messages tell the user the deletion failed.
                    if (result.trim().equals("0")) {
                        ((MainActivity) context).showMessage("删除成功", 0);
                    } else {
                        ((MainActivity) context).showMessage("删除失败", 1);
                    }
                    break;
                // ERROR carries no data and is sent for any exception in the thread.
                case HttpThread.ERROR:
                    ((MainActivity) context).showMessage("网络获取数据失败,请重新刷新列表", 1);
                    break;
            }
        }
    };

    /**
     * Uses the default inner layout for suggested cards.
     */
    public SuggestedCard(Context context, DataDevice device) {
        this(context, R.layout.carddemo_suggested_inner_content, device);
    }

    public SuggestedCard(Context context, int innerLayout, DataDevice device) {
        super(context, innerLayout);
        this.device = device;
        this.context = context;
        init();
    }

    /**
     * The constructor calls this, so the device name is trimmed and put in the header once, when
     * the card is built.
     */
    private void init() {
        /*---------------------------------
        *   卡头部渲染项目
        --------------------------------*/

        SuggestedCardHeader header = new SuggestedCardHeader(getContext(), device.getDevicename().trim());

        //Set the header title
        addCardHeader(header);

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
            TextView txtmac = (TextView) view.findViewById(R.id.txtDeviceMacaddr);
            TextView createtime = (TextView) view.findViewById(R.id.txtDeviceCreatetime);
            ImageButton btnDelDevice = (ImageButton) view.findViewById(R.id.btn_del_device);
            // The listener is set again on each bind, so a reused view deletes the device of the
            // card now bound to it.
            btnDelDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("确认删除该蓝牙钥匙设备");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ResponseDelDevice();
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();

                }
            });
            if (device != null) {
                if (txtmac != null) {
                    txtmac.setText("机器码: " + device.getDeviceaddr().trim());
                }
                if (createtime != null) {
                    // Creation time is shown to the second.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String str = sdf.format(device.getCreatetime());
                    createtime.setText("创建时间:" + str);
                }
            }
        }
    }

    /**
     * Each call starts a new HttpThread, so confirming twice sends two requests.
     */
    public void ResponseDelDevice() {
        HttpThread thread = new HttpThread(handlercloud);

        HashMap<String, Object> params = new HashMap<String, Object>();
        // A failure reading the id is only printed, and the request still starts without a
        // deviceid entry.
        try {
            params.put("deviceid", device.getDeviceid().trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The endpoint, namespace and method name are fixed here and passed to CallWebService.
        String url = "http://webapi.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "DelDevice";
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * Non-static inner class, so each instance holds a reference to its enclosing card.
     */
    public class HttpThread extends Thread {
        public final static int RETURN_OK = 1;
        public final static int ERROR = 9;  //网络连接失败
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler hander) {
            handle = hander;
        }

        /**
         * Stores the request and calls start. A Thread can be started only once, so each
         * HttpThread serves a single request.
         */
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
                // == compares references. It matches because ResponseDelDevice passes the same
                // string literal and literals are interned. Any other method name sends no message
                // at all.
                if (methodName == "DelDevice") {
                    Object tempobj = CallWebService
                            .CallWebServiceObject(url, nameSpace, methodName,
                                    params);
                    // A null reply makes toString throw NullPointerException, which the catch
                    // turns into an ERROR message.
                    String result = tempobj.toString().trim();
                    Bundle b = new Bundle();
                    Message message = handle.obtainMessage();
                    message.what = RETURN_OK;
                    b.putString("data", result);
                    message.setData(b);
                    handle.sendMessage(message);
                }
            } catch (Exception e) {
                // Any exception, network or otherwise, is reported the same way as a failure to
                // fetch data.
                Message message = handle.obtainMessage();
                message.what = ERROR;
                handle.sendMessage(message);
            }
        }
    }


}

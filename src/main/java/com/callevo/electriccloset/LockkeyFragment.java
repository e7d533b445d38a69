/*
 * Shows the signed-in user's lock keys as a grid of colored cards, and lets the user reload them,
 * delete selected ones, or send the valid ones to a Bluetooth closet device. Each web-service call
 * runs on a new HttpThread, which posts result code 1, 3 or 9 to handlergz on the main thread.
 * handlergz either rebuilds lockkeylist and the matching cards list or reloads after a delete.
 * Sending keys takes two steps: the upload button only picks a device through the activity, then
 * handlerlockkey, given to the activity in onAttach, builds and sends the key list and later
 * reports how many were sent. onAttach must run before onCreateView, because the view setup uses
 * mActivity.
 */
package com.callevo.electriccloset;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callevo.electriccloset.cardui.ColorCard;
import com.callevo.electriccloset.datatype.DataLockKey;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.callevo.electriccloset.utility.CustomImageButton;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.EleLockkey;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class LockkeyFragment extends Fragment {
    private CustomImageButton imgbtn1;
    private CustomImageButton imgbtn2;
    private CustomImageButton btndelkey;
    private OnFragmentInteractionListener mListener;
    private float BTN_TEXTSIZE=32;
    private int BTN_TEXTCOLOR= Color.BLACK;

    private MainActivity mActivity;

    ProgressBar mprogress;
    CardGridArrayAdapter mCardArrayAdapter;

    CardGridView gridView=null;
    /**
     * Rebuilt together with lockkeylist in handlergz, one ColorCard per key in the same order;
     * every element is a ColorCard, which the delete button's cast relies on.
     */
    ArrayList<Card> cards = new ArrayList<Card>();
    /**
     * Keys from the last successful load; handlerlockkey reads it when posting, and the upload
     * button refuses to start while it is empty.
     */
    ArrayList<DataLockKey> lockkeylist=new ArrayList<DataLockKey>();

    private PtrClassicFrameLayout mPtrFrame;

    public LockkeyFragment() {

    }

    /**
     * Creates a new instance of fragment LockkeyFragment.
     *
     * @return A new instance of fragment LockkeyFragment.
     */
    public static LockkeyFragment newInstance() {
        LockkeyFragment fragment = new LockkeyFragment();
        return fragment;
    }

    /**
     * Sets up pull-to-refresh: a pull, or the automatic refresh scheduled at the end, calls
     * ResponseGetLockkeyList, and handlergz calls refreshComplete when the reply comes back.
     */
    private void InitGridHead(View v){
        mPtrFrame = (PtrClassicFrameLayout)v.findViewById(R.id.key_header_list_view_frame);

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                ResponseGetLockkeyList(GlobalData.loginuser.getUserid());
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the library's default check finds the grid content can
                // be pulled down, so scrolling inside the grid does not start a reload.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mPtrFrame.setResistance(1.7f); //阻尼系数
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f); //刷新的高度
        mPtrFrame.setDurationToClose(200);               //关闭刷新时间
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);               //是保持淡入状态还是一直短暂的刷新
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // Triggers one refresh 100 ms after setup, which is how the list gets its first load when
        // the view is created.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        },100);                                           //延时
    }

    /**
     * Binds the grid, its empty-state text and the three buttons; it uses mActivity, so it relies
     * on onAttach having already run.
     */
    private void InitView(View view){
        mprogress=(ProgressBar)view.findViewById(R.id.progresslockkey);

        gridView = (CardGridView)view.findViewById(R.id.myGrid);
        // The empty view is added to the grid's parent and registered with setEmptyView, so it
        // shows only while the adapter has no cards, for example after a load returns no keys.
        TextView emptyView=new TextView(mActivity);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(getResources().getColor(R.color.text_lgray));
        emptyView.setText("没有授权钥匙,下拉刷新数据!");
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup)gridView.getParent()).addView(emptyView);
        gridView.setEmptyView(emptyView);

        imgbtn1 = (CustomImageButton) view.findViewById(R.id.imgbtn1);
        imgbtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lockkeylist.size()==0){
                    mActivity.showMessage("没有可配入的电子钥匙",Toast.LENGTH_LONG);
                    return;
                }
                // The stored device list is comma separated. One non-blank address is used
                // directly. Several addresses, a blank string, or a string of only commas (which
                // split turns into a zero-length array) open the scanning dialog instead. Example:
                // "A" gives length 1 and goes direct, while "A,B" gives length 2 and scans.
                String[] devicearray = GlobalData.loginuser.getDevicearray().split(",");
                if ( devicearray.length == 0) {
                    mActivity.showDeviceScanningDialog("PostKey");
                }
                else if (devicearray.length <= 1 && !GlobalData.loginuser.getDevicearray().trim().equals("")) {
                    mActivity.ShowLoadingState("请按设备上配钥匙按钮", "正在操作中,请稍后....");
                    // The one-address device item is stored as the activity's selectDevice before
                    // the activity is given that address.
                    BleDeviceItem deviceItem = new BleDeviceItem();
                    deviceItem.setDeviceAddr(devicearray[0]);
                    mActivity.selectDevice = deviceItem;
                    mActivity.ResponseGetLastTimeForMac(devicearray[0]);
                } else {
                    mActivity.showDeviceScanningDialog("PostKey");
                }
            }
        });

        imgbtn2 = (CustomImageButton) view.findViewById(R.id.imgbtn2);
        imgbtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResponseGetLockkeyList(GlobalData.loginuser.getUserid());
            }
        });

        btndelkey=(CustomImageButton) view.findViewById(R.id.btnlockkeydel);
        btndelkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the cards the user marked as selected that carry a key; cards without a
                // key are skipped.
                ArrayList<ColorCard> tempcards=new ArrayList<ColorCard>();
                for(Card item:cards){
                    ColorCard tempcard=(ColorCard)item;
                    if(tempcard.selected && tempcard.lockKey!=null){
                        tempcards.add(tempcard);
                    }
                }

                if (tempcards.size()<=0) {
                    mActivity.showMessage("没有选中的钥匙,长按钥匙选择",Toast.LENGTH_LONG);
                }else{
                    // Builds a comma-separated list of trimmed ids with no trailing comma; for
                    // example, selected ids " 12" and "7" give "12,7".
                    String dellist="";
                    for(int i=0;i<tempcards.size();i++){
                        if (i==0){
                            dellist+=tempcards.get(i).lockKey.getLockkeyid().trim();
                        }else{
                            dellist+="," + tempcards.get(i).lockKey.getLockkeyid().trim();
                        }
                    }
                    ResponseDelLockkey(dellist);
                }
            }
        });
    }

    /**
     * While this is true, handlerlockkey drops every message.
     */
    private boolean hadIntercept;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onStart() {
        super.onStart();
        onSetTitle("电子钥匙");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the grid and the pull-to-refresh frame are
        // wired before the view is returned, and the delayed auto refresh then loads the data.
        View view =  inflater.inflate(R.layout.fragment_lockkey, null);
        InitView(view);
        InitGridHead(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity=(MainActivity)getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=(MainActivity) activity;
        mListener=(OnFragmentInteractionListener) activity;
        // Hands handlerlockkey to the host; the post and finish messages handled below arrive
        // through this handler.
        mActivity.setHandler(handlerlockkey);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onSetTitle(String titlestr) {
        // After onDetach mListener is null, so setting the title then does nothing.
        if (mListener != null) {
            mListener.onLockkeyFragmentSetTitle(titlestr);
        }
    }

    /**
     * Callbacks from this fragment to its host activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void onLockkeyFragmentSetTitle(String titlestr);
    }

    /**
     * Written as the octal literals 01 and 02, which equal 1 and 2.
     */
    public  static final  int MESSAGE_LOCKKEY_POST= 01;
    public  static final  int MESSAGE_LOCKKEY_POST_FINISH= 02;

    /**
     * Number of non-overdue keys handed to the device in the last post, shown when the finish
     * message arrives.
     */
    int postkeycount=0;

    Handler handlerlockkey = new Handler() {
        public void handleMessage(Message msg) {
            if (!hadIntercept) {
                switch (msg.what) {
                    case MESSAGE_LOCKKEY_POST:
                        postkeycount=0;
                        // Only keys not marked overdue are sent. The overdue flag is set only by
                        // handlergz when the list loads, so a key that expired after the last load
                        // is still sent.
                        ArrayList<EleLockkey> locklist=new ArrayList<>();
                        for(DataLockKey item:lockkeylist){
                            if(!item.isOverdue()){
                                EleLockkey lockkey=new EleLockkey();
                                lockkey.setLockcode(item.getKeycode());
                                lockkey.setRulecode(GlobalData.ParseRule(item.getRulecode()));
                                lockkey.setTimestart(item.getStarttime());
                                lockkey.setTimeend(item.getEndtime());
                                locklist.add(lockkey);
                                postkeycount++;
                            }
                        }
                        // The list is empty if every key is overdue; the user name is trimmed
                        // before sending.
                        mActivity.bleEleCloset.ElePutKey(GlobalData.loginuser.getUserid(),GlobalData.loginuser.getUsername().trim(),locklist);
                        break;
                    case MESSAGE_LOCKKEY_POST_FINISH:
                        mActivity.showMessage(String.valueOf(postkeycount) + "条钥匙已成功配入到设备" ,Toast.LENGTH_SHORT);
                        break;
                    // Code 9 reports a network failure here, the same code HttpThread uses for
                    // errors.
                    case 9:
                        mActivity.showMessage("网络数据获取出错,请检查网络状况!",Toast.LENGTH_LONG);
                        break;
                }
            }
        }
    };

    /**
     * Receives HttpThread results on the main thread: 9 for any failure, 3 with the delete reply
     * string in the "data" bundle entry, and 1 with the loaded key list in obj.
     */
    Handler handlergz= new Handler(){
        public void handleMessage(Message msg) {
            // A reply that arrives after the fragment has left its activity is dropped before any
            // view is touched.
            if (getActivity()==null)
                return;
            // Every reply, errors included, hides the delete progress bar and closes the
            // pull-to-refresh header.
            mprogress.setVisibility(View.GONE);
            mPtrFrame.refreshComplete();

            switch (msg.what) {
                case 9:
                    mActivity.showMessage("网络获取数据失败,请重新刷新列表",Toast.LENGTH_LONG);
                    break;

                case 3:
                    String result= msg.getData().getString("data");
                    // Only a reply of "1" shows the success message, but the list is reloaded in
                    // every case so the grid matches the server.
                    if(result.trim().equals("1")) {
                        mActivity.showMessage("删除钥匙成功",Toast.LENGTH_SHORT );
                    }
                    ResponseGetLockkeyList(GlobalData.loginuser.getUserid());
                    break;

                case 1:
                    // lockkeylist and cards are cleared and rebuilt in the same order, so index i
                    // of each refers to the same key.
                    lockkeylist.clear();
                    lockkeylist.addAll((ArrayList<DataLockKey>) msg.obj);
                    cards.clear();
                    for(DataLockKey tempdata : lockkeylist){
                        ColorCard tempcard=new ColorCard(getActivity(),tempdata);
                        Date nowdate = new Date();
                        // Picks a color group: keycode 0 with a non-zero rulecode gives 1, and
                        // anything else gives 0. For example, keycode 0 with rulecode 5 gives 1,
                        // and keycode 12 gives 0.
                        int modvalue = (tempdata.getKeycode()==0 && tempdata.getRulecode()!=0)?1:0;

                        // A key whose start is still in the future or whose end has passed gets 9,
                        // overriding the value above. It is also marked overdue, so handlerlockkey
                        // leaves it out of the upload.
                        if(tempdata.getStarttime().getTime() > nowdate.getTime() || tempdata.getEndtime().getTime() < nowdate.getTime()){
                            modvalue =9;
                            tempdata.setOverdue(true);
                        }

                        switch (modvalue){
                            case 0:
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_color1);
                                break;
                            case 1:
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_color4);
                                break;
                            case 2:
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_color3);
                                break;
                            case 3:
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_color2);
                                break;
                            case 4:
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_color5);
                                break;
                            case 9:
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_disenable);
                                break;
                            default:
                                break;
                        }
                        cards.add(tempcard);
                    }

                    // A new adapter is built on every load; the null check covers a grid that was
                    // not found in the layout.
                    mCardArrayAdapter = new CardGridArrayAdapter(getActivity(),cards);
                    if (gridView!=null){
                        gridView.setAdapter(mCardArrayAdapter);
                    }
                    break;
            }
        }
    };

    /**
     * Starts a load on a new thread; the reply reaches handlergz as code 1 or 9. Unlike delete,
     * this does not show the progress bar.
     */
    public void ResponseGetLockkeyList(int userid){
        HttpThread thread=new HttpThread(handlergz);
        HashMap<String,Object> params=new HashMap<String,Object>();
        try {
            params.put("userid", userid);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String url="http://mis.service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "GetLockkeyListForUser";

        thread.doStart(url,nameSpace,methodName,params);
    }

    /**
     * keyid is the comma-separated list built by the delete button; the reply comes back as code 3
     * or 9.
     */
    public void ResponseDelLockkey(String keyid){
        HttpThread thread=new HttpThread(handlergz);
        HashMap<String,Object> params=new HashMap<String,Object>();
        try {
            params.put("keyidlist", keyid);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String url="http://mis.service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "DeleteLockkeyForId";

        thread.doStart(url,nameSpace,methodName,params);
        // Shown after the thread starts; handlergz hides it on any reply.
        mprogress.setVisibility(View.VISIBLE);
    }

    /**
     * One request per instance: doStart stores the call details and then starts the thread. A
     * Thread can be started only once, so each request needs a new HttpThread.
     */
    public class HttpThread extends Thread{
        private Handler handle=null;
        String url=null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String,Object> params=null;

        public HttpThread(Handler hander){
            this.handle=hander;
        }

        public void doStart(String url,String nameSpace,String methodName ,  HashMap<String,Object> params){
            this.url=url;this.nameSpace=nameSpace;this.methodName=methodName;
            this.params = params;
            this.start();
        }
        @Override
        public void run() {
            super.run();
            try {
                // The method name decides which call is made and how its reply is packed into the
                // message.
                if(methodName=="GetLockkeyListForUser"){
                    SoapObject result= CallWebService.CallWebService(url,nameSpace,methodName,params);
                    ArrayList<DataLockKey> templist=new ArrayList<DataLockKey>();
                    // A null or empty result still sends an empty list, which clears the grid and
                    // shows the empty view.
                    if (result!=null && result.getPropertyCount()>0){
                        for(int i=0;i<result.getPropertyCount();i++){
                            SoapObject item=(SoapObject)result.getProperty(i);
                            DataLockKey tempkey=new DataLockKey(item);
                            templist.add(tempkey);
                        }
                    }
                    // Points GlobalData.lockkeylist at this fragment's list object, not at
                    // templist; that list is filled later, when handlergz handles the message on
                    // the main thread.
                    GlobalData.lockkeylist=lockkeylist;
                    Message message= handle.obtainMessage();
                    message.what= 1;
                    message.obj=templist;
                    handle.sendMessage(message);
                }

                if(methodName=="DeleteLockkeyForId"){
                    Object result= CallWebService.CallWebServiceObject(url,nameSpace,methodName,params);
                    Message message= handle.obtainMessage();
                    Bundle b=new Bundle();
                    message.what=3;
                    // A null reply throws here and is reported as code 9 by the catch below.
                    b.putString("data", result.toString());

                    message.setData(b);
                    handle.sendMessage(message);
                }
            }catch (Exception e) {
                // Any exception, whether from the call or from building an item, is reported only
                // as code 9, with no details.
                Message message= handle.obtainMessage();
                message.what=9;

                handle.sendMessage(message);
            }
        }
    }
}

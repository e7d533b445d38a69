/*
 * Lists the logged-in user's pending key applications as coloured cards in a pull-to-refresh grid,
 * and lets the user add new ones or delete selected ones. A pull, the refresh button, or the
 * automatic refresh 100 ms after the view is built each call ResponseGetApply. That starts an
 * HttpThread, which calls the SOAP service off the UI thread and posts its outcome to handlergz.
 * The handler then rebuilds cards from applylist and resets the grid's adapter. Deletion sends the
 * selected ids through the same thread and handler, and a reload follows it. The handler shares
 * applylist, cards, mprogress and mPtrFrame with the click listeners, and all of them run on the
 * handler's thread.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.content.Intent;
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

import com.callevo.electriccloset.cardui.ColorCard;
import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.callevo.electriccloset.utility.CustomImageButton;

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

public class ApplyFragment extends Fragment {

    private CustomImageButton btnaddapply;
    private CustomImageButton btndelapply;
    /**
     * Set in onAttach by casting the host context, so this fragment can only be attached to a
     * MainActivity; any other host throws ClassCastException.
     */
    private MainActivity mActivity;
    private PtrClassicFrameLayout mPtrFrame;
    CardGridArrayAdapter mCardArrayAdapter;
    /**
     * Last list received from the service; it is replaced only when a message 1 carries a list in
     * obj.
     */
    private ArrayList<DataApply> applylist=new ArrayList<>();
    CardGridView gridView = null;
    /**
     * Rebuilt from applylist on every message 1, one ColorCard per entry; the delete listener
     * scans it for selected cards.
     */
    ArrayList<Card> cards = new ArrayList<Card>();
    ProgressBar mprogress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static ApplyFragment newInstance() {
        ApplyFragment fragment = new ApplyFragment();
        return fragment;
    }

    public ApplyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View views=LayoutInflater.from(getActivity()).inflate(R.layout.fragment_apply, container, false);
        btnaddapply=(CustomImageButton) views.findViewById(R.id.imgaddapply);
        btnaddapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mActivity,AddApplyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Opens the add screen without a transition animation, using request code 0.
                startActivityForResult(intent,0);
            }
        });

        gridView = (CardGridView) views.findViewById(R.id.applygrid);
        mprogress=(ProgressBar)views.findViewById(R.id.progressapply);

        CustomImageButton btnref=(CustomImageButton)views.findViewById(R.id.imgreflist);
        btnref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual reload; requires GlobalData.loginuser to be set, or getUserid throws
                // NullPointerException.
                ResponseGetApply(GlobalData.loginuser.getUserid());
            }
        });

        btndelapply=(CustomImageButton) views.findViewById(R.id.btnapplydelete);
        btndelapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ColorCard> tempcards=new ArrayList<ColorCard>();
                for (Card item : cards){
                    // The cast holds because the handler only ever adds ColorCard instances to
                    // cards.
                    ColorCard tempcard=(ColorCard)item;
                    // A card counts only if it is both selected and bound to an apply key; with
                    // three cards, two selected and one of those with a null applyKey, a single id
                    // is sent.
                    if (tempcard.selected==true && tempcard.applyKey!=null)
                    {
                        tempcards.add(tempcard);
                    }
                }
                if (tempcards.size()<=0)
                {
                    mActivity.showMessage("没有选中的申请项,长按申请选择",1);
                }
                else {
                    // comma-separated list of selected apply ids
                    String dellist="";
                    // Trimmed ids " 12 " and "15" give "12,15"; the first id is added without a
                    // leading comma.
                    for(int i=0;i<tempcards.size();i++){
                        if (i==0)
                        {
                            dellist=dellist+tempcards.get(i).applyKey.getApplyid().trim();

                        }
                        else {
                            dellist=dellist+","+tempcards.get(i).applyKey.getApplyid().trim();
                        }
                    }
                    ResponseDelApply(dellist);
                }
            }
        });
        // Placeholder that the grid shows in its own place while its adapter is empty; it is added
        // to the grid's parent, so that parent must be a ViewGroup.
        TextView emptyView = new TextView(mActivity);
        emptyView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setTextColor(getResources().getColor(R.color.text_lgray));
        emptyView.setText("没有申请中的钥匙,下拉刷新数据!");
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup)gridView.getParent()).addView(emptyView);
        gridView.setEmptyView(emptyView);

        // Runs after the grid and spinner are found, because the delayed auto-refresh it schedules
        // ends up in the handler, which uses mprogress.
        InitGridHead(views);
        return views;
    }

    private void InitGridHead(View v)
    {
        mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.applykey_header_list_view_frame);
        // The header's "last updated" time is tracked per this fragment instance.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                ResponseGetApply(GlobalData.loginuser.getUserid());
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull-down starts only when the grid is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // The user must drag 1.7 px per px the header moves, and a refresh triggers once the pull
        // passes 1.2 times the header height.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // The refresh fires on release rather than mid-pull, and the header stays visible until
        // refreshComplete is called.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        // Posted so the layout exists first; autoRefresh goes through onRefreshBegin, which issues
        // the initial request.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment, and every view update below runs there.
     */
    Handler handlergz =new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Drops results that arrive after the fragment has been detached, so views of a dead
            // screen are not touched.
            if (getActivity()==null)
                return;
            // Every outcome, failure included, hides the delete spinner and closes the
            // pull-to-refresh header first.
            mprogress.setVisibility(View.GONE);
            mPtrFrame.refreshComplete();
            switch (msg.what)
            {
                case 2:
                    ResponseGetApply(GlobalData.loginuser.getUserid());
                    break;
                case 1:
                    // the list comes from this fragment's own thread; the activity's message 1 (PostKey) carries none
                    if (msg.obj!=null) {
                        applylist.clear();
                        applylist.addAll((ArrayList<DataApply>) msg.obj);
                    }
                    cards.clear();
                    for (DataApply tempdata : applylist){
                        ColorCard tempcard=new ColorCard(mActivity.getApplicationContext(),tempdata);
                        Date nowdate=new Date();
                        int modvalue;
                        // Example: lockcode 0 with lockrule 3 gives 1 (color4), lockcode 2 gives 5
                        // (teal), and a start in the future or an end in the past then overrides
                        // either with 9 (disabled colour).
                        if((tempdata.getLockcode()==0)&&(tempdata.getLockrule()!=0))
                            modvalue=1;
                        else
                            modvalue=5;
                        // outside the validity period
                        if ((tempdata.getStart().getTime()>nowdate.getTime())||(tempdata.getEnd().getTime()<nowdate.getTime()))
                            modvalue=9;
                        switch (modvalue)
                        {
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
                            case 5:
                                tempcard.setBackgroundResourceId(R.color.teal);
                                break;
                            case 0:
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_color1);
                         break;
                            case 9:
                                //无效的内容
                                tempcard.setBackgroundResourceId(R.color.demo_card_background_disenable);
                                break;
                            default:
                                break;
                        }
                        cards.add(tempcard);
                    }
                    // A fresh adapter is built over the same cards list on every refresh.
                    mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), cards);
                    if (gridView != null) {
                        gridView.setAdapter(mCardArrayAdapter);
                    }
                    break;
                case 3:
                    String result=msg.getData().getString("data");
                    // Only the reply "1" shows a success message; any other reply still reloads
                    // the list, so the grid reflects what the server now holds.
                    if (result.trim().equals("1"))
                    {
                        //成功了
                        mActivity.showMessage("删除申请成功",0);
                    }
                    ResponseGetApply(GlobalData.loginuser.getUserid());
                    break;
                case 9:
                    // Sent by HttpThread for any exception, network or parsing, in either call.
                    mActivity.showMessage("网络获取数据失败,请重新刷新列表",1);
                    break;
            }
        }
    };

    /**
     * Starts one new background request per call; no spinner is shown here, since the
     * pull-to-refresh header shows progress.
     */
    public void ResponseGetApply(int userid)
    {
        HttpThread thread=new HttpThread(handlergz);
        HashMap<String ,Object> params=new HashMap<String,Object>();
        try{
            params.put("userid",userid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        String url="http://service.example:8888/MainService.asmx";
        String nameSpace="http://tempuri.org/";
        String methodName="GetApplyListWaitForUser";
        thread.doStart(url, nameSpace, methodName, params);
    }

    public void ResponseDelApply(String applyid)
    {
        HttpThread thread=new HttpThread(handlergz);
        HashMap<String ,Object> params=new HashMap<String,Object>();
        try{
            params.put("applyidlist",applyid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        String url="http://service.example:8888/MainService.asmx";
        String nameSpace="http://tempuri.org/";
        String methodName="DeleteApplyForId";
        thread.doStart(url, nameSpace, methodName, params);
        // Spinner is shown after the thread starts; the handler hides it when any reply or failure
        // arrives.
        mprogress.setVisibility(View.VISIBLE);
    }



    /**
     * Runs a single SOAP call on its own thread and reports back only through the given handler;
     * each request needs a new instance, since a Thread can be started once.
     */
    public class HttpThread extends Thread{
        private Handler handle=null;
        String url=null;
        String nameSpace=null;
        String methodName=null;
        HashMap<String ,Object> params=null;
        public HttpThread(Handler hander)
        {
            handle=hander;
        }
        /**
         * The fields are assigned before start(), so run() sees them; start() guarantees that
         * visibility to the new thread.
         */
        public void doStart(String url,String nameSpace,String methodName,HashMap<String ,Object> params)
        {
            this.url=url;
            this.nameSpace=nameSpace;
            this.methodName=methodName;
            this.params=params;
            this.start();
        }
        @Override
        public void run(){
            super.run();
            try{
                if (methodName=="GetApplyListWaitForUser") {
                    SoapObject result=CallWebService.CallWebService(url, nameSpace, methodName, params);
                    ArrayList<DataApply> templist=new ArrayList<>();
                    // A null or empty reply still posts message 1 with an empty list, which clears
                    // applylist and empties the grid.
                    if (result!=null && result.getPropertyCount()>0) {
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            // Each property of the reply is one application record, converted by
                            // DataApply's constructor.
                            SoapObject item=(SoapObject) result.getProperty(i);
                            DataApply tempapply=new DataApply(item);
                            templist.add(tempapply);
                        }
                    }
                    GlobalData.applylist=applylist;
                    // obtainMessage sets this handler as the target, so sendMessage delivers it to
                    // handlergz.
                    Message message=handle.obtainMessage();
                    message.what=1;
                    message.obj=templist;
                    handle.sendMessage(message);
                }else if(methodName=="DeleteApplyForId"){
                    Object result=CallWebService.CallWebServiceObject(url, nameSpace, methodName, params);
                    Message message=handle.obtainMessage();
                    Bundle bundle=new Bundle();
                    message.what=3;
                    // The reply is passed as text under "data"; a null reply throws here and is
                    // reported as message 9 instead.
                    bundle.putString("data",result.toString());
                    message.setData(bundle);
                    handle.sendMessage(message);
                }
            }catch (Exception ex)
            {
                // Any exception in either branch becomes message 9, so the handler still clears
                // the spinner and header.
                Message message=handle.obtainMessage();
                message.what=9;
                handle.sendMessage(message);
            }
        }
    }

}

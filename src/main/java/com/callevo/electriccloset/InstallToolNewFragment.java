/*
 * Shows a tree of groups fetched from a SOAP service and, when a leaf group is tapped, a grid of
 * lock cards for that group that the search box can filter. onActivityCreated starts an HttpThread
 * for the group list. That thread refills GlobalData.grouplist and posts what=1 to handlergz,
 * which builds the tree on the handler's thread. A leaf tap starts a second thread, whose what=2
 * message carries a lock list that replaces elelocklist and rebuilds the cards and adapter; what=9
 * reports any failure in either request. The search watcher and onStart reuse cards,
 * mCardArrayAdapter and selectlinetext, so the grid and title come back when the view is
 * recreated.
 */
package com.callevo.electriccloset;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callevo.electriccloset.cardui.LockCard;
import com.callevo.electriccloset.datatype.DataGroup;
import com.callevo.electriccloset.datatype.DataLock;
import com.callevo.electriccloset.holder.IconTreeItemHolder;
import com.callevo.electriccloset.netaccess.CallWebService;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class InstallToolNewFragment extends BackHandledFragment {
    /**
     * Set in onAttach. It is used for the title and messages, and is handed to every LockCard that
     * is built.
     */
    private MainActivity mActivity;
    private boolean hadIntercept;
    /**
     * Created only in filltree, so it stays null until a group list with a root group has arrived.
     */
    private AndroidTreeView tView;
    /**
     * Every lock of the currently selected group; showelelocklist below holds only the locks that
     * match the search text.
     */
    private ArrayList<DataLock> elelocklist =new ArrayList<DataLock>();
    private ArrayList<DataLock> showelelocklist =new ArrayList<DataLock>();
    /**
     * Shared by the search watcher and the handler. Each of them clears it, refills it and wraps
     * it in a fresh adapter.
     */
    ArrayList<Card> cards = new ArrayList<Card>();
    CardGridView gridView=null;
    CardGridArrayAdapter mCardArrayAdapter=null;
    /**
     * Title of the last tapped leaf group, re-applied in onStart. An empty value means no group
     * has been picked yet.
     */
    String selectlinetext ="";
    ProgressBar mprogress;
    BootstrapEditText beditSearch;
    /**
     * Tree expansion state from the saved bundle. It can only be applied in filltree, once the
     * nodes exist.
     */
    String tState=null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_default, null, false);
        if (savedInstanceState != null) {
            tState = savedInstanceState.getString("tState");
        }
        mprogress=(ProgressBar) rootView.findViewById(R.id.progressinstallnew);
        beditSearch=(BootstrapEditText)rootView.findViewById(R.id.beditlocksearch);
        beditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(!charSequence.equals("")){
                    // Keeps the locks whose name or address contains the typed text as a
                    // case-sensitive substring. For example, "A1" keeps "Room A1" but not "room
                    // a1".
                    showelelocklist.clear();
                    for (DataLock item : elelocklist) {
                        if (item.getLockname().contains(charSequence)||item.getLockaddr().contains(charSequence))
                        {
                            showelelocklist.add(item);
                        }
                    }
                    cards.clear();
                    for(DataLock tempdata:showelelocklist)
                    {
                        LockCard tempcard=new LockCard(getActivity(),tempdata,mActivity);
                        cards.add(tempcard);
                    }
                }else{
                    // Empty text shows every lock of the group again.
                    cards.clear();
                    for(DataLock tempdata:elelocklist)
                    {
                        LockCard tempcard=new LockCard(getActivity(),tempdata,mActivity);
                        cards.add(tempcard);
                    }
                }
                // A new adapter is built on every keystroke. The grid is looked up through the
                // activity, and the null check skips the update when that view is absent.
                mCardArrayAdapter=new CardGridArrayAdapter(getActivity(),cards);
                gridView = (CardGridView) getActivity().findViewById(R.id.gridlock);
                if (gridView != null) {
                    gridView.setAdapter(mCardArrayAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return rootView;
    }
    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The adapter exists only after a lock list or a search has filled the cards. Re-attaching
        // it brings the earlier grid back after the view is recreated.
        if(mCardArrayAdapter!=null){
            gridView = (CardGridView) getActivity().findViewById(R.id.gridlock);
            if (gridView != null) {
                gridView.setAdapter(mCardArrayAdapter);
            }
        }
        if(!selectlinetext.trim().equals("")){
            TextView txtlisttitle=(TextView)getActivity().findViewById(R.id.txtlocklist);
            txtlisttitle.setText(selectlinetext);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tree only exists once the group list has been loaded
        if (tView != null) {
            // Saves the expansion state so filltree can restore it through tState.
            outState.putString("tState", tView.getSaveState());
        }
    }

    public static InstallToolNewFragment newInstance() {
        InstallToolNewFragment fragment = new InstallToolNewFragment();
        return fragment;
    }

    // Required empty public constructor
    public InstallToolNewFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts here because filltree later finds its container through the activity.
        ResponseGetGroupList();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        mActivity.setTitle("电房管理");
    }
    @Override
    protected boolean onBackPressed() {
        // The first back press pops this fragment and reports it as consumed. Every later press
        // returns false, so the caller handles it.
        if(hadIntercept){
            return false;
        }else{
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept=true;
            return true;
        }
    }
    /**
     * Background threads post their results here, so views and shared lists are only touched in
     * handleMessage. The Handler is bound to the looper of the thread that creates the fragment.
     */
    Handler handlergz =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null activity means the fragment was detached while a request was running, so the
            // result is dropped.
            if (getActivity() == null)
                return;
            // The spinner is hidden for every message, including what=1, for which it was never
            // shown.
            mprogress.setVisibility(View.GONE);
            switch (msg.what) {
                case 1://成功调用
                    filltree();
                    break;
                case 2://成功调用
                    elelocklist.clear();
                    // HttpThread always puts an ArrayList<DataLock> in obj for what=2. The search
                    // text was already cleared by the node tap, so all locks are shown.
                    elelocklist.addAll((ArrayList<DataLock>) msg.obj);
                    cards.clear();
                    for(DataLock tempdata:elelocklist)
                    {
                        LockCard tempcard=new LockCard(getActivity(),tempdata,mActivity);
                        cards.add(tempcard);
                    }
                        mCardArrayAdapter=new CardGridArrayAdapter(getActivity(),cards);
                        gridView = (CardGridView) getActivity().findViewById(R.id.gridlock);
                        if (gridView != null) {
                            gridView.setAdapter(mCardArrayAdapter);
                        }
                    break;
                // Sent from HttpThread's catch block for any exception in either request.
                case 9:
                    mActivity.showMessage("网络获取数据失败,请重新刷新列表",1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * If reading the login user's department throws, the exception is printed and the request
     * still goes out with an empty parameter map.
     */
    public void ResponseGetGroupList() {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("departid",GlobalData.loginuser.getDepartid().trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
         String url="http://service.example:8888/MainService.asmx";
         String nameSpace="http://tempuri.org/";
         String methodName="GetGroupListForDepart";
        thread.doStart(url,nameSpace,methodName,params);
    }
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            // Only leaf nodes load locks; tapping a node that has children does nothing in this
            // listener.
            if(node.getChildren().size()==0){
                TextView txtlisttitle=(TextView)getActivity().findViewById(R.id.txtlocklist);
                txtlisttitle.setText("锁列表:"+item.selgroup.getName());
                // Stored so onStart can put the title back.
                selectlinetext = txtlisttitle.getText().toString().trim();
                // Clearing the text fires onTextChanged, which rebuilds the grid from the previous
                // group's locks before elelocklist is cleared. Those cards stay until the what=2
                // reply arrives.
                beditSearch.setText("");
                elelocklist.clear();
                ResponseGetLockList(item.selgroup.getGroupid());
            }
        }
    };
    public void ResponseGetLockList(long groupid) {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("groupid",groupid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
         String url="http://service.example:8888/MainService.asmx";
         String nameSpace="http://tempuri.org/";
         String methodName="GetLockListForGroup";
        thread.doStart(url,nameSpace,methodName,params);
        // Shown after the thread starts and hidden when handlergz receives any message.
        mprogress.setVisibility(View.VISIBLE);
    }
    /**
     * The first group whose groupup is 0 serves as the hidden root, and its direct children become
     * the top-level nodes. If no group has groupup 0, nothing is added and tView stays null.
     */
    public void filltree() {
        final ViewGroup containerView = (ViewGroup)mActivity.findViewById(R.id.container);
        final TreeNode root = TreeNode.root();
        DataGroup grouproot=null;
        for (DataGroup item : GlobalData.grouplist)
        {
            if(item.getGroupup()==0)
            {
                grouproot=item;
                break;
            }
        }
        if(grouproot!=null){
            for (DataGroup items : GlobalData.grouplist) {
                if(items.getGroupup()==grouproot.getGroupid()){
                    TreeNode noderoot = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_settings,
                            items.getName(), items));
                    addProfileData(noderoot,items.getGroupid(),0);
                    root.addChildren(noderoot);
                }
            }
            tView = new AndroidTreeView(getActivity(), root);
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultViewHolder(IconTreeItemHolder.class);
            tView.setDefaultNodeClickListener(nodeClickListener);
            // The tree view is appended to the activity's container on every call, and each what=1
            // reply makes one call.
            containerView.addView(tView.getView());
            if (!TextUtils.isEmpty(tState)) {
                // Applied after all nodes are added, so the saved expansion can find them.
                tView.restoreState(tState);
            }
        }
    }
    /**
     * Recursively attaches, depth first, every group whose groupup equals groupid, scanning the
     * whole list at each node. The groupup links must not form a cycle, or the recursion never
     * ends. Nodes left without children get the lock icon. For example, top-level A with a child B
     * that has no children: B becomes a lock and A keeps its settings icon.
     */
    private void addProfileData(TreeNode profile,long groupid,int level) {
        level++;
        for(DataGroup item : GlobalData.grouplist){
            if(item.getGroupup()==groupid){
                DataGroup childgroup=item;
                TreeNode subnode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder,
                        childgroup.getName(), childgroup));
                profile.addChildren(subnode);
                addProfileData(subnode,childgroup.getGroupid(),level);
            }
        }
        IconTreeItemHolder.IconTreeItem  temptreeitem = (IconTreeItemHolder.IconTreeItem)profile.getValue();
        if(profile.getChildren().size()==0)
            temptreeitem.icon=R.string.ic_lock;
    }
    /**
     * A one-shot worker: doStart stores the request and starts the thread. A Thread can be started
     * only once, so each request creates a new HttpThread.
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
                // The branch is chosen by the method name. Any other name sends no message.
                if(methodName=="GetGroupListForDepart")
                {
                    SoapObject  result = CallWebService.CallWebService(url, nameSpace , methodName , params);
                    if(null != result){
                        // The shared group list is replaced only when the reply has properties. A
                        // null or empty reply keeps the old list and still sends what=1, so the
                        // tree is built from the previous data.
                        if(result.getPropertyCount()>0) {
                            GlobalData.grouplist.clear();
                            for (int i = 0; i < result.getPropertyCount(); i++) {
                                SoapObject item = (SoapObject) result.getProperty(i);
                                DataGroup tempgroup = new DataGroup(item);
                                GlobalData.grouplist.add(tempgroup);
                            }
                        }
                    }
                    Message message = this.handle
                            .obtainMessage();
                    message.what = 1;
                    this.handle.sendMessage(message);
                }else if(methodName=="GetLockListForGroup"){
                    SoapObject  result = CallWebService.CallWebService(url, nameSpace , methodName , params);
                    // A null or empty reply yields an empty list, which clears the grid.
                    ArrayList<DataLock> templist=new ArrayList<>();
                    if(null != result){
                        if(result.getPropertyCount()>0) {
                            for (int i = 0; i < result.getPropertyCount(); i++) {
                                SoapObject item = (SoapObject) result.getProperty(i);
                                DataLock templock = new DataLock(item);
                                templist.add(templock);
                            }
                        }
                    }
                    Message message = this.handle
                            .obtainMessage();
                    message.what = 2;
                    message.obj=templist;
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

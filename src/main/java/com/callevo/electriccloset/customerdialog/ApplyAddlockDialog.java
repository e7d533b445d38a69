/*
 * Lets the user pick locks from a group tree to add to the host AddApplyActivity's application. On
 * creation a worker thread fetches the department's groups over SOAP into GlobalData.grouplist and
 * posts message 1, which the handler turns into a tree view. Tapping a leaf group posts a
 * lock-list request; the worker keeps only eligible locks and posts them as message 2, which the
 * handler turns into LockCards in the grid. The search box filters the last fetched list, and any
 * worker exception becomes message 9, shown as an error in the host activity.
 */
package com.callevo.electriccloset.customerdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callevo.electriccloset.AddApplyActivity;
import com.callevo.electriccloset.GlobalData;
import com.callevo.electriccloset.R;
import com.callevo.electriccloset.cardui.LockCard;
import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.datatype.DataGroup;
import com.callevo.electriccloset.datatype.DataLock;
import com.callevo.electriccloset.datatype.DataLockKey;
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

public class ApplyAddlockDialog extends DialogFragment {
    /**
     * Unfiltered locks from the last group query, replaced whole in handler case 2 and used as the
     * source for search filtering.
     */
    public ArrayList<DataLock> elelocklist = new ArrayList<>();
    /**
     * Rebuilt on every search keystroke from elelocklist; it never feeds the grid directly, only
     * through cards.
     */
    private ArrayList<DataLock> showelelocklist = new ArrayList<>();//筛选后显示的
    private AndroidTreeView tView;
    /**
     * Cards currently bound to the grid; each LockCard is given both the host activity and this
     * dialog.
     */
    public ArrayList<Card> cards = new ArrayList<>();
    CardGridView gridView = null;
    public CardGridArrayAdapter mCardArrayAdapter = null;
    private ViewGroup containerView;
    private TextView txtlisttitle;
    String selectlinetext = "";//默认选中项
    ProgressBar mprogress;
    BootstrapEditText beditSearch;
    /**
     * Set in onAttach; the worker thread reads its cards to exclude locks already being added, and
     * the handler uses it for error messages and card context.
     */
    private AddApplyActivity addApplyActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //保存父窗体
        addApplyActivity = (AddApplyActivity) activity;
    }

    public static ApplyAddlockDialog newInstance() {

        ApplyAddlockDialog fragment = new ApplyAddlockDialog();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the AlertDialog builder takes the view through setView
        // below.
        View view = inflater.inflate(R.layout.fragment_addapply, null);
        containerView = (ViewGroup) view.findViewById(R.id.container);
        txtlisttitle = (TextView) view.findViewById(R.id.txtlocklist);
        gridView = (CardGridView) view.findViewById(R.id.gridlock);
        mprogress = (ProgressBar) view.findViewById(R.id.progressinstallnew);
        //搜索框
        beditSearch = (BootstrapEditText) view.findViewById(R.id.beditlocksearch);
        beditSearch.clearFocus();
        beditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty query filters by substring; otherwise every fetched lock is shown
                // again.
                if (!s.equals("")) {
                    showelelocklist.clear();
                    for (DataLock item : elelocklist) {
                        // Case-sensitive substring match on name or address, so typing "A1" keeps
                        // a lock whose name is "Gate A12".
                        if (item.getLockname().contains(s) || item.getLockaddr().contains(s)) {
                            showelelocklist.add(item);
                        }
                    }
                    cards.clear();
                    for (DataLock tempdata : showelelocklist) {
                        LockCard tempcard = new LockCard(getActivity(), tempdata, addApplyActivity,ApplyAddlockDialog.this);
                        cards.add(tempcard);
                    }
                } else {
                    cards.clear();
                    for (DataLock tempdata : elelocklist) {
                        LockCard tempcard = new LockCard(getActivity(), tempdata, addApplyActivity,ApplyAddlockDialog.this);
                        cards.add(tempcard);
                    }
                }
                // A new adapter is built and set each time rather than notifying the old one, so
                // the grid always reflects the freshly cleared cards list.
                mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), cards);
                if (gridView != null) {
                    gridView.setAdapter(mCardArrayAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The group request starts before the dialog exists; its reply arrives later on handlergz.
        ResponseGetGroupList();

        AlertDialog dialog = builder.setView(view).create();
        dialog.setCanceledOnTouchOutside(false);//点击空白不消失
        return dialog;
    }

    //服务调用结果处理
    Handler handlergz = new Handler() {
        // Created with the no-argument Handler constructor while the fragment is built, so it
        // binds to that thread's Looper and these callbacks run there rather than on the worker.
        @Override
        public void handleMessage(Message m) {
            // Replies can arrive after the fragment has been detached; views are left untouched in
            // that case.
            if (getActivity() == null)
                return;
            // The progress bar is hidden for every reply kind, including errors.
            mprogress.setVisibility(View.GONE);
            switch (m.what) {
                case 1:
                    filltree();
                    break;
                case 2:
                    //刷新锁列表
                    elelocklist.clear();
                    // The worker always sets obj to an ArrayList<DataLock> for what == 2, which
                    // makes this unchecked cast hold.
                    elelocklist.addAll((ArrayList<DataLock>) m.obj);
                    cards.clear();
                    for (DataLock tempdata : elelocklist) {
                        // Cards here use the activity's base context, while the search path uses
                        // getActivity().
                        LockCard tempcard = new LockCard(addApplyActivity.getBaseContext(), tempdata, addApplyActivity,ApplyAddlockDialog.this);
                        cards.add(tempcard);
                    }
                    mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), cards);
                    if (gridView != null) {
                        gridView.setAdapter(mCardArrayAdapter);
                    }
                    break;
                case 9:
                    addApplyActivity.showMessage("网络数据获取出错,请检查网络状况!", 1);
                    break;
            }
        }
    };

    //查询分组列表
    public void ResponseGetGroupList() {
        // A new thread per request, since a Thread can be started only once.
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // If the login user or its department id is null, the exception is swallowed and the
            // request is still sent without departid.
            params.put("departid", GlobalData.loginuser.getDepartid().trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "GetGroupListForDepart";

        thread.doStart(url, nameSpace, methodName, params);

    }


    //获取分组锁列表
    public void ResponseGetLockList(long groupid) {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("groupid", groupid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = "http://service.example:8888/MainService.asmx";
        String nameSpace = "http://tempuri.org/";
        String methodName = "GetLockListForGroup";

        thread.doStart(url, nameSpace, methodName, params);
        // Shown after the request starts; whichever reply arrives first hides it.
        mprogress.setVisibility(View.VISIBLE);

    }

    //填充树型结构
    public void filltree() {
        TreeNode root = TreeNode.root();
        DataGroup grouproot = null;
        // The first group whose parent id is 0 is the root; if none exists, no tree is built at
        // all.
        for (DataGroup item : GlobalData.grouplist) {
            if (item.getGroupup() == 0) {
                grouproot = item;
                break;
            }
        }

        if (grouproot != null) {
            //循环填充第一级孩子信息
            for (DataGroup items : GlobalData.grouplist) {
                // Only direct children of the root become top-level nodes; the root group itself
                // is not shown.
                if (items.getGroupup() == grouproot.getGroupid()) {
                    TreeNode noderoot = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_settings, items.getName(), items));
                    //递归填充
                    addProfileData(noderoot, items.getGroupid(), 0);
                    root.addChildren(noderoot);
                }
            }

            tView = new AndroidTreeView(getActivity(), root);
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultViewHolder(IconTreeItemHolder.class);
            tView.setDefaultNodeClickListener(nodeClickListener);

            // The tree view is appended to the container, so each additional filltree call adds
            // another tree.
            containerView.addView(tView.getView());

        }
    }

    //递归查询
    private void addProfileData(TreeNode profile, long groupid, int level) {
        DataGroup childgroup;
        level++;
        // Scans the whole group list for children of groupid and recurses into each; the parent
        // links must form a tree, or this recursion never ends.
        for (DataGroup item : GlobalData.grouplist) {
            if (item.getGroupup() == groupid) {
                childgroup = item;
                TreeNode subnode = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, childgroup.getName(), childgroup));
                profile.addChildren(subnode);
                addProfileData(subnode, childgroup.getGroupid(), level);
            }
        }
        //更改结点图标
        IconTreeItemHolder.IconTreeItem temp = (IconTreeItemHolder.IconTreeItem) profile.getValue();
        temp.icon = R.string.ic_lock;

    }

    //树型结构点击响应
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            // The value is the IconTreeItem built in filltree, carrying its DataGroup in selgroup.
            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            //先判断是否有孩子结点，有的话不点击（只有分组）
            if (node.getChildren().size() == 0) {
                //请求服务器刷新
                //先设置标题
                txtlisttitle.setText("锁列表:" + item.selgroup.getName());
                selectlinetext = txtlisttitle.getText().toString().trim();
                // Shows the progress bar and starts a new lock query; its reply replaces the whole
                // list in handler case 2.
                ResponseGetLockList(item.selgroup.getGroupid());
            }

        }
    };

    //服务调用线程
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null, nameSpace = null, methodName = null;
        HashMap<String, Object> params = null;

        //这里参数为接收结果的Handler
        public HttpThread(Handler hander) {
            handle = hander;
        }

        /**
         * Stores the request and starts the thread; calling it twice on one instance throws
         * IllegalThreadStateException.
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
                SoapObject result = null;
                // The request kind is chosen by the method name passed to doStart; any other name
                // sends no message at all.
                if (methodName == "GetGroupListForDepart") {

                    result = CallWebService.CallWebService(url,
                            nameSpace, methodName, params);
                    //转化返回值
                    if (result != null && result.getPropertyCount() > 0) {
                        //清空本地数据
                        GlobalData.grouplist.clear();
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            //注意结点返回值在属性中
                            SoapObject item = (SoapObject) result.getProperty(i);
                            DataGroup tempgroup = new DataGroup(item);
                            GlobalData.grouplist.add(tempgroup);
                        }

                    }

                    //通知界面
                    Message m = handle.obtainMessage();
                    m.what = 1;
                    handle.sendMessage(m);

                } else if (methodName == "GetLockListForGroup") {
                    result = CallWebService.CallWebService(url,
                            nameSpace, methodName, params);
                    //转化返回值
                    ArrayList<DataLock> templist = new ArrayList<>();
                    if (result != null && result.getPropertyCount() > 0) {
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            //注意结点返回值在属性中
                            SoapObject item = (SoapObject) result.getProperty(i);
                            DataLock templock = new DataLock(item);
                            // Only locks whose trimmed state is "正常" are considered.
                            if (templock.getState().trim().equals("正常")) {
                                //额外判断条件(不属于我钥匙所有的,我的申请中没有的，不是在添加集合里的)
                                boolean isfind = false;
                                if (GlobalData.lockkeylist != null) {
                                    for (DataLockKey lockkeyitem : GlobalData.lockkeylist) {
                                        if (lockkeyitem.getKeycode() == templock.getLockcode()) {
                                            isfind = true;
                                        }
                                    }
                                }
                                if (GlobalData.applylist != null) {
                                    for (DataApply applyitem : GlobalData.applylist) {
                                        if (applyitem.getLockcode() == templock.getLockcode()) {
                                            isfind = true;
                                        }
                                    }
                                }
                                // The host activity's card list is read here from the worker
                                // thread.
                                if (addApplyActivity != null) {
                                    for (Card lockcarditem : addApplyActivity.cards) {
                                        // Assumes every card in the host's list is a LockCard;
                                        // another Card type throws and ends in message 9.
                                        LockCard templockcard = (LockCard) lockcarditem;
                                        if (templockcard.lockitem.getLockcode()==templock.getLockcode()) {
                                            isfind = true;
                                        }
                                    }
                                }
                                if (!isfind) {
                                    templist.add(templock);
                                }
                            }
                        }
                    }
                    //通知界面
                    Message m = handle.obtainMessage();
                    m.what = 2;
                    m.obj = templist;
                    handle.sendMessage(m);
                }
            } catch (Exception e) {
                //发生异常
                Message m = handle.obtainMessage();
                m.what = 9;
                handle.sendMessage(m);
            }
        }
    }
}

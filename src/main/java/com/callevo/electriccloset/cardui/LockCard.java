/*
 * Card showing one lock (DataLock) under a UserCardHeader, used in two modes that the constructor
 * chooses. With a MainActivity, a tap replaces the main container with LockContentFragment and
 * adds it to the back stack. For managers, the header menu and a long press call
 * showDeviceScanningDialogInit with "InitLock" or "GetLockLog". With an AddApplyActivity and
 * ApplyAddlockDialog, a tap moves the card into the activity and takes it and its lock out of the
 * dialog's lists. The body shows the lock address.
 */
package com.callevo.electriccloset.cardui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callevo.electriccloset.AddApplyActivity;
import com.callevo.electriccloset.GlobalData;
import com.callevo.electriccloset.LockContentFragment;
import com.callevo.electriccloset.MainActivity;
import com.callevo.electriccloset.R;
import com.callevo.electriccloset.customerdialog.ApplyAddlockDialog;
import com.callevo.electriccloset.datatype.DataLock;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class LockCard extends Card {
    public DataLock lockitem;
    /**
     * Set only by the MainActivity constructor. Whether it is non-null decides the list-mode
     * behavior in init.
     */
    private MainActivity mActivity;
    /**
     * Set together with applyAddlockDialog by the other constructor. The application-mode tap
     * handler uses both.
     */
    private AddApplyActivity addApplyActivity;
    private ApplyAddlockDialog applyAddlockDialog;

    /**
     * Hides the base class's field of the same name. The casts to MainActivity in the menu and
     * long-press handlers use this one, so the context passed in must be a MainActivity there.
     */
    private Context mContext = null;

    public LockCard(Context context, DataLock lockitem,AddApplyActivity addApplyActivity,ApplyAddlockDialog applyAddlockDialog) {
        super(context,R.layout.carddemo_example_inner_content);
        this.lockitem=lockitem;
        mContext = context;
        this.addApplyActivity=addApplyActivity;
        this.applyAddlockDialog=applyAddlockDialog;
        init();
    }
    public LockCard(Context context, DataLock lockitem, MainActivity mainActivity) {
        super(context,R.layout.carddemo_example_inner_content);
        this.lockitem=lockitem;
        mContext = context;
        this.mActivity=mainActivity;
        init();
    }

    /**
     * Which of mActivity and addApplyActivity the constructor set decides which listeners are
     * attached below.
     */
    private void init()
    {
        /*---------------------------------
        *   卡头部渲染项目
        --------------------------------*/
        UserCardHeader header = new UserCardHeader(getContext(),lockitem);

        // The popup menu appears only in list mode and only for managers, as decided when the card
        // is built.
        if(mActivity!=null&&GlobalData.IsManager())
        {
            //卡头部弹出菜单
            header.setPopupMenu(R.menu.poplock,new CardHeader.OnClickCardHeaderPopupMenuListener() {
                @Override
                public void onMenuItemClick(BaseCard card, MenuItem item) {
                    // Items are told apart by their order value, so these cases must match the
                    // orders in the poplock menu resource. Any other item does nothing.
                    switch (item.getOrder())
                    {
                        case 300:
                            ((MainActivity) mContext).showDeviceScanningDialogInit("InitLock",card);

                            break;
                        case 301:
                            ((MainActivity) mContext).showDeviceScanningDialogInit("GetLockLog",card);
                            break;

                    }
                }
            });
        }

        //Set the header
        addCardHeader(header);
        // List mode: tap opens the lock's detail, and long press offers the scan for managers.
        if(mActivity!=null) {
            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    Bundle bundle = new Bundle();
                    // setArguments below runs after newInstance, so this bundle, with the lock
                    // under "lockitem", ends up as the fragment's arguments.
                    bundle.putSerializable("lockitem", lockitem);

                    LockContentFragment fragment =new LockContentFragment();
                    fragment=LockContentFragment.newInstance(lockitem);
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment, "LockContent");
                    // The back stack entry lets a back press return to the lock list.
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            });
            setOnLongClickListener(new OnLongCardClickListener() {
                @Override
                public boolean onLongClick(Card card, View view) {
                    // Non-managers get false, so the long press is not consumed.
                    if(GlobalData.IsManager()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("电房锁:" + lockitem.getLockname().trim());
                        builder.setTitle("确初使化操作");

                        builder.setPositiveButton("初使化",
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) mContext).showDeviceScanningDialogInit("InitLock",card);

                                    }
                                });
                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                        return true;
                    }
                    return false;
                }
            });
        }
        // Application mode: the tap moves this card from the dialog into the activity.
        if(addApplyActivity!=null)
        {
            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    // The card is added to the activity first. It is then removed from the
                    // dialog's card list and lock list, and the adapter is refreshed so it drops
                    // out of the dialog view.
                    LockCard lockcard = (LockCard)card;
                    addApplyActivity.AddCardItem(lockcard);
                    applyAddlockDialog.cards.remove(card);
                    applyAddlockDialog.elelocklist.remove(lockcard.lockitem);
                    applyAddlockDialog.mCardArrayAdapter.notifyDataSetChanged();
                }
            });
        }

    }


    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // The body text is the lock's address, and binding is skipped when no inner view is given.
        if (view!= null)
        {
            TextView content =(TextView) view.findViewById(R.id.txtlockcardcotent);
            content.setText(lockitem.getLockaddr());

        }
    }

}

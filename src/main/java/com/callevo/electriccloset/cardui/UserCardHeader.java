/*
 * Card header for a DataLock that shows the lock name on a background color chosen from the lock's
 * trimmed state. The color is picked once in the constructor and applied on each bind.
 */
package com.callevo.electriccloset.cardui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callevo.electriccloset.R;
import com.callevo.electriccloset.datatype.DataLock;

import it.gmariotti.cardslib.library.internal.CardHeader;

public class UserCardHeader extends CardHeader {

    private DataLock lockitem=null;
    /**
     * Color resource id used as the header background. It is public, so others can read it.
     */
    public int headercolor=0;


    //Specify header's layout
    public UserCardHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public UserCardHeader(Context context, DataLock lockitem) {
        this(context, R.layout.carddemo_example_card1_header_layout);
        this.lockitem=lockitem;
        // Default for any state not listed below. Only "正常" changes it to R.color.info; the other
        // listed states keep this value.
        headercolor=R.color.lock_no_init;
        // A null state throws NullPointerException at trim, before the switch is reached.
        switch (lockitem.getState().trim())
        {
            case "新增":
                headercolor=R.color.lock_no_init;
                break;
            case "正常":
                headercolor=R.color.info;
                break;
            case "更改地段":
                headercolor=R.color.lock_no_init;
                break;
        }

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        // With no view, nothing is bound and the header keeps its layout defaults.
        if (view!= null)
        {
            //Retrieve text view and set text
            TextView textView = (TextView)view.findViewById(R.id.text_stockindex_name);
            if (textView != null)
                textView.setText(lockitem.getLockname());
            FrameLayout frmheader=(FrameLayout)view.findViewById(R.id.card_header_inner_frame_customer);
            // headercolor is a resource id, not a color value, so it goes through
            // setBackgroundResource.
            frmheader.setBackgroundResource(headercolor);

        }
    }


}

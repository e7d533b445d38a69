/*
 * Card for the cardslib library that shows either a granted key (DataLockKey) or a key application
 * (DataApply). The constructor that is called decides which of the two fields is set, and the
 * other stays null. Binding fills the title, the start and end times and the target path. It also
 * shows a badge when the validity window does not contain the current time, or when an
 * application's state is a refusal. A long press toggles the selected flag and recolors the title,
 * which binding stores, so the card must be bound before it is long-pressed. Only key cards open a
 * details dialog on tap.
 */
package com.callevo.electriccloset.cardui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevo.electriccloset.R;
import com.callevo.electriccloset.customerdialog.CustomDialog;
import com.callevo.electriccloset.datatype.DataApply;
import com.callevo.electriccloset.datatype.DataLockKey;

import it.gmariotti.cardslib.library.internal.Card;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ColorCard extends Card {

        /**
         * getTitle and setTitle are overridden to read and write mTitle. count only backs its own
         * getter and setter.
         */
        protected int count;
        protected String mTitle;
        /**
         * Captured in setupInnerViewElements and recolored by the long-press handler, so it is
         * null until the card has been bound.
         */
        private TextView title;
        private Context context =null;
        /**
         * Public flag flipped by each long press, so other code can read which cards are marked.
         */
        public boolean selected = false;

        public DataApply applyKey;
        public DataLockKey lockKey;

    public ColorCard(Context context,DataApply applykey) {
        super(context,R.layout.colorcard_ui);
        this.applyKey = applykey;
        this.context=context;
        init();
    }

    public ColorCard(Context context,DataLockKey lockKey)
    {
        super(context,R.layout.colorcard_ui);
        this.lockKey = lockKey;
        this.context=context;
        init();
    }
    /**
     * Runs after the constructor has stored the data, so the lockKey check is meaningful. A card
     * built from a DataApply gets no click listener, only the long-press one.
     */
    private void init()
    {
        if (lockKey != null) {
            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    CustomDialog.Builder builder=new CustomDialog.Builder(context);
                    builder.setMessage(lockKey.ToString());
                    builder.setTitle(lockKey.getKeyname());
                    // The card's background resource id is handed to the dialog builder as the
                    // title color.
                    builder.setTitleColor(card.getBackgroundResourceId());
                    builder.setPositiveButton("关闭",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                }
            });
        }
        setOnLongClickListener(new OnLongCardClickListener() {
            @Override
            public boolean onLongClick(Card card, View view) {
                selected = !selected;
                if (selected) {
                    // Red marks a selected card, and white is set again on deselect.
                    title.setTextColor(Color.parseColor("#CC0000"));
                } else {
                    title.setTextColor(Color.parseColor("#FFFFFF"));
                }
                return true;
            }
        });
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        // Views are looked up on parent. title is kept in the field so the long-press handler can
        // reach it.
        title=(TextView) parent.findViewById(R.id.txt_colorcard);
        TextView txtstart=(TextView) parent.findViewById(R.id.txt_start);
        TextView txtend=(TextView) parent.findViewById(R.id.txt_end);
        TextView txtcontent=(TextView) parent.findViewById(R.id.txt_content);
        ImageView imgattrib=(ImageView)parent.findViewById(R.id.imgkeyattrib);
        // A reused view may still show the badge of the card bound to it before.
        imgattrib.setVisibility(View.GONE);
        // A single "now" is taken per bind and used for every range check, so the badge reflects
        // the time of the last bind.
        Date nowdate=new Date();

        if(lockKey!=null) {
            if (title != null) {
                title.setText(lockKey.getKeyname());
            }
            if (txtstart != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                txtstart.setText(sdf.format(lockKey.getStarttime()));
            }
            if (txtend != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                txtend.setText(sdf.format(lockKey.getEndtime()));
            }
            if (txtcontent != null) {
                txtcontent.setText(String.format("目标电房:%s", lockKey.getPathstring()));

            }
            // Shows the expired badge when start is after now or end is before now. Example: start
            // 10:00, end 12:00, now 13:00 gives end < now, so the badge shows. A start or end
            // equal to now counts as valid.
            if(lockKey.getStarttime().getTime()>nowdate.getTime()||lockKey.getEndtime().getTime()<nowdate.getTime())
            {
                imgattrib.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.expried));
                imgattrib.setVisibility(View.VISIBLE);
            }
        }
        // Each constructor sets only one of the two data fields, so only one of these two blocks
        // runs for a given card.
        if(applyKey!=null) {
            if (title != null) {
                title.setText(applyKey.getKeyname());
            }
            if (txtstart != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                txtstart.setText(sdf.format(applyKey.getStart()));
            }
            if (txtend != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                txtend.setText(sdf.format(applyKey.getEnd()));
            }
            if (txtcontent != null) {
                txtcontent.setText(String.format("目标电房:%s", applyKey.getPathstring()));

            }
            if(applyKey.getStart().getTime()>nowdate.getTime()||applyKey.getEnd().getTime()<nowdate.getTime())
            {
                imgattrib.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.expried));
                imgattrib.setVisibility(View.VISIBLE);
            }
            // This check runs after the expiry check, so an application that is both refused and
            // out of range ends up showing the refuse image. The state is trimmed before it is
            // compared.
            if(applyKey.getState().trim().equals("拒绝"))
            {
                imgattrib.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.refuse));
                imgattrib.setVisibility(View.VISIBLE);
            }

        }
    }


        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public void setTitle(String titel) {
            this.mTitle=titel;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }


}

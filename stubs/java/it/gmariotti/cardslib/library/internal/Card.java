// Stand-in for cardslib's it.gmariotti.cardslib.library.internal.Card (library not served): written
// from this app's callers; a card's view is a vertical LinearLayout holding its header's view and
// a frame with its inner layout, built in code so the stand-in needs no resources of its own.
// Binding calls setupInnerViewElements of the header and the card, sets the background resource,
// and hands clicks and long clicks on the card's view to the caller's listeners.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class Card extends BaseCard {

	public interface OnCardClickListener {
		void onClick(Card card, View view);
	}

	public interface OnLongCardClickListener {
		boolean onLongClick(Card card, View view);
	}

	protected CardHeader mCardHeader;
	protected int mBackgroundResourceId;
	protected OnCardClickListener mOnClickListener;
	protected OnLongCardClickListener mOnLongClickListener;
	// The view last built for this card, rebound by notifyDataSetChanged.
	private LinearLayout mCardView;
	private FrameLayout mInnerFrame;
	private View mInnerView;

	public Card(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	public void addCardHeader(CardHeader header) {
		mCardHeader = header;
		if (header != null) {
			header.mParentCard = this;
		}
	}

	public CardHeader getCardHeader() {
		return mCardHeader;
	}

	public int getBackgroundResourceId() {
		return mBackgroundResourceId;
	}

	public void setBackgroundResourceId(int backgroundResourceId) {
		mBackgroundResourceId = backgroundResourceId;
	}

	public void setOnClickListener(OnCardClickListener listener) {
		mOnClickListener = listener;
	}

	public void setOnLongClickListener(OnLongCardClickListener listener) {
		mOnLongClickListener = listener;
	}

	/**
	 * Binds the card's view again, e.g. after its data or its header's colour changed.
	 */
	public void notifyDataSetChanged() {
		if (mCardView != null) {
			bindView();
		}
	}

	/**
	 * The card's view for a list: convertView again if it is this card's view, else a new one.
	 */
	View getView(View convertView, ViewGroup parent) {
		if (convertView == null || convertView != mCardView) {
			mCardView = new LinearLayout(parent.getContext());
			mCardView.setOrientation(LinearLayout.VERTICAL);
			if (mCardHeader != null) {
				mCardView.addView(mCardHeader.buildView(mCardView));
			}
			mInnerFrame = new FrameLayout(parent.getContext());
			mCardView.addView(mInnerFrame);
			mInnerView = inflateInnerView(mInnerFrame);
		}
		bindView();
		return mCardView;
	}

	private void bindView() {
		if (mBackgroundResourceId != 0) {
			mCardView.setBackgroundResource(mBackgroundResourceId);
		}
		if (mCardHeader != null) {
			mCardHeader.bindView();
		}
		setupInnerViewElements(mInnerFrame, mInnerView);
		if (mOnClickListener != null) {
			mCardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnClickListener.onClick(Card.this, v);
				}
			});
		}
		if (mOnLongClickListener != null) {
			mCardView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return mOnLongClickListener.onLongClick(Card.this, v);
				}
			});
		}
	}
}

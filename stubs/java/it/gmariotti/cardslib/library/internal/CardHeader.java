// Stand-in for cardslib's it.gmariotti.cardslib.library.internal.CardHeader (library not served):
// written from this app's callers; the header of a Card, built from its own inner layout, with an
// optional overflow button opening a PopupMenu whose item clicks reach the caller's listener
// together with the card the header belongs to.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class CardHeader extends BaseCard {

	public interface OnClickCardHeaderPopupMenuListener {
		void onMenuItemClick(BaseCard card, MenuItem item);
	}

	Card mParentCard;
	private int mPopupMenu;
	private OnClickCardHeaderPopupMenuListener mPopupMenuListener;
	private FrameLayout mFrame;
	private View mInnerView;

	public CardHeader(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	/**
	 * Shows an overflow button opening menuRes; a chosen item is passed to listener with the card.
	 */
	public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener) {
		mPopupMenu = menuRes;
		mPopupMenuListener = listener;
	}

	/**
	 * Builds the header's view: its inner layout, and the overflow button over its end when a popup
	 * menu is set.
	 */
	View buildView(ViewGroup parent) {
		mFrame = new FrameLayout(parent.getContext());
		mInnerView = inflateInnerView(mFrame);
		if (mPopupMenu != 0) {
			final ImageButton button = new ImageButton(parent.getContext());
			button.setImageResource(android.R.drawable.ic_menu_more);
			button.setBackground(null);
			button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupMenu(v);
				}
			});
			mFrame.addView(button);
		}
		return mFrame;
	}

	void bindView() {
		setupInnerViewElements(mFrame, mInnerView);
	}

	private void showPopupMenu(View anchor) {
		PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
		popup.getMenuInflater().inflate(mPopupMenu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mPopupMenuListener != null) {
					mPopupMenuListener.onMenuItemClick(mParentCard, item);
				}
				return true;
			}
		});
		popup.show();
	}
}

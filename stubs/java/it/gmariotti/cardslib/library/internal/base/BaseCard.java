// Stand-in for cardslib's it.gmariotti.cardslib.library.internal.base.BaseCard (library not served):
// written from this app's callers; what a card and its header share: the context, a title, the inner
// layout id, and setupInnerViewElements, called each time the inner layout's view is bound.
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseCard {
	protected Context mContext;
	protected int mInnerLayout;
	protected String mTitle;

	public BaseCard(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	public Context getContext() {
		return mContext;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Fills the views of the inner layout; parent is the frame that holds view.
	 */
	public void setupInnerViewElements(ViewGroup parent, View view) {
	}

	/**
	 * Inflates the inner layout with parent's context and adds it to parent.
	 */
	protected View inflateInnerView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(mInnerLayout, parent, false);
		parent.addView(view);
		return view;
	}
}

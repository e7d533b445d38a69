// Stand-in for cardslib's it.gmariotti.cardslib.library.view.CardGridView (library not served):
// written from this app's callers, which inflate it from layouts and give it a CardGridArrayAdapter;
// a plain GridView.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CardGridView extends GridView {

	public CardGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

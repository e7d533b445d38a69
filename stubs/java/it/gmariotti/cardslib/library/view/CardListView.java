// Stand-in for cardslib's it.gmariotti.cardslib.library.view.CardListView (library not served):
// written from this app's callers, which inflate it from layouts and give it a CardArrayAdapter; a
// plain ListView.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CardListView extends ListView {

	public CardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

// Stand-in for cardslib's it.gmariotti.cardslib.library.internal.CardGridArrayAdapter (library not
// served): written from this app's callers; an ArrayAdapter over the caller's own list of cards (so
// adding or removing cards and calling notifyDataSetChanged shows the change), each cell being the
// card's view.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CardGridArrayAdapter extends ArrayAdapter<Card> {

	public CardGridArrayAdapter(Context context, List<Card> cards) {
		super(context, 0, cards);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}
}

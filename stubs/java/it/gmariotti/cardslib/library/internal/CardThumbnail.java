// Stand-in for cardslib's it.gmariotti.cardslib.library.internal.CardThumbnail (library not served):
// written from this app's callers, which only subclass it (no card adds a thumbnail), so it is a
// BaseCard without an inner layout.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class CardThumbnail extends BaseCard {

	public CardThumbnail(Context context) {
		super(context, 0);
	}
}

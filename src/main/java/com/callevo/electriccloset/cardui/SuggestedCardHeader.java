/*
 * Card header that inflates its inner header layout and writes the stored title into the
 * text_suggested_card1 view when the inner views are set up.
 */
package com.callevo.electriccloset.cardui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callevo.electriccloset.R;

import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Card header
 */
public class SuggestedCardHeader extends CardHeader {
	String title;
/**
 * The constructor that takes a layout id leaves title null, so the text view then shows empty
 * text.
 */
public SuggestedCardHeader(Context context,String title) {
  this(context, R.layout.carddemo_suggested_header_inner);
  this.title = title;
}

public SuggestedCardHeader(Context context, int innerLayout) {
  super(context, innerLayout);
}

@Override
public void setupInnerViewElements(ViewGroup parent, View view) {
  //Retrieve TextViews
  if (view != null) {
    TextView t1 = (TextView) view.findViewById(R.id.text_suggested_card1);
    if (t1 != null)
      t1.setText(title);
  }
}
}

/*
 * Builds a vertical, clickable and focusable LinearLayout that shows an ImageView above a
 * horizontally centred TextView, on a background colour taken from resources.
 */
package com.callevo.electriccloset.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callevo.electriccloset.R;

public class CustomImageButton extends LinearLayout {
	private ImageView imageViewbutton;
	private TextView textView;

	public CustomImageButton(Context context, AttributeSet attribute) {
		super(context, attribute);
		// Both children are built from the same AttributeSet, so each child applies whichever of
		// the layout's XML attributes it understands. The 5 passed to setPadding is in pixels.
		imageViewbutton = new ImageView(context, attribute);
		imageViewbutton.setPadding(0, 5, 0, 0);
		textView = new TextView(context, attribute);
	    textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setPadding(0, 5, 0, 0);
		// The text size is set in scaled pixels, so it follows the user's font-size setting.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		this.setClickable(true);
		this.setFocusable(true);
		this.setBackgroundColor(getResources().getColor(R.color.colorfragmentback));
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(imageViewbutton);
		this.addView(textView);
	}
}

/*
 * A date picker dialog that keeps its default title when the given title is blank, and that sets
 * the shared GlobalData.isshow flag to false when the dialog stops.
 */
package com.callevo.electriccloset.utility;

import android.app.DatePickerDialog;
import android.content.Context;

import com.callevo.electriccloset.GlobalData;

public class MyDatePickerDialog extends DatePickerDialog {
	public MyDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth,String title) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		// The title must not be null; a title of only spaces trims to empty and is ignored.
		if(!title.trim().equals("")){
			this.setTitle(title);
		}
	}

	protected void onStop() {   
    	GlobalData.isshow=false;
	 }  
}

/*
 * A time picker dialog that passes its arguments straight to TimePickerDialog and sets the shared
 * GlobalData.isshow flag to false when the dialog stops.
 */
package com.callevo.electriccloset.utility;

import android.app.TimePickerDialog;
import android.content.Context;

import com.callevo.electriccloset.GlobalData;

public class MyTimePickerDialog extends TimePickerDialog {

	public MyTimePickerDialog(Context context,  OnTimeSetListener callBack, int hourofday,
			int minute, boolean is24HourView) {
		super(context, callBack, hourofday, minute, is24HourView);
	}

	
	/**
	 * The same flag reset as in the date picker dialog.
	 */
	protected void onStop() {   
    	GlobalData.isshow=false;
	 }
}

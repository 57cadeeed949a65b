package com.mellera.miroid.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.mellera.miroid.R;

/**
 * A modal, non-cancelable dialog showing the progress overlay layout.
 */
public class ProgressOverlay extends Dialog {

	/**
	 * Constructs a progress overlay which is based on the progressoverlay.xml
	 * 
	 * @param context
	 *            - A context
	 * @param styleID
	 *            - the style
	 */
	public ProgressOverlay(Context context, int styleID) {
		super(context, styleID);

		// The title feature is requested before setContentView. Because the dialog is not
		// cancelable, Back does not close it and code must dismiss it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.progressoverlay);
		setCancelable(false);
	}

}

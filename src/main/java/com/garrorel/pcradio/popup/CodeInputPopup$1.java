/*
 * Submit-click handler: it reads etCode from the popup's contentView, passes the trimmed text to
 * the listener, then dismisses the popup. Both fields must be set before a click arrives.
 */
package com.garrorel.pcradio.popup;

import android.view.View;
import android.widget.EditText;

import com.garrorel.pcradiopd.R;

class CodeInputPopup$1 implements View.OnClickListener {
	CodeEnteredListener val$listener;
	CodeInputPopup val$popup;
	
	@Override
	public void onClick(View v) {
		EditText etInput = (EditText) val$popup.contentView.findViewById(R.id.etCode);
		String code = etInput.getText().toString();
		val$listener.onCodeEntered(code.trim());
		val$popup.dismiss();
	}
}

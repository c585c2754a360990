/*
 * Popup whose package-level contentView is read by the code-submit click handler.
 */
package com.garrorel.pcradio.popup;

import android.view.View;

public class CodeInputPopup extends BasePopup {
	View contentView;
	
	protected CodeInputPopup() {
		super(null);
	}
}

/*
 * Callback that receives the code a user submits, already trimmed by the click handler that calls
 * it.
 */
package com.garrorel.pcradio.popup;

public interface CodeEnteredListener 
{
	public void onCodeEntered(String code);
}

/*
 * Wraps a PopupWindow tied to an anchor view and holds the setup shared by the app's popups.
 * Subclasses call setContentView, then prepareWindow before showing. prepareWindow requires the
 * content view, runs the onPreShow hook, and then applies size, background, touch, focus and
 * input-method settings. A touch outside the window dismisses it, through the interceptor
 * installed in the constructor.
 */
package com.garrorel.pcradio.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	protected final PopupWindow popupWindow;
	protected final View anchorView;
	protected final WindowManager windowManager;

	/**
	 * Kept so prepareWindow can check that it was set and apply it again.
	 */
	private View contentView;
	
	/**
	 * While this is null, prepareWindow installs an empty BitmapDrawable as the background.
	 */
	private Drawable background = null;
	
	/**
	 * init runs at the end of this constructor, before any subclass constructor body, so an
	 * override cannot rely on fields the subclass sets.
	 */
	public BasePopup(View anchor) {
		this.anchorView = anchor;
		this.popupWindow = new PopupWindow(anchor.getContext());

		// when a touch event happens outside of the window
		// make the window go away
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// After dismissing, ACTION_OUTSIDE is consumed; every other touch returns false
				// and goes on to the window as usual.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);

		init();
	}
	
	public void setContentView(View contentView) {
		this.contentView = contentView;
		this.popupWindow.setContentView(contentView);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.popupWindow.setOnDismissListener(onDismissListener);
	}

	protected void init() {
	}

	protected void onPreShow() {
	}

	protected void prepareWindow() {
		if(contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onPreShow();

		if(background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Outside touches must be enabled for the window to deliver ACTION_OUTSIDE to the
		// interceptor.
		popupWindow.setOutsideTouchable(true);

		popupWindow.setContentView(contentView);
		// Lets the popup take keyboard input, which an editable field in the content needs.
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}

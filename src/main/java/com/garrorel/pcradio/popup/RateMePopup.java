/*
 * Shows a centred rating prompt and records in the PCRadio preferences, under lastRemind, when the
 * user was last asked. Rate runs the caller's listener and stores -1, cancel also stores -1, and
 * remind stores the current time. Every close, including a touch outside the window, reaches
 * onDismiss. onDismiss replaces any stored value other than -1 with the current time.
 */
package com.garrorel.pcradio.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garrorel.pcradiopd.R;

public class RateMePopup extends BasePopup implements PopupWindow.OnDismissListener {
    private final View anchorView;
    private final View popupView;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The same PCRadio file that SettingsFragment uses; lastRemind holds either -1 or a
     * System.currentTimeMillis value.
     */
    SharedPreferences preferences;

    public RateMePopup(View anchor, final View.OnClickListener listener) {
        super(anchor);
        this.anchorView = anchor;

        context = anchorView.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.rate_me_popup, null);

        preferences = context.getSharedPreferences("PCRadio", Context.MODE_PRIVATE);

        setContentView(popupView);

        popupView.findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);

                // apply updates the in-memory preferences at once, so onDismiss, triggered by the
                // dismiss call below, already reads -1.
                preferences.edit().putLong("lastRemind", -1).apply();

                RateMePopup.this.dismiss();
            }
        });

        popupView.findViewById(R.id.btnRemind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onDismiss then overwrites this with a slightly later time, because the stored
                // value is not -1.
                preferences.edit().putLong("lastRemind", System.currentTimeMillis()).apply();
                RateMePopup.this.dismiss();
            }
        });

        popupView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.edit().putLong("lastRemind", -1).apply();
                RateMePopup.this.dismiss();
            }
        });

        // The popup listens to its own dismissal, so onDismiss runs after every button handler
        // calls dismiss; it keeps the -1 that Rate and cancel store.
        setOnDismissListener(this);
    }

    /**
     * Same display steps as the other popups: wrap-content layout params, prepareWindow, then a
     * centred show in the anchor's window.
     */
    public void show() {
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        prepareWindow();
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popup_animation);

        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * Example: with no lastRemind stored, getLong returns the default 0, which is not -1, so a
     * dismissal by an outside touch stores the current time, just as remind would.
     */
    @Override
    public void onDismiss() {
        if (preferences.getLong("lastRemind", 0) != -1)
            preferences.edit().putLong("lastRemind", System.currentTimeMillis()).apply();
    }
}

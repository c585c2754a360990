/*
 * Shows a centred popup that offers a single purchase button, using BasePopup's window. The
 * constructor inflates the layout and installs it as content. It wires the Google purchase button
 * to run the caller's listener and then close the popup, and it hides the site-purchase and
 * code-entry buttons. show must follow construction; it prepares the window and displays it.
 */
package com.garrorel.pcradio.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrorel.pcradiopd.R;

public class ActivationPopup extends BasePopup {
    private final View anchorView;
    private final View popupView;
    private final LayoutInflater inflater;
    private final Context context;

    public ActivationPopup(View anchor, final View.OnClickListener listener) {
        super(anchor);
        this.anchorView = anchor;

        context = anchorView.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.activation_popup, null);

        setContentView(popupView);

        popupView.findViewById(R.id.btnBuyGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's listener runs before dismiss, so it receives the clicked view while
                // the popup is still open.
                listener.onClick(view);
                ActivationPopup.this.dismiss();
            }
        });

        // Visibility is set here whatever the layout's defaults are, leaving btnBuyGoogle as the
        // only button offered.
        popupView.findViewById(R.id.btnBuyGoogle).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.btnBuySite).setVisibility(View.GONE);
        popupView.findViewById(R.id.btnInputCode).setVisibility(View.GONE);
    }

    public void show() {
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        int x = location[0] + (anchorView.getWidth() / 2) - (popupView.getMeasuredWidth() / 2);
        int y = location[1] + (anchorView.getHeight() / 2);


        prepareWindow();
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popup_animation);

        // Gravity.CENTER with zero offsets centres the popup in the window that holds the anchor;
        // the anchor only identifies that window.
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }
}

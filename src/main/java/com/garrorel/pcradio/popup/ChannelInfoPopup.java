/*
 * Shows a centred popup with a radio channel's logo and description. The constructor inflates the
 * layout and sets it as content. It asks the shared ImageLoader to load channel.logo into the
 * image view with the app's display options, and fills the flowing text view with channel.desc,
 * using the text size and colour from resources. show then prepares the window and displays it
 * over the anchor's window.
 */
package com.garrorel.pcradio.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrorel.pcradio.MyApp;
import com.garrorel.pcradio.data.RadioChannel;
import com.garrorel.pcradiopd.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.deanwild.flowtextview.FlowTextView;

public class ChannelInfoPopup extends BasePopup {
    private final View anchorView;
    private final View popupView;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * channel must be non-null. Its logo and desc are read only here, so later changes to the
     * channel do not reach a popup that is already built.
     */
    public ChannelInfoPopup(View anchor, RadioChannel channel) {
        super(anchor);
        this.anchorView = anchor;

        context = anchorView.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.channel_info_popup, null);

        setContentView(popupView);

        // ImageLoader loads the image asynchronously, so the popup can appear before the logo
        // does.
        ImageLoader.getInstance().displayImage(channel.logo, ((ImageView) popupView.findViewById(R.id.ivImage)), MyApp.getInstance().displayImageOptions);
        ((FlowTextView)popupView.findViewById(R.id.tvInfo)).setText(channel.desc);
        ((FlowTextView)popupView.findViewById(R.id.tvInfo)).setTextSize(context.getResources().getDimension(R.dimen.text_size));
        ((FlowTextView)popupView.findViewById(R.id.tvInfo)).setTextColor(context.getResources().getColor(R.color.channel_text));
    }

    /**
     * Layout params are set before prepareWindow, so the content view wraps its contents.
     */
    public void show() {
        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        prepareWindow();
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popup_animation);

        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }
}

package app.radio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garrorel.pcradiopd.R;

public class ChannelImages {
	/**
	 * Returns a bitmap of exactly width x height holding the image centred and scaled to fit, or
	 * the launcher icon when image is null.
	 */
	public static Bitmap createSquareIcon(Context context, Bitmap image, int height, int width) {
		if (image == null)
			image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
		float w = image.getWidth() * scale, h = image.getHeight() * scale;
		RectF dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		new Canvas(result).drawBitmap(image, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}

package com.alvolio.patchapp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap compositing helpers.
 */
public class ImageHelper {

	/**
	 * Returns a copy of base with overlay drawn centred on it, scaled to percent of base's width
	 * (aspect kept).
	 */
	public static Bitmap overlay(Bitmap base, Bitmap overlay, int percent) {
		Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
		int width = Math.max(1, base.getWidth() * percent / 100);
		int height = Math.max(1, overlay.getHeight() * width / overlay.getWidth());
		int left = (base.getWidth() - width) / 2;
		int top = (base.getHeight() - height) / 2;
		new Canvas(result).drawBitmap(overlay, null, new Rect(left, top, left + width, top + height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * Returns a copy of bitmap whose corners are rounded with the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}

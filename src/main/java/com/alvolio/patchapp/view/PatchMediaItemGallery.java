/*
 * Gallery that slows flings by dividing each velocity by an integer throttle, which comes from XML
 * attributes or the setters.
 */
package com.alvolio.patchapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;

import java.security.InvalidParameterException;

public class PatchMediaItemGallery extends Gallery {
	private static final String LOG_TAG = "PatchMediaItemGallery";

	/**
	 * Divisor for the horizontal fling velocity; 1 leaves flings unchanged, and the one-argument
	 * constructor keeps this default.
	 */
	private int x_throttle = 1;
	private int y_throttle = 1;
	
	public PatchMediaItemGallery(Context context) {
		super(context);
	}

	public PatchMediaItemGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		getVelocityAttributes(context, attrs, 0);
	}

	public PatchMediaItemGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getVelocityAttributes(context, attrs, defStyle);
	}
	
	/**
	 * Index 0 of the styleable holds the X throttle and index 1 the Y throttle, each 1 when
	 * absent; recycle returns the TypedArray to the framework.
	 */
	private void getVelocityAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_alvolio_patchapp_view_PatchMediaItemGallery, defStyle, 0);

		x_throttle = a.getInt(0, 1);
		y_throttle = a.getInt(1, 1);


		a.recycle();
	}




	/**
	 * The float velocities are divided by the integer throttles: with x_throttle 3, a fling of
	 * 1500 becomes 500 before Gallery computes the scroll.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		PatchLogger.d(LOG_TAG, String.format("onFling before: %s / %s  after: %s / %s", velocityX, velocityY, (velocityX/x_throttle), (velocityY/y_throttle)));
		
		return super.onFling(e1, e2, velocityX/x_throttle, velocityY/y_throttle);
	}

	public int getX_throttle() {
		return x_throttle;
	}

	/**
	 * Rejects zero and negative values, which would make the fling velocity infinite or reverse
	 * it.
	 */
	public void setX_throttle(int x_throttle) {
		if (x_throttle <= 0) {
			throw new InvalidParameterException("Velocity X throttle cannot be less than or equal to zero.");
		}
		
		this.x_throttle = x_throttle;
	}

	public int getY_throttle() {
		return y_throttle;
	}

	/**
	 * Same rule as the X setter, applied to the vertical divisor.
	 */
	public void setY_throttle(int y_throttle) {
		if (y_throttle <= 0) {
			throw new InvalidParameterException("Velocity Y throttle cannot be less than or equal to zero.");
		}
		
		this.y_throttle = y_throttle;
	}
}

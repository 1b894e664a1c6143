/*
 * ImageView that drops its drawables when detached and records this in the public isRecycled flag,
 * which LoadingImageView reads and clears.
 */
package com.alvolio.patchapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvolio.android.library.logging.PatchLogger;

public class PatchImageView extends ImageView {
	private static final String LOG_TAG = "PatchImageView"; 
	public boolean isRecycled;
	public PatchImageView(Context context) {
		super(context);
	}
	public PatchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PatchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Frees the current bitmap's pixels; the drawable must be a BitmapDrawable or null, and the
	 * view needs a new image before it is drawn again.
	 */
	public void recycleBitmap(){
		BitmapDrawable bd = (BitmapDrawable) getDrawable();
        if (bd!=null){
            Bitmap bm = bd.getBitmap();
            if (bm!=null){
                bm.recycle();
            }
        }
	}
	
	@Override
    protected void onDetachedFromWindow(){
    	PatchLogger.d(LOG_TAG, "PatchImageView: detached from window");
    	// Drop drawable references so their bitmaps can be freed
    	setImageDrawable(null);
    	setBackgroundDrawable(null);
    	super.onDetachedFromWindow();
    	// Set after the super call, so the flag marks a view whose images are already dropped.
    	isRecycled = true;
    }

}

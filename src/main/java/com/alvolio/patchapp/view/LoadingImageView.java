/*
 * Image holder built on ViewSwitcher that toggles between a PatchImageView, added as child 0, and
 * a centered spinner, the tagged loader added as child 1. The constructors differ only in how the
 * image view is made; each then calls initImageView to add both children in that order. The image
 * setters forward to the inner view and clear its isRecycled flag, which PatchImageView sets on
 * detach, so getIsRecycled tells whether an image must be set again. The enabled, listener and
 * memCache values are only stored here for callers to read.
 */
package com.alvolio.patchapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

public class LoadingImageView extends ViewSwitcher {
    /**
     * The loader is recognised by this tag, which lets showImage and showLoader check which child
     * is current.
     */
    private static final String LOADER_TAG = "loader";
    private ProgressBar progressBar;
    private ViewGroup loader;
    private PatchImageView imageView;
    private boolean enabled = true;
    private LoadingImageViewListener listener;
    private boolean memCache = true;
    
    public LoadingImageView(Context context) {
        super(context);
        imageView = new PatchImageView(context);
        initImageView(context);
    }
    
    public LoadingImageView(Context context, int attr) {
        super(context);
        imageView = new PatchImageView(context,null,attr);
        initImageView(context);
    }
    
    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new PatchImageView(context,attrs);
        initImageView(context);
    }
    
    /**
     * Wraps an image view that has already been built; it is added as a child here, so it must not
     * already have a parent.
     */
    public LoadingImageView(Context context, PatchImageView i){
        super(context);
        imageView = i;
        initImageView(context);
    }

    /**
     * Order matters: the image is added first, so it is the child ViewSwitcher shows at the start,
     * and the loader second.
     */
    public void initImageView(Context context) {
        loader = new FrameLayout(getContext());
        loader.setTag(LOADER_TAG);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        loader.addView(progressBar, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        
        addView(imageView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(loader, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    
    public boolean getIsRecycled(){
        return imageView.isRecycled;
    }
    
    public PatchImageView getImageView() {
        return imageView;
    }
    
    public void setImageResource(int res){
        getImageView().setImageResource(res);
        imageView.isRecycled = false;
    }
    public void setScaleType(ImageView.ScaleType type){
        imageView.setScaleType(type);
    }
    public void setImageBitmap(Bitmap b){
        imageView.setImageBitmap(b);
        imageView.isRecycled = false;
    }
    public Drawable getDrawable(){
        return imageView.getDrawable();
    }
    public void setImageDrawable(Drawable d){
        imageView.setImageDrawable(d);
        imageView.isRecycled = false;
    }
    /**
     * With two children showNext toggles between them; the tag check turns the call into a no-op
     * when the image is already showing.
     */
    public void showImage(){
        if (LOADER_TAG.equals(getCurrentView().getTag())){
            showNext();
        }
    }
    /**
     * Mirror of showImage: switches only when the image is the current child, so repeated calls
     * keep the spinner showing.
     */
    public void showLoader(){
        if (!LOADER_TAG.equals(getCurrentView().getTag())){
            showNext();
        }
    }
    /**
     * Stores the flag only; this override does not change the view's framework enabled state.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public LoadingImageViewListener getListener() {
        return listener;
    }
    public void setListener(LoadingImageViewListener listener) {
        this.listener = listener;
    }
    public boolean isMemCache() {
        return memCache;
    }
    public void setMemCache(boolean memCache) {
        this.memCache = memCache;
    }

    /**
     * Hook that receives a bitmap and returns the bitmap to use in its place.
     */
    public static interface LoadingImageViewListener{
        public Bitmap onBitmapReady(Bitmap in);
    }
}

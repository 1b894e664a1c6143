/*
 * Frame layout that shows one of its inflated children at a time, chosen by view id. After
 * inflation each child is indexed by its id, the first is shown and the rest are set to GONE.
 * showView then swaps visibility on the UI thread.
 */
package com.alvolio.patchapp.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MultiViewSwitcher extends FrameLayout {
    private View mCurrentView;
    /**
     * Keyed by child id; among children sharing an id, including those without one, only the last
     * is kept.
     */
    private Map<Integer, View> mViews;
    
    public MultiViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void onFinishInflate() {
        loadViews();
    }
    
    public View getView(int id){
        return mViews.get(id);
    }
    
    private void loadViews() {
        mViews = new HashMap<Integer, View>();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            mViews.put(v.getId(), v);
            
            if (i == 0) {
                mCurrentView = v;
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
            
        }
        invalidate();
    }

    /**
     * The context must be an Activity, since it is cast to post the switch to the UI thread; id
     * must belong to a child, because the looked-up view is used directly.
     */
    public void showView(final int id) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            public void run() {
                mCurrentView.setVisibility(View.GONE);
                mCurrentView = mViews.get(id);
                mCurrentView.setVisibility(View.VISIBLE);
            }
        });
    }
}

/*
 * Stand-in for the quick-action popup library (com.devoteam.quickaction), which no registry
 * serves: a PopupWindow anchored on the given rectangle, one row per addItem with its icon and
 * label; tapping a row runs its listener.
 */
package com.devoteam.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickActionWindow extends PopupWindow {

    private final Context context;
    private final View anchor;
    private final Rect anchorRect;
    private final LinearLayout items;

    public QuickActionWindow(Context context, View anchor, Rect anchorRect) {
        super(context);
        this.context = context;
        this.anchor = anchor;
        this.anchorRect = anchorRect;
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        items.setBackgroundColor(Color.WHITE);
        setContentView(items);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addItem(Drawable icon, String label, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(8, 8, 16, 8);
        ImageView image = new ImageView(context);
        image.setImageDrawable(icon);
        row.addView(image);
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(Color.BLACK);
        text.setPadding(8, 0, 0, 0);
        row.addView(text);
        row.setOnClickListener(listener);
        items.addView(row);
    }

    public void show() {
        showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, anchorRect.left, anchorRect.bottom);
    }
}

/*
 * Wraps an activity's content in a vertical header shell. The shell holds a top bar of image
 * buttons, a breadcrumb line, and a frame that shows one of the content, a loading spinner or an
 * error view. onFinishInflate must run before the instance methods, since it builds these children
 * and moves the first XML child into the frame at index 0. Breadcrumb text is built as HTML from
 * the current publication's town name and a static category string shared by every instance.
 * Follow mode is persisted in shared preferences and mirrored in the mode button's icon and the
 * breadcrumb.
 */
package com.alvolio.patchapp.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.devoteam.quickaction.QuickActionWindow;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.activity.FavouritesGridActivity;
import com.alvolio.patchapp.activity.FindPatchActivity;
import com.alvolio.patchapp.activity.LoginLogoutDialog;
import com.alvolio.patchapp.location.Geolocation;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.SettingsManager;

public class HeaderLayout extends LinearLayout {
    private Context mContext;
    private LayoutInflater inflater;
    private View header;
    private View breadcrumb;
    private View error;
    private FrameLayout loader;
    private FrameLayout viewSwitcher;
    private LinearLayout headerButtons;
    private ImageView modeButton;
    private Geolocation mGeolocation;
    /**
     * Static, so a category set for one header appears in every header's setBreadcrumb;
     * setCategory stores it with its trailing separator already appended.
     */
    private static String category = "";
    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void onFinishInflate() {
    	// In the layout editor none of the setup below runs, so the view keeps its XML child as it
    	// is.
    	if(!isInEditMode())
    	{
	        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Only the first XML child is moved: it is detached here and re-added into
	        // viewSwitcher at index 0, below the header and breadcrumb.
	        View content = getChildAt(0);
	        removeView(content);
	        mGeolocation = new Geolocation(getContext());
	        
	        //Setup the header
	        header = inflater.inflate(R.layout.topbar, null);
	        // Index 0 places the top bar above everything else; its height is the header_height
	        // dimension, which addButton also uses for its square buttons.
	        addView(header, 0, new LinearLayout.LayoutParams(
	                LayoutParams.FILL_PARENT, 
	                (int)getResources().getDimension(R.dimen.header_height)));
	        headerButtons = (LinearLayout) header.findViewById(R.id.topbarButtons);
	        
	        //setup the Bread Crumb.
	        breadcrumb = inflater.inflate(R.layout.breadcrumb, null);
	        // Without a current publication the breadcrumb keeps its layout text, because
	        // showRootBreadcrumb reads the publication's town name.
	        if (SettingsManager.getCurrentPublication()!=null){
	            showRootBreadcrumb();
	        }
	        addView(breadcrumb);
	        
	        // resetView relies on this child order in viewSwitcher: 0 content, 1 loader, 2 error;
	        // showMain, showLoader and showError pass these indices.
	        viewSwitcher = new FrameLayout(getContext());
	        viewSwitcher.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        addView(viewSwitcher);
	        viewSwitcher.addView(content, 0);
	        //set the loader
	        loader = new FrameLayout(getContext());
	        loader.setBackgroundColor(Color.WHITE);
	        ProgressBar progress = (ProgressBar) inflater.inflate(R.layout.header_loader, null);
	        loader.addView(progress, new FrameLayout.LayoutParams(
	                LayoutParams.WRAP_CONTENT, 
	                LayoutParams.WRAP_CONTENT,Gravity.CENTER));
	        viewSwitcher.addView(loader, 1,
	                new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        
	        
	        //set the error message
	        error = inflater.inflate(R.layout.error, null);
	        viewSwitcher.addView(error, 2);
	        
	        // Looked up on the whole layout after the header and content are added, so the logo
	        // may come from either; the menu is anchored to its rectangle in window coordinates.
	        final ImageView iv = (ImageView) findViewById(R.id.imagePlacesLogo);
			iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int[] xy = new int[2];
					v.getLocationInWindow(xy);
					Rect rect = new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
					final QuickActionWindow qa = new QuickActionWindow(mContext, v, rect);
					
					qa.addItem(mContext.getResources().getDrawable(android.R.drawable.ic_menu_compass), "Find a Patch", new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							qa.dismiss();
							mContext.startActivity(new Intent(mContext, FindPatchActivity.class));
						}
					});
					
					// The label is chosen each time the menu opens, so it reflects the login state
					// at that click.
					qa.addItem(mContext.getResources().getDrawable(R.drawable.menuicon_login), SessionManager.isLoggedIn() ? "Logout" : "Login", new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							qa.dismiss();
							LoginLogoutDialog loginLogoutDialog = new LoginLogoutDialog(mContext);
							loginLogoutDialog.show();
						}
					});
					
					qa.addItem(mContext.getResources().getDrawable(R.drawable.quickicon_favorites), "My Favorites", new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							qa.dismiss();
							mContext.startActivity(new Intent(mContext, FavouritesGridActivity.class));
						}
					});
					
					qa.show();
					

				}
			});
			// Starts with the content visible and the loader and error hidden.
			showMain();
    	}
    }
    /**
     * Requires a current publication. The result is the town name, "Places", the category, then
     * the text. For example, after setCategory("Food"), setBreadcrumb("Pizza") gives "town ·
     * Places · Food · Pizza" with bold dots.
     */
    public void setBreadcrumb(CharSequence breadcrumbsText){
        TextView breadcrumbsView = (TextView) breadcrumb.findViewById(R.id.txt_breadcrumb);
        breadcrumbsView.setText(Html.fromHtml(SettingsManager.getCurrentPublication().getTownName()+" <b> \u00b7 </b> Places <b> \u00b7 </b> "+category+breadcrumbsText));
        
    }
    /**
     * Same trail as setBreadcrumb but ignores the static category.
     */
    public void setBreadcrumbWithoutCategory(CharSequence breadcrumbsText){
    	   TextView breadcrumbsView = (TextView) breadcrumb.findViewById(R.id.txt_breadcrumb);
    	   breadcrumbsView.setText(Html.fromHtml(SettingsManager.getCurrentPublication().getTownName()+" <b> \u00b7 </b> Places <b> \u00b7 </b> "+breadcrumbsText));
    }
    public void showRootBreadcrumb(){
        TextView stateNameView = (TextView) breadcrumb.findViewById(R.id.txt_breadcrumb);
        stateNameView.setText(Html.fromHtml("<b>"+SettingsManager.getCurrentPublication().getTownName()+"</b>"));
    }
    /**
     * Renders caller-supplied HTML as it is; setFollowMode uses it to show the location label.
     */
    public void setBreadbrumbFree(String html){
        TextView stateNameView = (TextView) breadcrumb.findViewById(R.id.txt_breadcrumb);
        stateNameView.setText(Html.fromHtml(html));
    }
    /**
     * Resets the shared category so later setBreadcrumb calls show no category segment.
     */
    public static void clearBreadcrumb(){
        category = "";
    }
    /**
     * Appends a square button, with sides equal to header_height, after any earlier buttons in the
     * top bar's row. It returns the view so the caller can change its image later.
     */
    public ImageView addButton(int imageId, OnClickListener listener){
        ImageView i = new ImageView(getContext());
        i.setImageDrawable(getResources().getDrawable(imageId));
        int size = (int) getResources().getDimension(R.dimen.header_height);
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setOnClickListener(listener);
        i.setLayoutParams(new LinearLayout.LayoutParams(size,size));
        headerButtons.addView(i);
        return i;
    }
    /**
     * Makes the child at currentViewPos visible and hides the rest with GONE so they take no
     * space; an index outside 0..2 hides all of them.
     */
    private void resetView(int currentViewPos){
        for (int i = 0; i < viewSwitcher.getChildCount(); i++){
            if (i!=currentViewPos)
                viewSwitcher.getChildAt(i).setVisibility(View.GONE);
            else
                viewSwitcher.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }
    public void showLoader(){
        resetView(1);
    }
    public void showMain(){
        resetView(0);
    }
    public void showError(){
        resetView(2);
    }
    /**
     * Opens the dialer with the number filled in; ACTION_DIAL lets the user confirm, and the
     * number is appended to "tel:" unchanged.
     */
    public View addPhoneCallButton(final String phoneNumber){
        return addButton(R.drawable.actionbar_button_phone,new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNumber));
                getContext().startActivity(intent);
            }
        });
    }
    /**
     * Creates the mode button and stores it in modeButton, which setFollowMode needs, then syncs
     * the icon and breadcrumb with the saved preference. A click asks for the opposite mode, and
     * the listener hears only when setFollowMode succeeds. If the saved mode is on but geolocation
     * is now off, the sync call shows the toast and leaves the preference on.
     */
    public View addFollowModeButton(final OnFollowChange listener){
        modeButton = addButton(R.drawable.button_bullseye,new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                boolean follow = isFollowGeo()?false:true;
                if (setFollowMode(follow))
                    if (listener != null)
                        listener.followChanged(follow);
            }
        });
        setFollowMode(isFollowGeo());
        return modeButton;
    }
    /**
     * Reads the flag from the private "PatchPreferences" file and defaults to false when it was
     * never set.
     */
    public boolean isFollowGeo(){
        SharedPreferences settings = getContext().getSharedPreferences("PatchPreferences", 0);
        boolean followGeo = settings.getBoolean("followGeo", false);
        return followGeo;
    }
    /**
     *  set follow mode. Will return true if and only if the mode is set to what is being asked.
     *  Else, if the mode would change to a different value, the call will return false.
     *  
     */
    public boolean setFollowMode(boolean followGeo){
        // Only turning follow mode on is checked; when it fails, the preference, icon and
        // breadcrumb stay unchanged.
        if (followGeo && !mGeolocation.areGeoServicesAvailable()){
            Toast.makeText(getContext(), getContext().getString(R.string.follow_me_no_geolocation), Toast.LENGTH_LONG).show();
            return false;
        }
        SharedPreferences settings = getContext().getSharedPreferences("PatchPreferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("followGeo", followGeo);
        // commit writes to disk before returning, so the stored mode matches the icon set below.
        editor.commit();
        if (followGeo){
            modeButton.setImageResource(R.drawable.button_favicon);
            setBreadbrumbFree("<b>"+getResources().getString(R.string.your_location)+"</b>");
        } else { 
            modeButton.setImageResource(R.drawable.button_bullseye);
            // As in the constructor, the town name is shown only when a publication is set.
            if (SettingsManager.getCurrentPublication()!=null)
                showRootBreadcrumb();
        }
        
        return true;
    }
    /**
     * Callback for addFollowModeButton; it receives the new mode after a click changes it.
     */
    public interface OnFollowChange{
        public void followChanged(boolean isFollowMode);
    }
    public String getCategory() {
		return category;
	}
	/**
	 * Stores the category with a bold separator appended, ready to go in front of the breadcrumb
	 * text; clearBreadcrumb empties it.
	 */
	public static void setCategory(String category) {
		HeaderLayout.category = category+" <b> \u00b7 </b> ";
	}
}

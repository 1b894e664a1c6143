package com.alvolio.patchapp.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Replaces Robolectric's TabActivity shadow, whose getTabHost() hands out a detached TabHost, so
 * that the framework's own TabActivity runs on the layout's TabHost.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}

package com.alvolio.patchapp.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost shadow, which keeps tabs in a list of its own, so that tabs and
 * their indicators are the framework's.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Lets the framework's TabSpec build the indicators and contents too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

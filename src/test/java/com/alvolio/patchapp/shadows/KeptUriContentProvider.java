package com.alvolio.patchapp.shadows;

import android.content.ContentProvider;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * Hands a content provider its URI as the caller gave it, as the platforms of the app's era did.
 * Since Android 11 the framework collapses "//" in the path, which breaks the media providers'
 * URIs, whose paths end in a whole "http://..." URL.
 */
@Implements(ContentProvider.class)
public class KeptUriContentProvider extends ShadowContentProvider {

    @Implementation
    public Uri validateIncomingUri(Uri uri) {
        return uri;
    }
}

/*
 * Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): dialog() posts
 * nothing and answers onComplete with a Bundle without "post_id", as when no post was made.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onComplete(new Bundle());
    }
}

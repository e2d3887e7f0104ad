/*
 * Stand-in for Google Play services' sign-in (com.google.android.gms auth Identity), which is not
 * rebuilt here. It only lets the app's authorization flow run: see AuthorizationClient.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}

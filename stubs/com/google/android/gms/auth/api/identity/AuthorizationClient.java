/*
 * Stand-in for Google Play services' authorization client. authorize() always answers with a
 * result that needs the consent step: a PendingIntent for CONSENT_ACTION. Whoever answers that
 * step returns an intent carrying the token under EXTRA_ACCESS_TOKEN, which
 * getAuthorizationResultFromIntent reads back; an intent without one is refused.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AuthorizationClient {
    public static final String CONSENT_ACTION = "com.google.android.gms.auth.api.identity.CONSENT";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private final Activity activity;

    AuthorizationClient(Activity activity) { this.activity = activity; }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        Intent consent = new Intent(CONSENT_ACTION).setPackage(activity.getPackageName());
        PendingIntent pending = PendingIntent.getActivity(activity, 0, consent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return Task.succeeded(new AuthorizationResult(null, pending));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (token == null || token.isEmpty()) throw new IllegalStateException("no token in consent result");
        return new AuthorizationResult(token, null);
    }
}

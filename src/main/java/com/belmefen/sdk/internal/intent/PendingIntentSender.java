/*
 * Fires a PendingIntent if one is given, doing nothing for null and logging cancellation.
 */
package com.belmefen.sdk.internal.intent;

import android.app.PendingIntent;

import com.belmefen.sdk.internal.core.LoggerProvider;

public abstract class PendingIntentSender {
    public static final void send(PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Cancellation is swallowed after logging, so callers never receive the exception.
                LoggerProvider.getLogger().e("Marigold", "PendingIntent cancelled " + e.getLocalizedMessage());
            }
        }
    }
}

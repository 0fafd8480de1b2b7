package com.belmefen.sdk.internal.intent;

import android.app.PendingIntent;

import com.belmefen.sdk.internal.core.AndroidVersion;

public abstract class PendingIntentFlags {
    // Adds FLAG_IMMUTABLE when supported and neither FLAG_IMMUTABLE nor FLAG_MUTABLE is already set.
    public static final int withImmutableFlag(int flags) {
        // A caller's explicit choice is never overridden.
        if (AndroidVersion.supportsImmutableFlag() && (PendingIntent.FLAG_IMMUTABLE & flags) == 0 && (PendingIntent.FLAG_MUTABLE & flags) == 0) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}

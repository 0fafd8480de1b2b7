package com.belmefen.sdk.internal.intent;

import com.belmefen.sdk.internal.core.AndroidVersion;

public abstract class PendingIntentFlags {
    // Adds FLAG_IMMUTABLE when supported and neither FLAG_IMMUTABLE nor FLAG_MUTABLE is already set.
    public static final int withImmutableFlag(int flags) {
        // 67108864 is FLAG_IMMUTABLE and 33554432 is FLAG_MUTABLE; a caller's explicit choice is
        // never overridden.
        if (AndroidVersion.supportsImmutableFlag() && (67108864 & flags) == 0 && (33554432 & flags) == 0) {
            return flags | 67108864;
        }
        return flags;
    }
}

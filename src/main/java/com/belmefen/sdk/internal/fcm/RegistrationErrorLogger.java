/*
 * Logs registration failures: as a RegistrationErrorListener, it writes each HTTP error's message
 * at error level through the shared logger.
 */
package com.belmefen.sdk.internal.fcm;

import com.belmefen.sdk.HttpError;
import com.belmefen.sdk.internal.core.LoggerProvider;
import com.belmefen.sdk.internal.intent.RegistrationErrorListener;

import kotlin.Unit;

public final class RegistrationErrorLogger implements RegistrationErrorListener {
    public static final RegistrationErrorLogger INSTANCE = new RegistrationErrorLogger();

    @Override
    public final Unit onRegistrationError(HttpError httpError) {
        LoggerProvider.getLogger().e("Marigold", "FCM Registration Error: " + httpError.getMessage());
        // Returning Unit satisfies the Kotlin-typed listener contract; the error goes nowhere
        // else.
        return Unit.INSTANCE;
    }
}

/*
 * Reports an HttpError and returns kotlin.Unit, so Kotlin lambdas fit it directly.
 */
package com.belmefen.sdk.internal.intent;

import com.belmefen.sdk.HttpError;

import kotlin.Unit;

public interface RegistrationErrorListener {
    Unit onRegistrationError(HttpError httpError);
}

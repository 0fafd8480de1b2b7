package com.belmefen.sdk.internal.notification

/**
 * A change made to a notification's image.
 */
interface ImageTransformation

/** Leaves the image as it is. */
class NoOpTransformation : ImageTransformation

/*
 * An opaque URI such as mailto, or a link without a url parameter, throws IllegalArgumentException
 * instead of resolving.
 */
package com.belmefen.sdk.internal.intent

import android.net.Uri

/**
 * Resolves a link locally: it names its destination in its `url` query parameter.
 */
object LinkResolver {
    fun resolve(uri: Uri): Uri =
        uri.takeIf { it.isHierarchical }?.getQueryParameter("url")?.let(Uri::parse)
            ?: throw IllegalArgumentException("Unable to handle link: $uri")
}

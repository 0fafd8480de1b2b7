/*
 * Treats a colour as light when its relative luminance exceeds one half.
 */
package com.altero.pugpigbolt.util

import androidx.core.graphics.ColorUtils

object ColourUtils {
    fun isLightColor(colour: Int) = ColorUtils.calculateLuminance(colour) > 0.5
}

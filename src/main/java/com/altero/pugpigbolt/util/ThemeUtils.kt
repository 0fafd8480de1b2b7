/*
 * Colours a window's status bar and picks dark or light icons from the colour's luminance, so the
 * icons contrast with the bar.
 */
package com.altero.pugpigbolt.util

import android.view.Window
import androidx.core.view.WindowCompat

object ThemeUtils {
    /** Colours the status bar, with dark icons on a light colour. */
    fun themeStatusBar(window: Window?, colour: Int) {
        window ?: return
        window.statusBarColor = colour
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            ColourUtils.isLightColor(colour)
    }
}

/*
 * Stand-in for the ad network that the app loads once consent allows it; it can't be had here.
 */
package stubs

import android.content.Context

object AdNetwork {
    /** How often the app has loaded it. */
    var loads = 0
        private set

    fun load(context: Context) {
        loads++
    }
}

/*
 * Stand-in for the consent platform behind the app's ConsentProvider, which can't be had here.
 * Its status and whether an update succeeds are set by a test's own call.
 */
package stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper

object ConsentPlatform {
    /** One of unknown, required, not_required, obtained. */
    var status = "unknown"

    var updateSucceeds = true

    /** Answers on the main thread a second later, as the platform does once its refresh is done. */
    fun requestUpdate(activity: Activity, callback: (Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({ callback(updateSucceeds) }, 1000)
    }
}

/*
 * Launches the manifest's launcher activity under Robolectric and checks the consent wall. It
 * covers the wall's colours, each consent answer's effect on the wall, the onboarding step,
 * analytics and ad loading, recreation before the answer, and the back key. ConsentPlatform's
 * fields and App.analytics are static and outlive a test, which is why After resets them.
 */
package com.altero.pugpigbolt

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.altero.pugpigbolt.ui.fragment.ConsentWallDialogFragment
import com.altero.pugpigbolt.util.ColourUtils
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import stubs.AdNetwork
import stubs.ConsentPlatform

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun resetConsent() {
        ConsentPlatform.status = "unknown"
        ConsentPlatform.updateSucceeds = true
        App.analytics.setEnabled(false)
    }

    /** Starts the manifest's launcher activity; the consent platform answers a second later. */
    private fun start(): ActivityController<out Activity> {
        val app = RuntimeEnvironment.getApplication()
        // The launcher class is loaded by name from the launch intent, so the tests follow
        // whichever activity the manifest names; setup has run onCreate by the time it returns.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(launcher, intent).setup()
    }

    private fun launch() = start().get() as FragmentActivity

    /**
     * The wall lives in the nav host's child fragment manager, not the activity's; null means no
     * wall is currently added.
     */
    private fun wall(activity: FragmentActivity) =
        (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment)
            .childFragmentManager.fragments.filterIsInstance<ConsentWallDialogFragment>().firstOrNull()

    /**
     * Uses the activity's view model store, so this reads the same OnboardingFlowViewModel
     * instance the activity created.
     */
    private fun stepComplete(activity: FragmentActivity) = ViewModelProvider(activity)[OnboardingFlowViewModel::class.java]
        .isComplete(OnboardingFlowViewModel.State.AnalyticsProviderConsent)

    /**
     * No looper time passes here, so the consent answer is still pending, and the wall must be
     * showing with the step incomplete.
     */
    @Test
    fun launcherShowsTheWallInTheThemeColourWithAContrastingSpinner() {
        val activity = launch()
        val wall = wall(activity)!!
        val root = wall.requireView() as FrameLayout
        val colour = App.theme.analytics_consent_background_colour
        assertEquals(activity.getColor(R.color.analytics_consent_background_colour), colour)
        assertEquals(colour, (root.background as ColorDrawable).color)
        assertEquals(colour, wall.requireDialog().window!!.statusBarColor)
        // The dark theme colour must not count as light, and yellow shows that the same check does
        // return true for a light colour.
        assertFalse(ColourUtils.isLightColor(colour))
        assertEquals(Color.WHITE, (root.getChildAt(0) as ProgressBar).indeterminateTintList!!.defaultColor)
        assertTrue(ColourUtils.isLightColor(Color.YELLOW))
        assertFalse(stepComplete(activity))
    }

    @Test
    fun consentObtainedLoadsAdsOnceEnablesAnalyticsAndPopsTheWall() {
        ConsentPlatform.status = "obtained"
        // AdNetwork's counter is shared across tests, so the count is compared with its value
        // before launch rather than with zero.
        val loads = AdNetwork.loads
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(wall(activity))
        assertTrue(stepComplete(activity))
        assertTrue(App.analytics.isEnabled())
        assertEquals(loads + 1, AdNetwork.loads)
        // A second call after consent must not load again, so the count stays at one more than
        // before.
        App.INSTANCE.loadAdProviderIfNeeded()
        assertEquals(loads + 1, AdNetwork.loads)
    }

    @Test
    fun consentNotRequiredAlsoEnablesAnalytics() {
        ConsentPlatform.status = "not_required"
        launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(App.analytics.isEnabled())
    }

    @Test
    fun failedUpdateOrOtherStatusPopsTheWallAndLeavesAnalyticsAlone() {
        // An obtained status whose update fails and a required status whose update succeeds must
        // both pop the wall and mark the step, while analytics stays off.
        for ((status, succeeds) in listOf("obtained" to false, "required" to true)) {
            ConsentPlatform.status = status
            ConsentPlatform.updateSucceeds = succeeds
            val activity = launch()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertNull(wall(activity))
            assertTrue(stepComplete(activity))
            assertFalse(App.analytics.isEnabled())
        }
    }

    /**
     * Recreating before the answer restores the wall from saved state instead of opening another
     * one, and the answer must still pop that restored wall.
     */
    @Test
    fun recreationBeforeTheAnswerLeavesTheNewWallToPop() {
        val activity = start().recreate().get() as FragmentActivity
        assertTrue(wall(activity)!!.isAdded)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(wall(activity))
    }

    @Test
    fun backKeyUpIsConsumed() {
        val dialog = wall(launch())!!.requireDialog()
        // dispatchKeyEvent returns true when the key is handled, and the dialog stays showing, so
        // back cannot dismiss the wall.
        assertTrue(dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        assertTrue(dialog.isShowing)
    }
}

/*
 * Shows a full-screen progress spinner on the consent background colour while the consent provider
 * refreshes its consent info. When the refresh reports back, it turns on ads and analytics only if
 * consent is not required or already obtained, and then pops itself off the navigation back stack.
 * The dialog consumes the back key's release so the user cannot dismiss the wall while it waits.
 * On detach it marks the consent step complete in an onboarding view model that is shared across
 * the activity.
 */
package com.altero.pugpigbolt.ui.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.net.consent.ConsentProvider
import com.altero.pugpigbolt.ui.BaseDialogFragment
import com.altero.pugpigbolt.util.ColourUtils
import com.altero.pugpigbolt.util.ThemeUtils
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel

class ConsentWallDialogFragment : BaseDialogFragment() {

    private lateinit var onboardingFlowViewModel: OnboardingFlowViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
        // The view model is scoped to the activity, so the completion set in onDetach reaches the
        // same instance the rest of the onboarding flow reads.
        onboardingFlowViewModel = ViewModelProvider(requireActivity())[OnboardingFlowViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val themeColour = App.theme.analytics_consent_background_colour
        // The status bar is tinted with the same colour as the background, so the wall fills the
        // screen as one colour.
        ThemeUtils.themeStatusBar(requireDialog().window, themeColour)

        return FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(themeColour)

            val progressBar = ProgressBar(requireContext()).apply {
                // The spinner is tinted to contrast with the background: a light background gets a
                // black spinner and a dark one gets a white spinner.
                val tintColour = if (ColourUtils.isLightColor(themeColour)) Color.BLACK else Color.WHITE
                indeterminateTintList = ColorStateList.valueOf(tintColour)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            }

            addView(progressBar)

            // Without an attached activity, no refresh is requested and nothing here pops the
            // wall.
            activity?.let {
                App.INSTANCE.consentProvider.requestConsentInfoUpdate(it) {success ->
                    if (success) {
                        val consentStatus = App.INSTANCE.consentProvider.consentStatus
                        // Any other status, or a failed refresh, leaves ad loading and analytics
                        // as they were before the wall appeared.
                        if (consentStatus == ConsentProvider.Status.not_required || consentStatus == ConsentProvider.Status.obtained) {
                            App.INSTANCE.loadAdProviderIfNeeded()
                            App.analytics.setEnabled(true)
                        }
                    }
                    // Popped on success and failure alike, so the wall never stalls onboarding. A
                    // wall detached meanwhile (the activity was recreated) leaves that to its new
                    // instance, which requests its own refresh.
                    if (isAdded) findNavController().popBackStack()
                }
            }

            // Only KEYCODE_BACK with ACTION_UP returns true, which stops the back button from
            // closing the dialog. Other keys, and the back key's down event, are left to the
            // default handling.
            requireDialog().setOnKeyListener { _, keyCode, event ->
                (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // This runs on every detach, including the one that follows the pop after either outcome,
        // so onboarding moves past this step whether or not consent was granted.
        onboardingFlowViewModel.setComplete(OnboardingFlowViewModel.State.AnalyticsProviderConsent)
    }
}

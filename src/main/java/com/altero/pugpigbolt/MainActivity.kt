/*
 * Builds the navigation at launch with an empty home destination and a dialog destination for the
 * consent wall. The wall opens only on a fresh start while the view model's consent step is
 * incomplete.
 */
package com.altero.pugpigbolt

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.dialog
import androidx.navigation.fragment.fragment
import com.altero.pugpigbolt.ui.fragment.ConsentWallDialogFragment
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel

/**
 * The launcher: hosts the navigation, and shows the consent wall until its onboarding step is
 * complete.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager has already restored the host, so only a first
        // start adds one. commitNow makes its navController usable on the next line, and making it
        // primary routes back presses to it.
        val host = supportFragmentManager.findFragmentById(android.R.id.content) as NavHostFragment?
            ?: NavHostFragment().also {
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, it)
                    .setPrimaryNavigationFragment(it)
                    .commitNow()
            }
        val navController = host.navController
        // Set on every onCreate, so a restored back stack is matched against these same string
        // routes.
        navController.graph = navController.createGraph(startDestination = HOME) {
            fragment<Fragment>(HOME)
            dialog<ConsentWallDialogFragment>(CONSENT_WALL)
        }
        // A recreated activity gets its back stack, and so the wall, back from its saved state.
        val onboardingFlowViewModel = ViewModelProvider(this)[OnboardingFlowViewModel::class.java]
        if (savedInstanceState == null &&
            !onboardingFlowViewModel.isComplete(OnboardingFlowViewModel.State.AnalyticsProviderConsent)
        ) {
            navController.navigate(CONSENT_WALL)
        }
    }

    private companion object {
        const val HOME = "home"
        const val CONSENT_WALL = "consent_wall"
    }
}

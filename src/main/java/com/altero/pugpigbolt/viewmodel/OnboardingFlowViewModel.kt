/*
 * Marks steps complete in a set, so marking a step twice is harmless; nothing here ever clears a
 * step.
 */
package com.altero.pugpigbolt.viewmodel

import androidx.lifecycle.ViewModel

/**
 * The onboarding steps that are complete.
 */
class OnboardingFlowViewModel : ViewModel() {

    private val completed = mutableSetOf<State>()

    fun isComplete(state: State) = state in completed

    fun setComplete(state: State) {
        completed += state
    }

    enum class State {
        AnalyticsProviderConsent,
    }
}

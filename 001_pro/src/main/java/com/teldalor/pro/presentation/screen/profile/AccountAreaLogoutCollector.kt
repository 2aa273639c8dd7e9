package com.teldalor.pro.presentation.screen.profile

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [ProfileEffect]. Navigates away on logout; other effects are ignored.
 */
internal class AccountAreaLogoutCollector(private val onLogout: () -> Unit) : FlowCollector<ProfileEffect> {
    override suspend fun emit(value: ProfileEffect) {
        // Every LoggedOut emission calls onLogout again, repeats included.
        if (value == ProfileEffect.LoggedOut) onLogout()
    }
}

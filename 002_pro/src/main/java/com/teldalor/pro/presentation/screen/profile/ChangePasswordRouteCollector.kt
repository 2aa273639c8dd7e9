/*
 * Forwards profile effects from a flow to navigation: a LoggedOut effect runs the supplied logout
 * callback.
 */
package com.teldalor.pro.presentation.screen.profile

import kotlinx.coroutines.flow.FlowCollector

internal class ChangePasswordRouteCollector(
    private val logout: () -> Unit
) : FlowCollector<ProfileEffect> {
    override suspend fun emit(value: ProfileEffect) {
        when (value) {
            // This branch covers every ProfileEffect case, so a new effect type needs its own
            // branch here.
            ProfileEffect.LoggedOut -> logout()
        }
    }
}

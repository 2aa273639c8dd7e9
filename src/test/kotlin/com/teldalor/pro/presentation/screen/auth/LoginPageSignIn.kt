package com.teldalor.pro.presentation.screen.auth

import com.teldalor.pro.domain.repository.AuthRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Signs in through the login page's view model as a user does, every confirmation given, and waits
 * for the answer; [onSessionAuthorized] stands where the start's hook for a full sign-in is.
 */
internal suspend fun signInThroughLoginPage(
    repository: AuthRepository,
    email: String,
    password: String,
    manage: Boolean = false,
    onSessionAuthorized: suspend (String) -> Unit = {},
): LoginViewModel {
    val viewModel = LoginViewModel(repository, onSessionAuthorized)
    listOf(
        LoginEvent.EmailChanged(email), LoginEvent.PasswordChanged(password), LoginEvent.AgreementChanged(true),
        LoginEvent.CrossBorderChanged(true), LoginEvent.AgeChanged(true),
        if (manage) LoginEvent.ManageAccount else LoginEvent.Submit,
    ).forEach(viewModel::onEvent)
    withTimeout(10_000) { viewModel.state.first { !it.isSubmitting } }
    return viewModel
}

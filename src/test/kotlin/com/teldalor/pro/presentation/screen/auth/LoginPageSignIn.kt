package com.teldalor.pro.presentation.screen.auth

import com.teldalor.pro.domain.repository.AuthRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Signs in through the login page's view model as a user does, every confirmation given, and waits
 * for the answer; [onSessionAuthorized] stands where the start's hook for a full sign-in is, and a
 * full sign-in also waits for it, as the page runs it in a coroutine of its own.
 */
internal suspend fun signInThroughLoginPage(
    repository: AuthRepository,
    email: String,
    password: String,
    manage: Boolean = false,
    onSessionAuthorized: suspend (String) -> Unit = {},
): LoginViewModel {
    val hookDone = CompletableDeferred<Unit>()
    val viewModel = LoginViewModel(repository) { onSessionAuthorized(it); hookDone.complete(Unit) }
    listOf(
        LoginEvent.EmailChanged(email), LoginEvent.PasswordChanged(password), LoginEvent.AgreementChanged(true),
        LoginEvent.CrossBorderChanged(true), LoginEvent.AgeChanged(true),
        if (manage) LoginEvent.ManageAccount else LoginEvent.Submit,
    ).forEach(viewModel::onEvent)
    val answer = withTimeout(10_000) { viewModel.state.first { !it.isSubmitting } }
    if (!manage && answer.successMessage != null) withTimeout(10_000) { hookDone.await() }
    return viewModel
}

package com.teldalor.pro.presentation.screen.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.sanitizeUserInput
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.parseAuthSession
import com.teldalor.pro.data.mapper.displaySuccessMessageOrNull
import com.teldalor.pro.domain.model.AccountConsent
import com.teldalor.pro.domain.model.accountConsentLocale
import com.teldalor.pro.domain.repository.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * Drives the login form: field edits update one LoginUiState, and submit runs either a full login
 * with consent or an account-management login. onSessionAuthorized receives the access token after
 * a full login succeeds, and does nothing by default.
 */
class LoginViewModel(
    private val repository: AuthRepository,
    private val onSessionAuthorized: suspend (String) -> Unit = {},
) : ViewModel() {
    // The form opens with the remembered email if SessionManager has one, otherwise with an empty
    // email.
    private val _state = MutableStateFlow(LoginUiState(email = SessionManager.rememberedEmail().orEmpty()))
    val state: StateFlow<LoginUiState> = _state
    // One-shot navigation signals go through a buffered channel rather than the state. With
    // receiveAsFlow, each effect reaches only one collector.
    private val effects = Channel<AuthEffect>(Channel.BUFFERED)
    val effect: Flow<AuthEffect> = effects.receiveAsFlow()

    // Field edits go through updateInput, so typing clears any shown error or success message.
    // Toggling password visibility leaves messages in place.
    fun onEvent(event: LoginEvent) {
        when (event) {
            is LoginEvent.EmailChanged -> updateInput { it.copy(email = sanitizeUserInput(event.value)) }
            is LoginEvent.PasswordChanged -> updateInput { it.copy(password = sanitizeUserInput(event.value)) }
            is LoginEvent.AgreementChanged -> updateInput { it.copy(agreed = event.value) }
            is LoginEvent.CrossBorderChanged -> updateInput { it.copy(crossBorderAccepted = event.value) }
            is LoginEvent.AgeChanged -> updateInput { it.copy(adultConfirmed = event.value) }
            LoginEvent.TogglePasswordVisibility -> _state.update { it.copy(passwordVisible = !it.passwordVisible) }
            LoginEvent.ManageAccount -> submit(managementOnly = true)
            LoginEvent.Submit -> submit()
        }
    }

    // With managementOnly set, the three consent flags count as accepted for validation only. The
    // management request sends no consent at all.
    private fun submit(managementOnly: Boolean = false) {
        val current = state.value
        // Ignores a submit while a request is already marked as running.
        if (current.isSubmitting) return
        // Account management login skips the consent checkboxes.
        val validationMessage = validateLogin(
            email = current.email,
            password = current.password,
            agreed = current.agreed || managementOnly,
            crossBorderAccepted = current.crossBorderAccepted || managementOnly,
            adultConfirmed = current.adultConfirmed || managementOnly,
        )
        // A validation failure shows its message, clears any success message and sends no request.
        if (validationMessage != null) {
            _state.update { it.copy(errorMessage = validationMessage, successMessage = null) }
            return
        }
        // The request uses the snapshot `current` taken before launch, so edits made while it runs
        // do not change what is sent.
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, errorMessage = null, successMessage = null) }
            // The email is trimmed but the password is sent exactly as typed.
            val loginEmail = current.email.trim()
            val password = current.password
            val result = if (managementOnly) {
                repository.loginForAccountManagement(loginEmail, password)
            } else {
                repository.login(
                    email = loginEmail,
                    password = password,
                    consent = AccountConsent(
                        accepted = current.agreed,
                        crossBorderAccepted = current.crossBorderAccepted,
                        adultConfirmed = current.adultConfirmed,
                        locale = accountConsentLocale(),
                    ),
                )
            }
            when (result) {
                is ApiResult.Success -> {
                    val session = parseAuthSession(result.data)
                    // A success without a parsable session is shown as an error. The server's
                    // message is used if it has one, otherwise a fixed fallback text, and no
                    // session is stored.
                    if (session == null) {
                        _state.update { it.copy(isSubmitting = false, errorMessage = displaySuccessMessageOrNull(result.data) ?: AppStrings.ui_login_was_successful_but_complete_login_information_has_not) }
                        return@launch
                    }
                    // A session is marked management-only if this login asked for it or if the
                    // server flagged it.
                    val marksManagementOnly = managementOnly || session.managementOnly
                    // If the server gave no user email, the trimmed email that was typed is stored
                    // instead.
                    SessionManager.update(session.copy(userEmail = session.userEmail ?: current.email.trim(), managementOnly = marksManagementOnly))
                    if (!managementOnly) {
                        // The callback runs in its own coroutine, and runCatching keeps its
                        // failure from affecting this login. It never runs for management-only
                        // logins.
                        viewModelScope.launch { runCatching { onSessionAuthorized(session.accessToken) } }
                    }
                    // After success the password and all consents are cleared, but the email stays
                    // in the form.
                    _state.update {
                        it.copy(
                            password = "",
                            agreed = false,
                            crossBorderAccepted = false,
                            adultConfirmed = false,
                            isSubmitting = false,
                            successMessage = displaySuccessMessageOrNull(result.data) ?: AppStrings.ui_login_successful,
                        )
                    }
                    // The effect is sent only after the session is stored and the state is
                    // updated.
                    effects.send(AuthEffect.Authorized)
                }
                is ApiResult.Failure -> _state.update { it.copy(isSubmitting = false, errorMessage = result.message) }
            }
        }
    }

    // Every edit result is forced to have no error or success message.
    private fun updateInput(transform: (LoginUiState) -> LoginUiState) {
        _state.update { transform(it).copy(errorMessage = null, successMessage = null) }
    }
}

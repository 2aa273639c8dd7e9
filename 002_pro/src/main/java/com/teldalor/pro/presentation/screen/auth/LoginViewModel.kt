package com.teldalor.pro.presentation.screen.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.sanitizeUserInput
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.parseAuthSession
import com.teldalor.pro.data.mapper.displaySuccessMessageOrNull
import com.teldalor.pro.domain.repository.AuthRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import strings.AppStrings

class LoginViewModel(
    private val repository: AuthRepository,
    private val onSessionAuthorized: suspend (String) -> Unit = {}
) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState(email = SessionManager.rememberedEmail() ?: ""))
    val state: StateFlow<LoginUiState> = _state
    // Buffered so a one-off effect waits until the screen collects it; receiveAsFlow hands each
    // effect to only one collector.
    private val effects = Channel<AuthEffect>(Channel.BUFFERED)
    val effect = effects.receiveAsFlow()

    fun onEvent(event: LoginEvent) {
        when (event) {
            is LoginEvent.EmailChanged -> updateInput { it.copy(email = sanitizeUserInput(event.value)) }
            is LoginEvent.PasswordChanged -> updateInput { it.copy(password = sanitizeUserInput(event.value)) }
            is LoginEvent.AgreementChanged -> updateInput { it.copy(agreed = event.value) }
            LoginEvent.TogglePasswordVisibility -> _state.update { it.copy(passwordVisible = !it.passwordVisible) }
            LoginEvent.Submit -> submit()
        }
    }

    private fun submit() {
        // This snapshot is what gets sent; edits typed after Submit do not change the request.
        val current = state.value
        // A Submit that arrives while a request is in flight is dropped, so only one login runs at
        // a time.
        if (current.isSubmitting) return
        val validation = validateLogin(current.email, current.password, current.agreed)
        if (validation != null) {
            _state.update { it.copy(error = validation, successMessage = null) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, error = null, successMessage = null) }
            when (val response = repository.login(current.email.trim(), current.password)) {
                is ApiResult.Success -> {
                    val session = parseAuthSession(response.data)
                    if (session == null) {
                        // The server reported success but no session could be parsed, so this is
                        // shown as an error, preferring the server's own message.
                        _state.update { it.copy(isSubmitting = false, error = displaySuccessMessageOrNull(response.data) ?: AppStrings.ui_login_was_successful_but_complete_login_information_has_not) }
                        return@launch
                    }
                    // If the session carries no email, the trimmed address the user entered is
                    // stored instead.
                    SessionManager.update(session.copy(userEmail = session.userEmail ?: current.email.trim()))
                    // Session callback runs separately; its failures are ignored.
                    viewModelScope.launch {
                        runCatching { onSessionAuthorized(session.accessToken) }
                    }
                    _state.update { it.copy(isSubmitting = false, successMessage = displaySuccessMessageOrNull(response.data) ?: AppStrings.ui_login_successful) }
                    effects.send(AuthEffect.Authorized)
                }
                is ApiResult.Failure -> _state.update { it.copy(isSubmitting = false, error = response.message) }
            }
        }
    }

    private fun updateInput(transform: (LoginUiState) -> LoginUiState) {
        // Any input edit clears the previous error and success message.
        _state.update { transform(it).copy(error = null, successMessage = null) }
    }
}

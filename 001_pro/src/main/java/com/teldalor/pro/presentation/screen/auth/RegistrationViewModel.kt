/*
 * Keeps the registration form in a StateFlow that RegistrationPage draws, and updates it in
 * response to RegistrationEvents. Submit validates the whole form into a single message. If that
 * passes, it calls repository.register with the trimmed name and email and an AccountConsent built
 * from the four checkboxes. Success resets the state and sends AuthEffect.Completed through a
 * buffered channel, which LoginRoute collects to fill in the login email and close this page.
 * Failure keeps the input and shows the server's message.
 */
package com.teldalor.pro.presentation.screen.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.sanitizeUserInput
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

/** The registration form; a registered account sends AuthEffect.Completed and the form starts blank again. */
class RegistrationViewModel(private val repository: AuthRepository) : ViewModel() {
    private val _state = MutableStateFlow(RegistrationUiState())
    val state: StateFlow<RegistrationUiState> = _state
    /**
     * Buffered, so Completed waits for a collector instead of being lost; receiveAsFlow delivers
     * each effect to a single collector.
     */
    private val effects = Channel<AuthEffect>(Channel.BUFFERED)
    val effect: Flow<AuthEffect> = effects.receiveAsFlow()

    /**
     * Text edits and checkbox changes go through updateInput and clear both snackbar messages; the
     * two visibility toggles update state directly and leave the messages in place.
     */
    fun onEvent(event: RegistrationEvent) {
        when (event) {
            is RegistrationEvent.NameChanged -> updateInput { it.copy(name = sanitizeUserInput(event.value)) }
            is RegistrationEvent.EmailChanged -> updateInput { it.copy(email = sanitizeUserInput(event.value)) }
            is RegistrationEvent.PasswordChanged -> updateInput { it.copy(password = sanitizeUserInput(event.value)) }
            is RegistrationEvent.ConfirmPasswordChanged -> updateInput { it.copy(confirmPassword = sanitizeUserInput(event.value)) }
            is RegistrationEvent.AgreementChanged -> updateInput { it.copy(agreed = event.value) }
            is RegistrationEvent.CrossBorderChanged -> updateInput { it.copy(crossBorderAccepted = event.value) }
            is RegistrationEvent.AgeChanged -> updateInput { it.copy(adultConfirmed = event.value) }
            is RegistrationEvent.PublicProfileChanged -> updateInput { it.copy(publicProfileAccepted = event.value) }
            RegistrationEvent.TogglePasswordVisibility -> _state.update { it.copy(passwordVisible = !it.passwordVisible) }
            RegistrationEvent.ToggleConfirmPasswordVisibility -> _state.update { it.copy(confirmPasswordVisible = !it.confirmPasswordVisible) }
            RegistrationEvent.Submit -> submit()
        }
    }

    private fun submit() {
        val current = state.value
        // Ignores a tap while a registration request is still running.
        if (current.isSubmitting) return
        // Returns null when the form passes, otherwise one message, which is shown in the snackbar
        // rather than under a particular field.
        val validationMessage = validateRegistration(
            email = current.email,
            password = current.password,
            confirmPassword = current.confirmPassword,
            agreed = current.agreed,
            crossBorderAccepted = current.crossBorderAccepted,
            adultConfirmed = current.adultConfirmed,
            publicProfileAccepted = current.publicProfileAccepted,
        )
        if (validationMessage != null) {
            _state.update { it.copy(errorMessage = validationMessage, successMessage = null) }
            return
        }
        // The request uses the `current` snapshot taken before launch, so it sends exactly the
        // values that were on screen when Submit was tapped.
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, errorMessage = null, successMessage = null) }
            // The email is trimmed once and used both for the request and for the Completed
            // effect, so the login form receives the same address that was registered.
            val email = current.email.trim()
            // The password is sent as typed. The locale comes from accountConsentLocale() at the
            // moment of the call, while the four consent flags come from the snapshot.
            val result = repository.register(
                name = current.name.trim(),
                email = email,
                password = current.password,
                consent = AccountConsent(
                    accepted = current.agreed,
                    crossBorderAccepted = current.crossBorderAccepted,
                    adultConfirmed = current.adultConfirmed,
                    publicProfileAccepted = current.publicProfileAccepted,
                    locale = accountConsentLocale(),
                ),
            )
            when (result) {
                is ApiResult.Success -> {
                    val message = displaySuccessMessageOrNull(result.data) ?: AppStrings.ui_registration_successful
                    // A fresh RegistrationUiState blanks every field, checkbox and flag and keeps
                    // only the message, so isSubmitting also returns to false.
                    _state.value = RegistrationUiState(successMessage = message)
                    // Sent only after the state reset; LoginRoute reacts by filling in the login
                    // email, showing this message and closing the page.
                    effects.send(AuthEffect.Completed(email, message))
                }
                is ApiResult.Failure -> _state.update { it.copy(isSubmitting = false, errorMessage = result.message) }
            }
        }
    }

    /**
     * Used for all text and consent edits, so stale messages disappear in the same update that
     * changes the field.
     */
    private fun updateInput(transform: (RegistrationUiState) -> RegistrationUiState) {
        _state.update { transform(it).copy(errorMessage = null, successMessage = null) }
    }
}

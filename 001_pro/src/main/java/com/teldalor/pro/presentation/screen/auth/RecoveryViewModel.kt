/*
 * Holds the recovery form in a StateFlow that RecoveryPage renders, and changes it in response to
 * RecoveryEvents. Both actions validate locally first; on failure they write field errors into
 * state and stop, otherwise they run a repository call through send, which manages isSubmitting
 * and the snackbar messages. One-off results go out through a buffered Channel exposed as effect.
 * LoginRoute collects it and, on Completed, copies the email into the login form and closes this
 * page.
 */
package com.teldalor.pro.presentation.screen.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.sanitizeUserInput
import com.teldalor.pro.data.mapper.displaySuccessMessageOrNull
import com.teldalor.pro.domain.repository.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import strings.AppStrings

/**
 * Password recovery: RequestCode mails a code to the email, Submit sets the new password with it.
 * A reset sends AuthEffect.Completed and the form starts blank again.
 */
class RecoveryViewModel(private val repository: AuthRepository, initialEmail: String = "") : ViewModel() {
    /**
     * initialEmail seeds only the email; LoginRoute passes in whatever the login form holds at
     * that moment.
     */
    private val _state = MutableStateFlow(RecoveryUiState(email = initialEmail))
    val state: StateFlow<RecoveryUiState> = _state
    /**
     * Buffered, so a Completed sent with no collector waiting is kept until one reads it;
     * receiveAsFlow hands each effect to a single collector.
     */
    private val effects = Channel<AuthEffect>(Channel.BUFFERED)
    val effect: Flow<AuthEffect> = effects.receiveAsFlow()

    fun onEvent(event: RecoveryEvent) {
        // An edit clears the error of its own field only.
        when (event) {
            is RecoveryEvent.EmailChanged -> updateInput { it.copy(email = sanitizeUserInput(event.value), fieldErrors = it.fieldErrors.copy(emailError = null)) }
            is RecoveryEvent.CodeChanged -> updateInput { it.copy(code = sanitizeUserInput(event.value), fieldErrors = it.fieldErrors.copy(codeError = null)) }
            is RecoveryEvent.NewPasswordChanged -> updateInput { it.copy(newPassword = sanitizeUserInput(event.value), fieldErrors = it.fieldErrors.copy(passwordError = null)) }
            is RecoveryEvent.ConfirmPasswordChanged -> updateInput { it.copy(confirmPassword = sanitizeUserInput(event.value), fieldErrors = it.fieldErrors.copy(confirmError = null)) }
            // The toggles update state directly rather than through updateInput, so they leave
            // messages and field errors untouched.
            RecoveryEvent.TogglePasswordVisibility -> _state.update { it.copy(passwordVisible = !it.passwordVisible) }
            RecoveryEvent.ToggleConfirmPasswordVisibility -> _state.update { it.copy(confirmPasswordVisible = !it.confirmPasswordVisible) }
            RecoveryEvent.RequestCode -> requestCode()
            RecoveryEvent.Submit -> submit()
        }
    }

    /**
     * Only the email is checked, so a code can be requested with the other fields empty; errors
     * already shown for those fields stay.
     */
    private fun requestCode() {
        val current = state.value
        // Drops a second tap while a request is still running.
        if (current.isSubmitting) return
        val emailError = validateEmail(current.email)
        if (emailError != null) {
            _state.update { it.copy(fieldErrors = it.fieldErrors.copy(emailError = emailError)) }
            return
        }
        // The email is trimmed for the request but left as typed in state. On success the form
        // keeps every field and shows the server's message, or the default sent text when the
        // answer carries none.
        send({ repository.requestPasswordReset(current.email.trim()) }) { data ->
            _state.update { it.copy(successMessage = displaySuccessMessageOrNull(data) ?: AppStrings.ui_verification_code_sent) }
        }
    }

    private fun submit() {
        val current = state.value
        if (current.isSubmitting) return
        // Validates all four fields at once and returns one error entry per field.
        val errors = validateRecoveryFields(current.email, current.code, current.newPassword, current.confirmPassword)
        // Data class equality means the form passes only when all four entries are null. For
        // example, a bad code alone gives (null, message, null, null), which is not equal, so
        // submit stops here.
        if (errors != RecoveryFieldErrors(null, null, null, null)) {
            // Replaces every field error, so fields that now pass lose their old errors, and
            // clears both messages so an old snackbar does not show beside the new errors.
            _state.update { it.copy(fieldErrors = errors, errorMessage = null, successMessage = null) }
            return
        }
        val email = current.email.trim()
        // The code and new password are sent as typed; only the email is trimmed.
        send({ repository.resetPassword(email, current.code, current.newPassword) }) { data ->
            val message = displaySuccessMessageOrNull(data) ?: AppStrings.ui_password_reset_successful
            // A fresh RecoveryUiState blanks every field and flag and keeps only the message, so
            // the form starts empty if it is opened again.
            _state.value = RecoveryUiState(successMessage = message)
            // Sent after the state reset; the trimmed email is what LoginRoute puts into the login
            // form.
            effects.send(AuthEffect.Completed(email, message))
        }
    }

    /** Runs request with isSubmitting set; onSuccess gets the answer's data, a failure shows its message. */
    private fun send(request: suspend () -> ApiResult<JsonElement>, onSuccess: suspend (JsonElement) -> Unit) {
        // Launched in viewModelScope, so the request is cancelled if the view model is cleared
        // before it finishes.
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, errorMessage = null, successMessage = null) }
            // isSubmitting is set before request runs and cleared on both outcomes. On success it
            // is cleared before onSuccess runs, so the state that onSuccess writes comes last.
            when (val result = request()) {
                is ApiResult.Success -> {
                    _state.update { it.copy(isSubmitting = false) }
                    onSuccess(result.data)
                }
                is ApiResult.Failure -> _state.update { it.copy(isSubmitting = false, errorMessage = result.message) }
            }
        }
    }

    /**
     * Used for every text edit, so the snackbar messages are cleared in the same update that
     * changes the field.
     */
    private fun updateInput(transform: (RecoveryUiState) -> RecoveryUiState) {
        _state.update { transform(it).copy(errorMessage = null, successMessage = null) }
    }
}

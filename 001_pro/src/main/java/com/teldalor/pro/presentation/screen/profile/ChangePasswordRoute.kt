/*
 * Changes the account password. The route draws three password fields bound to one immutable UI
 * state, and every change goes through edit, which is refused while a request runs and clears any
 * error shown. submit validates a snapshot with validatePasswordChange, then sends the old and new
 * password through the authorized request executor with the current online session. Success resets
 * the form and emits a logout effect; failure re-enables the form and shows the message. Effects
 * travel over a buffered channel to the route's collector.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.isValidNewAccountPasswordLength
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import com.teldalor.pro.presentation.component.FeaturePasswordField
import com.teldalor.pro.presentation.component.FeatureSubmitButton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * Holds the whole form; the default values are the empty, idle form that a successful change
 * resets to.
 */
data class ChangePasswordUiState(
    val oldPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val passwordsVisible: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)

/** Rules of the new password, first failure first; null when the form can be sent. */
internal fun validatePasswordChange(state: ChangePasswordUiState): String? = when {
    /**
     * Checks run in this order and the first hit wins. For example, a blank current password
     * together with a too-short new one reports only the current-password message.
     */
    state.oldPassword.isBlank() -> AppStrings.ui_enter_current_password
    /**
     * The length rule lives in isValidNewAccountPasswordLength; this function only picks the
     * message.
     */
    !isValidNewAccountPasswordLength(state.newPassword) -> AppStrings.account_password_length_error
    state.confirmPassword.isBlank() -> AppStrings.ui_please_enter_your_new_password_again
    /**
     * Compared exactly, so "abc " and "abc" do not match.
     */
    state.newPassword != state.confirmPassword -> AppStrings.validation_passwords_do_not_match
    else -> null
}

/**
 * Changes the password. A changed password ends the session, so success, like a session that
 * can no longer be refreshed, ends in [ProfileEffect.LoggedOut].
 */
class ChangePasswordViewModel(private val repository: UserRepository) : ViewModel() {
    private val executor = AuthorizedUserRequestExecutor(repository::refreshToken)
    private val mutableState = MutableStateFlow(ChangePasswordUiState())
    val state: StateFlow<ChangePasswordUiState> = mutableState.asStateFlow()
    /**
     * Buffered, so an effect sent while no collector is active waits instead of being lost, and
     * trySend from the expiry callback normally succeeds. With receiveAsFlow, each effect goes to
     * one collector only.
     */
    private val effects = Channel<ProfileEffect>(Channel.BUFFERED)
    val effect = effects.receiveAsFlow()

    fun edit(transform: (ChangePasswordUiState) -> ChangePasswordUiState) {
        // busy is read before the update, so edits are refused while a request runs. Any accepted
        // edit also clears the error.
        if (!mutableState.value.busy) mutableState.update { transform(it).copy(error = null) }
    }

    fun submit() {
        // This snapshot is both validated and sent. Edits are blocked while busy, so it cannot
        // drift from the form during the request.
        val current = mutableState.value
        if (current.busy) return
        // A validation failure only sets the error and never sets busy, so the form stays
        // editable.
        validatePasswordChange(current)?.let { message ->
            mutableState.update { it.copy(error = message) }
            return
        }
        // busy is set before launching, so a second submit returns at the check above.
        mutableState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // Any exception from the executor or repository becomes a Failure carrying the generic
            // message, so it is shown like a failed request and busy is cleared.
            val result = runCatching {
                executor.execute(
                    session = SessionManager.currentOnlineSession(),
                    operation = AppStrings.ui_password_management,
                    onSessionExpired = { effects.trySend(ProfileEffect.LoggedOut) },
                ) { repository.changePassword(current.oldPassword, current.newPassword, it) }
            }.getOrElse { ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later, it) }
            when (result) {
                is ApiResult.Success -> {
                    // Resetting to defaults wipes the entered passwords and clears busy before the
                    // logout effect goes out.
                    mutableState.value = ChangePasswordUiState()
                    // Sent after the reset; send suspends only if the buffer is full.
                    effects.send(ProfileEffect.LoggedOut)
                }
                is ApiResult.Failure -> mutableState.update { it.copy(busy = false, error = result.message) }
            }
        }
    }
}

@Composable
fun ChangePasswordRoute(
    viewModelKey: String,
    userRepository: UserRepository,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
) {
    val viewModel = viewModel(key = viewModelKey) { ChangePasswordViewModel(userRepository) }
    val state by viewModel.state.collectAsState()
    // Keyed on the view model, this collection lasts as long as this composition and instance.
    // Each effect is handed to ChangePasswordRouteCollector built with onLogout.
    LaunchedEffect(viewModel) { viewModel.effect.collect(ChangePasswordRouteCollector(onLogout)) }
    AccountEditorScaffold(
        title = AppStrings.ui_password_management,
        onNavigateBack = onNavigateBack,
        onLogout = onLogout,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // One flag shows or hides all three fields together. The toggle goes through edit, so
            // it is ignored while busy and clears the error.
            val toggle = { viewModel.edit { it.copy(passwordsVisible = !it.passwordsVisible) } }
            FeaturePasswordField(
                label = AppStrings.ui_password,
                placeholder = AppStrings.ui_enter_current_password,
                value = state.oldPassword,
                visible = state.passwordsVisible,
                onValueChange = { value -> viewModel.edit { it.copy(oldPassword = value) } },
                onToggleVisibility = toggle,
                enabled = !state.busy,
            )
            FeaturePasswordField(
                label = AppStrings.ui_new_password,
                placeholder = AppStrings.ui_please_enter_your_password,
                value = state.newPassword,
                visible = state.passwordsVisible,
                onValueChange = { value -> viewModel.edit { it.copy(newPassword = value) } },
                onToggleVisibility = toggle,
                enabled = !state.busy,
            )
            FeaturePasswordField(
                label = AppStrings.ui_confirm_new_password,
                placeholder = AppStrings.ui_please_enter_your_new_password_again,
                value = state.confirmPassword,
                visible = state.passwordsVisible,
                onValueChange = { value -> viewModel.edit { it.copy(confirmPassword = value) } },
                onToggleVisibility = toggle,
                enabled = !state.busy,
            )
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Enabled whenever idle. Validation happens in submit, so an incomplete form produces
            // an error message rather than a disabled button.
            FeatureSubmitButton(text = AppStrings.ui_confirm, onClick = viewModel::submit, enabled = !state.busy)
        }
    }
}

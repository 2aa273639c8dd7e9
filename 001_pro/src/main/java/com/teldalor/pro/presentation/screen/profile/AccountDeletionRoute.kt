/*
 * Runs the account deletion page. A keyed view model loads the deletion state, and the page turns
 * that state into a progress bar, a status line, blockers, an apply form, a withdraw action and an
 * error with retry. The password, its visibility and the confirmation tick are read and written
 * through formState, not local state, so what the user entered outlives the page leaving
 * composition. formState is also told of each phase the view model reports. Apply, withdraw and
 * retry all call the view model, whose busy flag disables the controls while a request runs.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.presentation.component.FeatureConsentRow
import com.teldalor.pro.presentation.component.FeaturePasswordField
import strings.AppStrings

/**
 * Account deletion: shows the deletion state, applies with password and confirmation while
 * allowed, and withdraws a request during cooling-off. [formState] outlives the page.
 */
@Composable
fun AccountDeletionRoute(
    viewModelKey: String,
    userRepository: UserRepository,
    onNavigateBack: () -> Unit,
    formState: AccountDeletionFormState,
) {
    // The key ties the view model to viewModelKey, so a route shown again with the same key gets
    // the same instance and its state.
    val viewModel = viewModel(key = viewModelKey) { AccountDeletionViewModel(userRepository) }
    val state by viewModel.state.collectAsState()
    // Keyed on the view model, the load runs once per instance and not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }
    // Runs on first composition with the initial phase and again whenever the phase changes; what
    // formState does with it is up to AccountDeletionFormState.
    LaunchedEffect(state.phase) { formState.onPhaseChanged(state.phase) }
    // These are delegated properties, so reading and assigning them goes through formState's state
    // holders; edits recompose this page and stay in formState.
    var password by formState.password
    var passwordVisible by formState.passwordVisible
    var confirmed by formState.confirmed
    // onLogout is null, so this page offers no logout action.
    AccountEditorScaffold(
        title = AppStrings.privacy_delete_account,
        onNavigateBack = onNavigateBack,
        onLogout = null,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (state.busy) LinearProgressIndicator()
            Text(AppStrings.privacy_delete_item_description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            state.requestStatus?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            state.blockers.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
            // canApply and canWithdraw are tested separately, so both sections show at once if the
            // state allows both.
            if (state.canApply) {
                FeaturePasswordField(
                    label = AppStrings.ui_password,
                    placeholder = AppStrings.ui_enter_current_password,
                    value = password,
                    visible = passwordVisible,
                    onValueChange = { password = it },
                    onToggleVisibility = { passwordVisible = !passwordVisible },
                    enabled = !state.busy,
                )
                FeatureConsentRow(
                    title = AppStrings.privacy_delete_account,
                    checked = confirmed,
                    onChecked = { confirmed = it },
                    enabled = !state.busy,
                )
                // Enabled only when idle, ticked and with a password that has a non-space
                // character; for example, "   " keeps it disabled. The password is passed as
                // typed, without trimming.
                Button(
                    onClick = { viewModel.apply(password) },
                    enabled = !state.busy && confirmed && password.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { Text(AppStrings.privacy_delete_account) }
            }
            if (state.canWithdraw) {
                OutlinedButton(onClick = viewModel::withdraw, enabled = !state.busy) { Text(AppStrings.ui_account_deletion_withdraw) }
            }
            // Retry reloads the whole state instead of repeating the action that failed.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                OutlinedButton(onClick = { viewModel.load() }, enabled = !state.busy) { Text(AppStrings.ui_retry) }
            }
        }
    }
}

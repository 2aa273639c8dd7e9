/*
 * Builds the account privacy screens: a consent-withdrawal page with its confirmation dialog, and
 * an account management page with two actions. The withdrawal route gets a keyed view model,
 * collects its state and passes that state plus callbacks into a page that holds no business
 * logic. On the page, the button clears any earlier error and then opens the dialog. The dialog
 * collects the current password and hands it to the view model's withdraw method. Everything reads
 * the shared busy flag, which disables input, the buttons and dismissal while a request is
 * running.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.russhwolf.settings.Settings
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.presentation.component.FeaturePasswordField
import strings.AppStrings

/**
 * The viewModelKey picks the view model instance within the current ViewModelStoreOwner. The
 * factory lambda runs only when no instance exists yet for that key, so a later call with the same
 * key reuses the existing view model and ignores the repository and settings passed in.
 */
@Composable
fun AccountConsentWithdrawalRoute(
    viewModelKey: String,
    repository: UserRepository,
    settings: Settings,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit
) {
    val viewModel = viewModel<AccountPrivacyViewModel>(key = viewModelKey) {
        AccountPrivacyViewModel(repository, settings)
    }
    // Each new value emitted by the view model's state flow recomposes the page below with the new
    // busy flag and error.
    val state by viewModel.state.collectAsState()

    AccountConsentWithdrawalPage(
        state = state,
        onNavigateBack = onNavigateBack,
        onLogout = onLogout,
        onClearError = viewModel::clearError,
        onWithdraw = viewModel::withdraw
    )
}

/**
 * The caller supplies all data and actions; the only local state is whether the confirmation
 * dialog is showing.
 */
@Composable
fun AccountConsentWithdrawalPage(
    state: AccountPrivacyUiState,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
    onClearError: () -> Unit,
    onWithdraw: (String) -> Unit
) {
    // This uses remember rather than rememberSaveable, so the flag resets to false when the
    // activity is recreated, for example on rotation. That closes the dialog and drops any
    // password typed into it.
    var showConfirmation by remember { mutableStateOf(false) }

    AccountEditorScaffold(
        title = AppStrings.privacy_withdraw_online,
        onNavigateBack = onNavigateBack,
        onLogout = onLogout
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // These two sections repeat the stops and keeps text that the dialog shows again
            // before the password prompt.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(AppStrings.privacy_withdraw_stops, style = MaterialTheme.typography.titleMedium)
                Text(
                    AppStrings.privacy_withdraw_stops_description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(AppStrings.privacy_withdraw_keeps, style = MaterialTheme.typography.titleMedium)
                Text(
                    AppStrings.privacy_withdraw_keeps_description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(AppStrings.privacy_withdraw_limits, style = MaterialTheme.typography.bodyMedium)
            // The error is cleared before the dialog opens, so a message left over from an earlier
            // failed attempt is not shown on a fresh open. The button stays disabled while a
            // request is busy.
            OutlinedButton(
                onClick = {
                    onClearError()
                    showConfirmation = true
                },
                enabled = !state.busy
            ) { Text(AppStrings.privacy_withdraw_online) }
        }
    }

    // Only the dialog's onDismiss sets showConfirmation back to false. A change in state, such as
    // the busy flag going off, does not close the dialog by itself.
    if (showConfirmation) {
        AccountConsentWithdrawalDialog(
            state = state,
            onDismiss = { showConfirmation = false },
            onWithdraw = onWithdraw
        )
    }
}

/**
 * This route has no view model and just forwards its callbacks. The page's onLogout defaults to
 * onSignIn, so the scaffold's logout action and the "sign in again" item both run the same
 * callback here.
 */
@Composable
fun AccountManagementRoute(
    onBack: () -> Unit,
    onDeletion: () -> Unit,
    onSignIn: () -> Unit
) {
    AccountManagementPage(onBack = onBack, onDeletion = onDeletion, onSignIn = onSignIn)
}

/**
 * Kotlin lets a default value refer to an earlier parameter, so onLogout falls back to whatever
 * was passed as onSignIn.
 */
@Composable
fun AccountManagementPage(
    onBack: () -> Unit,
    onDeletion: () -> Unit,
    onSignIn: () -> Unit,
    onLogout: () -> Unit = onSignIn
) {
    AccountEditorScaffold(
        title = AppStrings.privacy_account_management,
        onNavigateBack = onBack,
        onLogout = onLogout
    ) {
        // widthIn comes first, so it caps the width at 760dp before fillMaxSize fills the rest.
        // Padding comes after verticalScroll, so the 24dp inset sits inside the scrolling content
        // and scrolls with it instead of framing the viewport.
        Column(
            modifier = Modifier
                .widthIn(max = 760.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text(
                AppStrings.privacy_online_restricted,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            QuickActionListItem(
                icon = Icons.Filled.PersonRemove,
                title = AppStrings.privacy_delete_account,
                description = AppStrings.privacy_delete_item_description,
                actionLabel = AppStrings.privacy_delete_account,
                onClick = onDeletion
            )
            QuickActionListItem(
                icon = Icons.AutoMirrored.Filled.Login,
                title = AppStrings.privacy_sign_in_again,
                description = AppStrings.privacy_restore_description,
                actionLabel = AppStrings.privacy_sign_in_again,
                onClick = onSignIn
            )
        }
    }
}

/**
 * The password and its visibility are remembered inside the dialog. They start empty and hidden
 * each time the dialog enters composition.
 */
@Composable
fun AccountConsentWithdrawalDialog(
    state: AccountPrivacyUiState,
    onDismiss: () -> Unit,
    onWithdraw: (String) -> Unit
) {
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    // Back presses and taps outside the dialog are ignored while busy, so the dialog cannot be
    // closed from the UI during a request.
    BasicAlertDialog(
        onDismissRequest = { if (!state.busy) onDismiss() },
        modifier = Modifier
            .padding(16.dp)
            .widthIn(max = 560.dp)
            .fillMaxWidth(),
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            // The column's height is capped at 760dp. Together with the weighted middle section
            // below, this keeps the header and buttons visible on short screens.
            Column(
                modifier = Modifier
                    .heightIn(max = 760.dp)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.PrivacyTip,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error
                    )
                    Text(
                        AppStrings.privacy_withdraw_online,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                // weight(1f, fill = false) lets this scrolling section shrink to the space left by
                // the header and button row. If its content is short, it still takes only the
                // height it needs rather than stretching.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        AppStrings.privacy_withdraw_summary,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            AppStrings.privacy_withdraw_stops,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            AppStrings.privacy_withdraw_stops_description,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            AppStrings.privacy_withdraw_keeps,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            AppStrings.privacy_withdraw_keeps_description,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Text(
                        AppStrings.privacy_withdraw_limits,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    HorizontalDivider()
                    // The field is locked while busy, so the password cannot change while a
                    // request is in progress.
                    FeaturePasswordField(
                        label = AppStrings.ui_password,
                        placeholder = AppStrings.ui_enter_current_password,
                        value = password,
                        visible = passwordVisible,
                        onValueChange = { password = it },
                        onToggleVisibility = { passwordVisible = !passwordVisible },
                        enabled = !state.busy
                    )
                    // The error line appears only when the state carries a non-null message. It
                    // shows under the password field inside the scroll area.
                    state.error?.let { errorMessage ->
                        Text(
                            errorMessage,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                // FlowRow wraps the two buttons onto a second line when the dialog is too narrow.
                // The End arrangement keeps them right-aligned with 12dp between them.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Cancel calls onDismiss directly, which is the same callback the dialog's own
                    // dismiss request uses.
                    OutlinedButton(onClick = onDismiss, enabled = !state.busy) {
                        Text(AppStrings.ui_action_cancel)
                    }
                    // The password is passed through as typed, without trimming, and then cleared
                    // from local state at once. After a failed attempt the user must type it
                    // again. Blank input keeps the button disabled: "   " fails isNotBlank, while
                    // " a" is sent with its space.
                    Button(
                        onClick = {
                            onWithdraw(password)
                            password = ""
                        },
                        enabled = !state.busy && password.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError
                        )
                    ) {
                        // While busy, a small 18dp spinner with a 2dp stroke and an 8dp gap sits
                        // before the label inside the same button. The button is also disabled
                        // during this time.
                        if (state.busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // The label switches to the submitting text while busy and back to the
                        // action text otherwise, so the button keeps its place in the row.
                        Text(
                            if (state.busy) {
                                AppStrings.privacy_withdraw_submitting
                            } else {
                                AppStrings.privacy_withdraw_online
                            }
                        )
                    }
                }
            }
        }
    }
}

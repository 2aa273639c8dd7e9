/*
 * Confirmation dialogs for logging out and for withdrawing a profile review. Both use one private
 * AlertDialog and differ only in the title.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import strings.AppStrings

/** Asks before logging out; [onConfirm] logs out. */
@Composable
fun LogoutConfirmationDialog(onDismissRequest: () -> Unit, onConfirm: () -> Unit) {
    ProfileConfirmationDialog(AppStrings.ui_logout, onDismissRequest, onConfirm)
}

/** Asks before withdrawing the pending profile review. */
@Composable
fun WithdrawProfileReviewConfirmationDialog(onDismissRequest: () -> Unit, onConfirm: () -> Unit) {
    ProfileConfirmationDialog(AppStrings.ui_profile_review_withdraw, onDismissRequest, onConfirm)
}

@Composable
private fun ProfileConfirmationDialog(title: String, onDismissRequest: () -> Unit, onConfirm: () -> Unit) {
    // Cancel and taps outside call onDismissRequest. Confirm calls only onConfirm, so the caller
    // must close the dialog itself.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(AppStrings.ui_confirm) } },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text(AppStrings.ui_action_cancel) } },
    )
}

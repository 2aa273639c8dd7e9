/*
 * Draws the password recovery form from a RecoveryUiState and sends every edit and tap to onEvent
 * as a RecoveryEvent, so the form keeps no state of its own apart from the snackbar host. While
 * isSubmitting is true, every field, both buttons and the back button are disabled. Errors for
 * single fields come from state.fieldErrors and appear under their field through FieldWithError.
 * errorMessage and successMessage reach the user as a snackbar at the bottom of the screen.
 */
package com.teldalor.pro.presentation.screen.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.core.ui.components.ProSnackbarEffect
import com.teldalor.pro.core.ui.components.ProSnackbarHost
import com.teldalor.pro.core.ui.components.proSnackbarPrompt
import com.teldalor.pro.presentation.component.FeatureFormBackButton
import com.teldalor.pro.presentation.component.FeatureFormHeader
import com.teldalor.pro.presentation.component.FeatureFormScaffold
import com.teldalor.pro.presentation.component.FeatureFullWidthTextButton
import com.teldalor.pro.presentation.component.FeaturePasswordField
import com.teldalor.pro.presentation.component.FeatureSubmitButton
import com.teldalor.pro.presentation.component.FeatureTextField
import strings.AppStrings

/**
 * The password recovery form: the email asks for a code, then the code and the new password are
 * sent. Each field shows its own error below it. onNavigateBack returns to the login page.
 */
@Composable
fun RecoveryPage(
    state: RecoveryUiState,
    onEvent: (RecoveryEvent) -> Unit,
    onNavigateBack: () -> Unit,
) {
    // The host state is remembered so the same instance lasts across recompositions;
    // ProSnackbarEffect and ProSnackbarHost below must share this one object.
    val snackbarHostState = remember { SnackbarHostState() }
    // The error prompt wins: the success prompt is only tried when the error prompt comes out
    // null, so after a failed request the snackbar shows the failure.
    ProSnackbarEffect(
        snackbarHostState = snackbarHostState,
        prompt = proSnackbarPrompt(state.errorMessage, AuthStatusTone.Error)
            ?: proSnackbarPrompt(state.successMessage, AuthStatusTone.Success),
    )
    // One flag covers every control. For example, after RequestCode nothing can be edited or
    // tapped until the answer arrives, because code requests and resets share isSubmitting.
    val enabled = !state.isSubmitting
    val errors = state.fieldErrors
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        FeatureFormScaffold(
            modifier = Modifier.fillMaxSize(),
            headerHeight = 1600.dp,
            topContent = { FeatureFormBackButton(onClick = onNavigateBack, enabled = enabled) },
            content = {
                Column(modifier = it, verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    FeatureFormHeader(title = AppStrings.ui_forgot_your_password, description = AppStrings.ui_recover_password_description)
                    // Each FieldWithError pairs a field with its own entry in fieldErrors; a null
                    // entry shows the field alone.
                    FieldWithError(errors.emailError) {
                        FeatureTextField(
                            label = AppStrings.ui_email,
                            value = state.email,
                            onValueChange = { value -> onEvent(RecoveryEvent.EmailChanged(value)) },
                            placeholder = "name@example.com",
                            keyboardType = KeyboardType.Email,
                            leadingIcon = Icons.Filled.Email,
                            enabled = enabled,
                        )
                    }
                    // The code request sits between the email and code fields because it needs
                    // only the email; RecoveryViewModel validates just the email before sending
                    // it.
                    FeatureFullWidthTextButton(
                        text = AppStrings.ui_send_verification_code,
                        onClick = { onEvent(RecoveryEvent.RequestCode) },
                        enabled = enabled,
                    )
                    // The Ascii keyboard lets letters as well as digits be typed into the code.
                    FieldWithError(errors.codeError) {
                        FeatureTextField(
                            label = AppStrings.ui_verification_code,
                            value = state.code,
                            onValueChange = { value -> onEvent(RecoveryEvent.CodeChanged(value)) },
                            placeholder = AppStrings.ui_please_enter_verification_code,
                            keyboardType = KeyboardType.Ascii,
                            leadingIcon = Icons.Filled.Pin,
                            enabled = enabled,
                        )
                    }
                    // Each password field has its own visibility flag and toggle event, so
                    // revealing one leaves the other hidden.
                    FieldWithError(errors.passwordError) {
                        FeaturePasswordField(
                            label = AppStrings.ui_new_password,
                            placeholder = AppStrings.ui_please_enter_your_new_password,
                            value = state.newPassword,
                            visible = state.passwordVisible,
                            onValueChange = { value -> onEvent(RecoveryEvent.NewPasswordChanged(value)) },
                            onToggleVisibility = { onEvent(RecoveryEvent.TogglePasswordVisibility) },
                            enabled = enabled,
                        )
                    }
                    FieldWithError(errors.confirmError) {
                        FeaturePasswordField(
                            label = AppStrings.ui_confirm_new_password,
                            placeholder = AppStrings.ui_please_enter_your_new_password_again,
                            value = state.confirmPassword,
                            visible = state.confirmPasswordVisible,
                            onValueChange = { value -> onEvent(RecoveryEvent.ConfirmPasswordChanged(value)) },
                            onToggleVisibility = { onEvent(RecoveryEvent.ToggleConfirmPasswordVisibility) },
                            enabled = enabled,
                        )
                    }
                    // The label switches to the submitting text while any request runs, including
                    // a code request, since both set the same isSubmitting flag.
                    FeatureSubmitButton(
                        text = if (state.isSubmitting) AppStrings.ui_submitting else AppStrings.ui_reset_password,
                        onClick = { onEvent(RecoveryEvent.Submit) },
                        enabled = enabled,
                    )
                }
            },
        )
        // Declared after the scaffold inside the Box, so it is drawn above the form and pinned to
        // the bottom centre.
        ProSnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** field with message, when there is one, in the error colour right below it. */
@Composable
private fun FieldWithError(message: String?, field: @Composable () -> Unit) {
    // The 4 dp gap, tighter than the 18 dp between fields, keeps a message visually tied to its
    // own field.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        field()
        // With a null message no Text is emitted, so a valid field takes no extra height.
        if (message != null) Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

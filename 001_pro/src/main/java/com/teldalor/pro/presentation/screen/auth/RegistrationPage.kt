/*
 * Renders the registration form from a RegistrationUiState and sends every text edit, checkbox
 * change and tap to onEvent as a RegistrationEvent; it holds only the snackbar host state. Unlike
 * the recovery form, there are no errors under single fields. A failed validation or request
 * arrives as errorMessage and appears in the snackbar at the bottom. While isSubmitting is true,
 * all inputs, the submit button and both ways back to the login page are disabled.
 */
package com.teldalor.pro.presentation.screen.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.SnackbarHostState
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
import com.teldalor.pro.presentation.component.FeatureAgreementRow
import com.teldalor.pro.presentation.component.FeatureAuthSwitchRow
import com.teldalor.pro.presentation.component.FeatureConsentRow
import com.teldalor.pro.presentation.component.FeatureFormBackButton
import com.teldalor.pro.presentation.component.FeatureFormHeader
import com.teldalor.pro.presentation.component.FeatureFormScaffold
import com.teldalor.pro.presentation.component.FeaturePasswordField
import com.teldalor.pro.presentation.component.FeatureSubmitButton
import com.teldalor.pro.presentation.component.FeatureTextField
import strings.AppStrings

/** The registration form; every edit or action goes out as a RegistrationEvent. onNavigateBack returns to the login page. */
@Composable
fun RegistrationPage(
    state: RegistrationUiState,
    onEvent: (RegistrationEvent) -> Unit,
    onNavigateBack: () -> Unit,
) {
    // Remembered so the same host lasts across recompositions; ProSnackbarEffect and
    // ProSnackbarHost below must share this instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // The error prompt takes priority; the success prompt is used only when the error prompt comes
    // out null.
    ProSnackbarEffect(
        snackbarHostState = snackbarHostState,
        prompt = proSnackbarPrompt(state.errorMessage, AuthStatusTone.Error)
            ?: proSnackbarPrompt(state.successMessage, AuthStatusTone.Success),
    )
    // A single flag drives every control's enabled state, so nothing can change the form while a
    // registration request is in flight.
    val enabled = !state.isSubmitting
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        FeatureFormScaffold(
            modifier = Modifier.fillMaxSize(),
            headerHeight = 1600.dp,
            topContent = { FeatureFormBackButton(onClick = onNavigateBack, enabled = enabled) },
            content = {
                Column(modifier = it, verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    FeatureFormHeader(title = AppStrings.ui_create_account, description = AppStrings.ui_create_account_description)
                    // Name, email and both passwords are controlled fields: each keystroke goes
                    // out as an event, and the text shown is whatever the view model writes back
                    // into state.
                    FeatureTextField(
                        label = AppStrings.ui_name,
                        value = state.name,
                        onValueChange = { value -> onEvent(RegistrationEvent.NameChanged(value)) },
                        placeholder = AppStrings.ui_please_enter_your_name,
                        keyboardType = KeyboardType.Text,
                        leadingIcon = Icons.Filled.Person,
                        enabled = enabled,
                    )
                    FeatureTextField(
                        label = AppStrings.ui_email,
                        value = state.email,
                        onValueChange = { value -> onEvent(RegistrationEvent.EmailChanged(value)) },
                        placeholder = "name@example.com",
                        keyboardType = KeyboardType.Email,
                        leadingIcon = Icons.Filled.Email,
                        enabled = enabled,
                    )
                    // The password and confirmation fields have separate visibility flags and
                    // toggle events, so each is revealed on its own.
                    FeaturePasswordField(
                        label = AppStrings.ui_password,
                        placeholder = AppStrings.ui_please_enter_your_password,
                        value = state.password,
                        visible = state.passwordVisible,
                        onValueChange = { value -> onEvent(RegistrationEvent.PasswordChanged(value)) },
                        onToggleVisibility = { onEvent(RegistrationEvent.TogglePasswordVisibility) },
                        enabled = enabled,
                    )
                    FeaturePasswordField(
                        label = AppStrings.ui_confirm_password,
                        placeholder = AppStrings.ui_please_enter_your_password_again,
                        value = state.confirmPassword,
                        visible = state.confirmPasswordVisible,
                        onValueChange = { value -> onEvent(RegistrationEvent.ConfirmPasswordChanged(value)) },
                        onToggleVisibility = { onEvent(RegistrationEvent.ToggleConfirmPasswordVisibility) },
                        enabled = enabled,
                    )
                    // The agreement row and the three consent rows each bind to one Boolean in
                    // state; all four go into validation and into the AccountConsent sent with the
                    // registration.
                    FeatureAgreementRow(agreed = state.agreed, onChecked = { checked -> onEvent(RegistrationEvent.AgreementChanged(checked)) }, enabled = enabled)
                    // Only this consent row carries a link, pointing to the part of the privacy
                    // policy it refers to.
                    FeatureConsentRow(
                        title = AppStrings.privacy_cross_border_confirmation,
                        checked = state.crossBorderAccepted,
                        onChecked = { checked -> onEvent(RegistrationEvent.CrossBorderChanged(checked)) },
                        enabled = enabled,
                        linkUrl = "https://app.example/legal/privacy-policy#overseas-processing",
                    )
                    // Each consent event carries the new checked value, so the row's state always
                    // follows what the view model stores.
                    FeatureConsentRow(
                        title = AppStrings.privacy_age_confirmation,
                        checked = state.adultConfirmed,
                        onChecked = { checked -> onEvent(RegistrationEvent.AgeChanged(checked)) },
                        enabled = enabled,
                    )
                    FeatureConsentRow(
                        title = AppStrings.privacy_public_profile_confirmation,
                        checked = state.publicProfileAccepted,
                        onChecked = { checked -> onEvent(RegistrationEvent.PublicProfileChanged(checked)) },
                        enabled = enabled,
                    )
                    // The label switches to the submitting text for as long as isSubmitting is
                    // true.
                    FeatureSubmitButton(
                        text = if (state.isSubmitting) AppStrings.ui_submitting else AppStrings.ui_register_now,
                        onClick = { onEvent(RegistrationEvent.Submit) },
                        enabled = enabled,
                    )
                    // The login action also calls onNavigateBack, so it leaves the page the same
                    // way as the back button, and it is disabled at the same times.
                    FeatureAuthSwitchRow(
                        prefix = AppStrings.ui_already_have_account,
                        actionText = AppStrings.ui_login,
                        onActionClick = onNavigateBack,
                        enabled = enabled,
                    )
                }
            },
        )
        // Declared after the scaffold inside the Box, so the snackbar is drawn over the form at
        // the bottom centre.
        ProSnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

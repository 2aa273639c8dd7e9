/*
 * Renders a stateless login screen: every value shown comes from LoginUiState. Each user edit or
 * action is sent to onEvent as a LoginEvent, except back, registration and recovery, which call
 * their own navigation callbacks directly. LoginPage picks a snackbar prompt from the state's
 * messages and hosts the snackbar. It maps state fields and wrapped callbacks onto
 * LoginFormSection inside a scaffold. While state.isSubmitting is true, every interactive control
 * is disabled, including the back button, so the form cannot change mid-request.
 */
package com.teldalor.pro.presentation.screen.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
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
import com.teldalor.pro.presentation.component.FeatureFullWidthTextButton
import com.teldalor.pro.presentation.component.FeaturePasswordField
import com.teldalor.pro.presentation.component.FeatureSubmitButton
import com.teldalor.pro.presentation.component.FeatureTextField

import strings.AppStrings

@Composable
fun LoginPage(
    modifier: Modifier = Modifier,
    state: LoginUiState,
    prompt: String? = null,
    onEvent: (LoginEvent) -> Unit,
    onNavigateBack: () -> Unit = {},
    onNavigateToRegistration: () -> Unit = {},
    onNavigateToRecovery: () -> Unit = {}
) {
    // remember keeps one SnackbarHostState across recompositions, so a snackbar that is queued or
    // showing is not lost when the state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    // An error message takes precedence over a success message.
    val snackbarPrompt = proSnackbarPrompt(state.errorMessage, AuthStatusTone.Error)
        ?: proSnackbarPrompt(state.successMessage, AuthStatusTone.Success)

    // The effect gets the shared host state and the chosen prompt, which is null when neither
    // proSnackbarPrompt call returns a value.
    ProSnackbarEffect(snackbarHostState = snackbarHostState, prompt = snackbarPrompt)

    // The Box lets the snackbar host sit over the full-size scaffold, anchored to the bottom
    // centre instead of being laid out in the form's flow.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The caller's prompt replaces the default description when it is non-null. Each event
        // lambda is wrapped in remember(onEvent), so it keeps the same instance until a different
        // onEvent reference arrives. The navigation callbacks are passed through unwrapped.
        FeatureFormScaffold(
            modifier = Modifier.fillMaxSize(),
            headerHeight = 1600.dp,
            topContent = {
                FeatureFormBackButton(onClick = onNavigateBack, enabled = !state.isSubmitting)
            },
            content = {
                LoginFormSection(
                    modifier = it,
                    description = prompt ?: AppStrings.ui_enter_your_email_and_password_to_continue_to_your_personal_space,
                    email = state.email,
                    password = state.password,
                    passwordVisible = state.passwordVisible,
                    adultConfirmed = state.adultConfirmed,
                    onAgeChange = remember(onEvent) { { checked -> onEvent(LoginEvent.AgeChanged(checked)) } },
                    agreed = state.agreed,
                    crossBorderAccepted = state.crossBorderAccepted,
                    onCrossBorderChange = remember(onEvent) { { checked -> onEvent(LoginEvent.CrossBorderChanged(checked)) } },
                    isSubmitting = state.isSubmitting,
                    onEmailChange = remember(onEvent) { { email -> onEvent(LoginEvent.EmailChanged(email)) } },
                    onPasswordChange = remember(onEvent) { { password -> onEvent(LoginEvent.PasswordChanged(password)) } },
                    onPasswordVisibilityToggle = remember(onEvent) { { onEvent(LoginEvent.TogglePasswordVisibility) } },
                    onAgreeChange = remember(onEvent) { { checked -> onEvent(LoginEvent.AgreementChanged(checked)) } },
                    onSubmit = remember(onEvent) { { onEvent(LoginEvent.Submit) } },
                    onManageAccount = remember(onEvent) { { onEvent(LoginEvent.ManageAccount) } },
                    onNavigateToRegistration = onNavigateToRegistration,
                    onNavigateToRecovery = onNavigateToRecovery
                )
            }
        )

        // Declared after the scaffold inside the Box, so it is drawn on top of the form.
        ProSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Builds the form column from plain values and callbacks only. It never reads LoginUiState or
 * LoginEvent, so every change a control requests shows up only after the parent updates the state
 * and passes new values back in.
 */
@Composable
private fun LoginFormSection(
    modifier: Modifier = Modifier,
    description: String,
    email: String,
    password: String,
    passwordVisible: Boolean,
    adultConfirmed: Boolean,
    onAgeChange: (Boolean) -> Unit,
    agreed: Boolean,
    crossBorderAccepted: Boolean,
    onCrossBorderChange: (Boolean) -> Unit,
    isSubmitting: Boolean,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordVisibilityToggle: () -> Unit,
    onAgreeChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onManageAccount: () -> Unit,
    onNavigateToRegistration: () -> Unit,
    onNavigateToRecovery: () -> Unit
) {
    // The modifier comes from the scaffold's content slot, and 18 dp separates each child.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        FeatureFormHeader(
            title = AppStrings.ui_login_account,
            description = description
        )

        FeatureTextField(
            label = AppStrings.ui_email,
            value = email,
            onValueChange = onEmailChange,
            placeholder = "name@example.com",
            keyboardType = KeyboardType.Email,
            leadingIcon = Icons.Filled.Email,
            enabled = !isSubmitting
        )

        // Whether the password is shown follows passwordVisible; the toggle only reports the
        // click, and the field changes when the state flips the flag.
        FeaturePasswordField(
            label = AppStrings.ui_password,
            placeholder = AppStrings.ui_please_enter_your_password,
            value = password,
            visible = passwordVisible,
            onValueChange = onPasswordChange,
            onToggleVisibility = onPasswordVisibilityToggle,
            enabled = !isSubmitting
        )

        // The checkbox shows agreed as given, and a tap just reports the new value through
        // onAgreeChange.
        FeatureAgreementRow(agreed = agreed, onChecked = onAgreeChange, enabled = !isSubmitting)

        // The cross-border consent row carries a policy link; the age row below does not.
        FeatureConsentRow(
            title = AppStrings.privacy_cross_border_confirmation,
            checked = crossBorderAccepted,
            onChecked = onCrossBorderChange,
            enabled = !isSubmitting,
            linkUrl = "https://app.example/legal/privacy-policy#overseas-processing"
        )

        FeatureConsentRow(
            title = AppStrings.privacy_age_confirmation,
            checked = adultConfirmed,
            onChecked = onAgeChange,
            enabled = !isSubmitting
        )

        // enabled depends only on isSubmitting, not on the agreement or consent flags, so this
        // button does not block submission when they are unchecked. The label switches to the
        // in-progress text while a submit runs.
        FeatureSubmitButton(
            text = if (isSubmitting) AppStrings.auth_logging_in else AppStrings.ui_login,
            onClick = onSubmit,
            enabled = !isSubmitting
        )

        FeatureFullWidthTextButton(
            text = AppStrings.ui_forgot_your_password,
            onClick = onNavigateToRecovery,
            enabled = !isSubmitting
        )

        // Unlike the recovery button above, which navigates directly, this sends
        // LoginEvent.ManageAccount through onEvent.
        FeatureFullWidthTextButton(
            text = AppStrings.privacy_manage_without_consent,
            onClick = onManageAccount,
            enabled = !isSubmitting
        )

        // Registration navigation is also blocked while a submit is in progress.
        FeatureAuthSwitchRow(
            prefix = AppStrings.ui_don_t_have_account_yet,
            actionText = AppStrings.ui_register_now,
            onActionClick = onNavigateToRegistration,
            enabled = !isSubmitting
        )
    }
}

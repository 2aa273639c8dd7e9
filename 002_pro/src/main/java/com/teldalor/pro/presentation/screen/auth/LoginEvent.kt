package com.teldalor.pro.presentation.screen.auth

/**
 * User actions on the login form; each field change carries the new value.
 */
sealed interface LoginEvent {
    data class EmailChanged(val value: String) : LoginEvent
    data class PasswordChanged(val value: String) : LoginEvent
    data class AgreementChanged(val value: Boolean) : LoginEvent
    data object TogglePasswordVisibility : LoginEvent
    data object Submit : LoginEvent
}

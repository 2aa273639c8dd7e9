/*
 * Every edit and action the registration page can send to RegistrationViewModel, each handled by
 * one branch of its onEvent.
 */
package com.teldalor.pro.presentation.screen.auth

/** Edits and actions of the registration form. */
sealed interface RegistrationEvent {
    data class NameChanged(val value: String) : RegistrationEvent
    data class EmailChanged(val value: String) : RegistrationEvent
    data class PasswordChanged(val value: String) : RegistrationEvent
    data class ConfirmPasswordChanged(val value: String) : RegistrationEvent
    data object TogglePasswordVisibility : RegistrationEvent
    data object ToggleConfirmPasswordVisibility : RegistrationEvent
    /**
     * The four consent events carry the new checked value rather than flipping it, unlike the two
     * visibility toggles.
     */
    data class AgreementChanged(val value: Boolean) : RegistrationEvent
    data class CrossBorderChanged(val value: Boolean) : RegistrationEvent
    data class AgeChanged(val value: Boolean) : RegistrationEvent
    data class PublicProfileChanged(val value: Boolean) : RegistrationEvent
    data object Submit : RegistrationEvent
}

package com.teldalor.pro.presentation.screen.auth

/** Edits and actions of the password recovery form. */
sealed interface RecoveryEvent {
    data class EmailChanged(val value: String) : RecoveryEvent
    data class CodeChanged(val value: String) : RecoveryEvent
    data class NewPasswordChanged(val value: String) : RecoveryEvent
    data class ConfirmPasswordChanged(val value: String) : RecoveryEvent
    data object TogglePasswordVisibility : RecoveryEvent
    data object ToggleConfirmPasswordVisibility : RecoveryEvent
    /** Asks the server to mail a verification code to the email. */
    data object RequestCode : RecoveryEvent
    /** Sends the code and the new password. */
    data object Submit : RecoveryEvent
}

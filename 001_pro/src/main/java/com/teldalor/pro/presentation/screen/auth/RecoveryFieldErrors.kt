package com.teldalor.pro.presentation.screen.auth

/** Field-level errors of the recovery form; null where the field is valid. */
data class RecoveryFieldErrors(
    val emailError: String?,
    val codeError: String?,
    val passwordError: String?,
    val confirmError: String?,
)

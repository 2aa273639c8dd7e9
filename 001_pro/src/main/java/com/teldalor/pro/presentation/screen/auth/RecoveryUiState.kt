package com.teldalor.pro.presentation.screen.auth

/** The password recovery form; fieldErrors holds the error shown under each field. */
data class RecoveryUiState(
    val email: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val passwordVisible: Boolean = false,
    val confirmPasswordVisible: Boolean = false,
    val fieldErrors: RecoveryFieldErrors = RecoveryFieldErrors(null, null, null, null),
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)

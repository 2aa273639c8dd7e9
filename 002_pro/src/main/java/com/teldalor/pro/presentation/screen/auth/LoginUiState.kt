package com.teldalor.pro.presentation.screen.auth

/**
 * Defaults describe an empty form with the agreement unchecked and nothing submitting.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val agreed: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)

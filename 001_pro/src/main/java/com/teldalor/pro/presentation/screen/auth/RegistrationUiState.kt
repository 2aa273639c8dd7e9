/*
 * Holds one immutable snapshot of a registration form: the entered text, consent flags, password
 * visibility toggles, submission status and optional error or success text.
 */
package com.teldalor.pro.presentation.screen.auth

/**
 * The defaults describe an empty, unsubmitted form; all fields are val, so changes produce a new
 * instance through copy.
 */
data class RegistrationUiState(
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val adultConfirmed: Boolean = false,
    val publicProfileAccepted: Boolean = false,
    val passwordVisible: Boolean = false,
    val confirmPasswordVisible: Boolean = false,
    val agreed: Boolean = false,
    val crossBorderAccepted: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)

package com.teldalor.pro.presentation.screen.auth

import strings.AppStrings

/**
 * Returns the message of the first failing check in the order listed, or null when all pass.
 */
internal fun validateLogin(email: String, password: String, agreed: Boolean): String? {
    return when {
        email.isBlank() -> AppStrings.ui_please_enter_your_email_address
        !email.contains("@") -> AppStrings.ui_please_enter_valid_email_address
        // Length counts characters, so "12345" fails and "123456" passes.
        password.length < 6 -> AppStrings.ui_password_requires_least_6_characters
        !agreed -> AppStrings.ui_please_agree_terms_service_first
        else -> null
    }
}

internal fun validateRegistration(email: String, password: String, confirmPassword: String, agreed: Boolean): String? {
    return when {
        email.isBlank() -> AppStrings.ui_please_enter_your_email_address
        !email.contains("@") -> AppStrings.ui_please_enter_valid_email_address
        password.length < 6 -> AppStrings.ui_password_requires_least_6_characters
        // A mismatch is only reported once the password is long enough.
        password != confirmPassword -> AppStrings.validation_passwords_do_not_match
        !agreed -> AppStrings.ui_please_agree_terms_service_first
        else -> null
    }
}

internal fun validateEmail(email: String): String? {
    return when {
        email.isBlank() -> AppStrings.ui_please_enter_your_email_address
        !email.contains("@") -> AppStrings.ui_please_enter_valid_email_address
        else -> null
    }
}

/**
 * Each field is checked on its own, so several errors can appear together.
 */
internal fun validateRecoveryFields(
    email: String,
    verificationCode: String,
    newPassword: String,
    confirmPassword: String
): RecoveryFieldErrors {
    return RecoveryFieldErrors(
        emailError = validateEmail(email),
        codeError = verificationCode.takeIf { it.isBlank() }?.let { AppStrings.ui_please_enter_verification_code },
        newPasswordError = newPassword.takeIf { it.length < 6 }?.let { AppStrings.ui_new_password_needs_least_6_characters_long },
        confirmPasswordError = when {
            // A blank confirmation gets this message instead of a mismatch.
            confirmPassword.isBlank() -> AppStrings.ui_please_enter_your_new_password_again
            newPassword != confirmPassword -> AppStrings.validation_passwords_do_not_match
            else -> null
        }
    )
}

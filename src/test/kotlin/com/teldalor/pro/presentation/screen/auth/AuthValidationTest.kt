/*
 * Checks the pure validators behind the login, registration and recovery pages, which return an
 * AppStrings message or null. Login and registration report a single message, the first check that
 * fails. Recovery returns one error per field in RecoveryFieldErrors. The helpers supply valid
 * defaults, so each assertion breaks only the fields it names.
 */
package com.teldalor.pro.presentation.screen.auth

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import strings.AppStrings

class AuthValidationTest {
    private fun login(
        email: String = "a@b.c",
        password: String = "secret",
        agreed: Boolean = true,
        crossBorder: Boolean = true,
        adult: Boolean = true,
    ) = validateLogin(email, password, agreed, crossBorderAccepted = crossBorder, adultConfirmed = adult)

    private fun registration(
        password: String = "password1",
        confirm: String = password,
        publicProfile: Boolean = true,
    ) = validateRegistration("a@b.c", password, confirm, true, true, true, publicProfileAccepted = publicProfile)

    @Test
    fun loginReportsOnlyTheFirstFailureInOrder() {
        // Login checks run in this order: email present, email shape, password of at least 6
        // characters, terms, cross-border consent, age. Most lines below break one check and a
        // later one as well, and only the earlier message is reported.
        assertEquals(AppStrings.ui_please_enter_your_email_address, login(email = " ", password = "", agreed = false))
        assertEquals(AppStrings.ui_please_enter_valid_email_address, login(email = "ab.c", password = ""))
        assertEquals(AppStrings.ui_password_requires_least_6_characters, login(password = "12345", agreed = false))
        assertEquals(AppStrings.ui_please_agree_terms_service_first, login(agreed = false, crossBorder = false))
        assertEquals(AppStrings.privacy_confirmation_required, login(crossBorder = false, adult = false))
        assertEquals(AppStrings.privacy_age_confirmation, login(adult = false))
        // The shape check accepts a@ with nothing after the at sign, and 6 characters meet the
        // login minimum.
        assertNull(login(email = "a@", password = "123456"))
    }

    @Test
    fun loginConsentsDefaultToMissing() {
        // Leaving out the consent arguments counts them as not given, so the cross-border message
        // is the first to fail.
        assertEquals(AppStrings.privacy_confirmation_required, validateLogin("a@b.c", "secret", agreed = true))
    }

    @Test
    fun registrationUsesTheNewAccountPasswordRuleThenTheConsents() {
        // New passwords need 8 to 64 characters: 7 and 65 fail and 64 passes. Then the
        // confirmation must match, and then the public profile consent is checked.
        assertEquals(AppStrings.account_password_length_error, registration(password = "1234567"))
        assertEquals(AppStrings.account_password_length_error, registration(password = "x".repeat(65)))
        assertEquals(AppStrings.validation_passwords_do_not_match, registration(confirm = "password2", publicProfile = false))
        assertEquals(AppStrings.privacy_public_profile_confirmation, registration(publicProfile = false))
        assertNull(registration(password = "x".repeat(64)))
    }

    @Test
    fun recoveryCodeMustBeTenAsciiLettersOrDigits() {
        // The code must be exactly ten ASCII letters or digits. Nine or eleven characters fail,
        // and so do a hyphen, a full-width digit and an accented letter. A blank code gives the
        // enter-code message instead of the format one.
        fun code(value: String) = validateRecoveryFields("a@b.c", value, "password1", "password1").codeError
        assertNull(code("abc123XYZ9"))
        assertEquals(AppStrings.ui_please_enter_verification_code, code("   "))
        assertEquals(AppStrings.account_recovery_code_format_error, code("abc123XYZ"))
        assertEquals(AppStrings.account_recovery_code_format_error, code("abc123XYZ90"))
        assertEquals(AppStrings.account_recovery_code_format_error, code("abc123XY-9"))
        assertEquals(AppStrings.account_recovery_code_format_error, code("abc123XYZ１"))
        assertEquals(AppStrings.account_recovery_code_format_error, code("abc123XYZé"))
    }

    @Test
    fun recoveryReportsEveryFieldAtOnce() {
        // With every field empty, each field reports its own message, and the empty confirmation
        // asks for the password again rather than reporting a mismatch.
        assertEquals(
            RecoveryFieldErrors(
                AppStrings.ui_please_enter_your_email_address,
                AppStrings.ui_please_enter_verification_code,
                AppStrings.account_password_length_error,
                AppStrings.ui_please_enter_your_new_password_again,
            ),
            validateRecoveryFields("", "", "", ""),
        )
        assertEquals(
            RecoveryFieldErrors(null, null, null, AppStrings.validation_passwords_do_not_match),
            validateRecoveryFields("a@b.c", "ABCDEFGHIJ", "password1", "password2"),
        )
        assertEquals(RecoveryFieldErrors(null, null, null, null), validateRecoveryFields("a@b.c", "0123456789", "password1", "password1"))
    }
}

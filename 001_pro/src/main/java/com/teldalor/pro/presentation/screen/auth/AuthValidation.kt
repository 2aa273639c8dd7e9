/*
 * Validates the auth screens' inputs with pure functions that return a localized message from
 * AppStrings, or null when input is acceptable. validateLogin, validateRegistration and
 * validateEmail each test their checks in a fixed order and return only the first failure, so the
 * user sees one message at a time. validateRecoveryFields instead evaluates every field
 * independently and bundles the results into RecoveryFieldErrors, so each field can show its own
 * error together.
 */
package com.teldalor.pro.presentation.screen.auth

import com.teldalor.pro.core.common.isValidNewAccountPasswordLength
import strings.AppStrings

/**
 * 校验登录字段。
 *
 * @param email 邮箱。
 * @param password 密码。
 * @param agreed 协议是否已确认。
 * @param crossBorderAccepted 是否已确认跨境处理。
 * @param adultConfirmed 是否已确认年龄。
 * @return 无错误时为 null；失败时返回对应提示。
 */
fun validateLogin(
    email: String,
    password: String,
    agreed: Boolean,
    crossBorderAccepted: Boolean = false,
    adultConfirmed: Boolean = false,
): String? {
    // The first failing branch wins: with a blank email and a short password, only the email
    // message is returned.
    return when {
        email.isBlank() ->
            AppStrings.ui_please_enter_your_email_address
        // Only the presence of "@" is checked, so "a@" passes.
        !email.contains("@") ->
            AppStrings.ui_please_enter_valid_email_address
        // Login uses a fixed minimum of 6 characters, while registration and recovery use
        // isValidNewAccountPasswordLength.
        password.length < 6 ->
            AppStrings.ui_password_requires_least_6_characters
        !agreed ->
            AppStrings.ui_please_agree_terms_service_first
        // crossBorderAccepted and adultConfirmed default to false, so a caller that omits them
        // always gets one of these errors.
        !crossBorderAccepted ->
            AppStrings.privacy_confirmation_required
        !adultConfirmed ->
            AppStrings.privacy_age_confirmation
        else -> null
    }
}

/**
 * 校验注册字段。
 *
 * @param email 邮箱。
 * @param password 密码。
 * @param confirmPassword 确认密码。
 * @param agreed 协议勾选。
 * @param crossBorderAccepted 跨境处理确认。
 * @param adultConfirmed 年龄确认。
 * @param publicProfileAccepted 公开资料的风险确认。
 * @return 无错误时为 null；失败时返回对应提示。
 */
fun validateRegistration(
    email: String,
    password: String,
    confirmPassword: String,
    agreed: Boolean,
    crossBorderAccepted: Boolean = false,
    adultConfirmed: Boolean = false,
    publicProfileAccepted: Boolean = false,
): String? {
    return when {
        email.isBlank() ->
            AppStrings.ui_please_enter_your_email_address
        !email.contains("@") ->
            AppStrings.ui_please_enter_valid_email_address
        !isValidNewAccountPasswordLength(password) ->
            AppStrings.account_password_length_error
        // The mismatch is reported only after the length check passes.
        password != confirmPassword ->
            AppStrings.validation_passwords_do_not_match
        !agreed ->
            AppStrings.ui_please_agree_terms_service_first
        !crossBorderAccepted ->
            AppStrings.privacy_confirmation_required
        !adultConfirmed ->
            AppStrings.privacy_age_confirmation
        // publicProfileAccepted also defaults to false and is checked last.
        !publicProfileAccepted ->
            AppStrings.privacy_public_profile_confirmation
        else -> null
    }
}

/**
 * 校验邮箱字段。
 *
 * @param email 邮箱。
 * @return 无错误时为 null；失败时返回对应提示。
 */
fun validateEmail(email: String): String? {
    return when {
        email.isBlank() ->
            AppStrings.ui_please_enter_your_email_address
        !email.contains("@") ->
            AppStrings.ui_please_enter_valid_email_address
        else -> null
    }
}

/**
 * 校验账户恢复的各字段。
 *
 * @param email 邮箱。
 * @param verificationCode 验证码，须为 10 位 ASCII 字母或数字。
 * @param newPassword 新密码。
 * @param confirmPassword 再次输入的新密码。
 * @return 字段级错误。
 */
fun validateRecoveryFields(
    email: String,
    verificationCode: String,
    newPassword: String,
    confirmPassword: String,
): RecoveryFieldErrors {
    val emailError = validateEmail(email)
    // Accepts exactly 10 ASCII letters or digits: "AB12cd34EF" passes, while "AB12-d34EF" fails on
    // the '-'.
    val codeError = when {
        verificationCode.isBlank() ->
            AppStrings.ui_please_enter_verification_code
        verificationCode.length != 10 ||
            verificationCode.any { it !in '0'..'9' && it !in 'A'..'Z' && it !in 'a'..'z' } ->
            AppStrings.account_recovery_code_format_error
        else -> null
    }
    val passwordError = if (isValidNewAccountPasswordLength(newPassword)) {
        null
    } else {
        AppStrings.account_password_length_error
    }
    // A blank confirmation is reported before any mismatch with the new password.
    val confirmError = when {
        confirmPassword.isBlank() ->
            AppStrings.ui_please_enter_your_new_password_again
        newPassword != confirmPassword ->
            AppStrings.validation_passwords_do_not_match
        else -> null
    }
    // Arguments are positional, so their order must match the RecoveryFieldErrors constructor:
    // email, code, password, confirmation.
    return RecoveryFieldErrors(
        emailError,
        codeError,
        passwordError,
        confirmError,
    )
}

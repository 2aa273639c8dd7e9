package com.teldalor.pro.presentation.screen.auth

/**
 * 账户登录页面状态。
 *
 * @property adultConfirmed 是否已确认年龄。
 * @property email 邮箱。
 * @property password 密码。
 * @property passwordVisible 是否显示密码。
 * @property agreed 是否同意协议。
 * @property crossBorderAccepted 是否确认跨境数据处理。
 * @property isSubmitting 是否正在提交。
 * @property errorMessage 错误提示。
 * @property successMessage 成功提示。
 */
data class LoginUiState(
    val adultConfirmed: Boolean = false,
    val email: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val agreed: Boolean = false,
    val crossBorderAccepted: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)

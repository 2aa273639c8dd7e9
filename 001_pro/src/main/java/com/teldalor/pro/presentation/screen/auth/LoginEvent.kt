package com.teldalor.pro.presentation.screen.auth

/**
 * 账户登录页面意图。
 *
 * @property EmailChanged 邮箱改变。
 * @property PasswordChanged 密码改变。
 * @property TogglePasswordVisibility 切换密码可见性。
 * @property AgreementChanged 协议勾选改变。
 * @property CrossBorderChanged 跨境处理确认改变。
 * @property AgeChanged 年龄确认改变。
 * @property Submit 提交登录。
 * @property ManageAccount 进入账户管理。
 */
sealed interface LoginEvent {
    /** 邮箱改变。 */
    data class EmailChanged(val value: String) : LoginEvent
    /** 密码改变。 */
    data class PasswordChanged(val value: String) : LoginEvent
    /** 切换密码可见性。 */
    data object TogglePasswordVisibility : LoginEvent
    /** 协议勾选改变。 */
    data class AgreementChanged(val value: Boolean) : LoginEvent
    /** 跨境处理确认改变。 */
    data class CrossBorderChanged(val value: Boolean) : LoginEvent
    /** 年龄确认改变。 */
    data class AgeChanged(val value: Boolean) : LoginEvent
    /** 提交登录。 */
    data object Submit : LoginEvent
    /** 进入账户管理。 */
    data object ManageAccount : LoginEvent
}

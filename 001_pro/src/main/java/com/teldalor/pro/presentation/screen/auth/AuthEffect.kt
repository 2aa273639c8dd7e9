package com.teldalor.pro.presentation.screen.auth

/**
 * 认证页面一次性副作用。
 *
 * @property Authorized 认证已成功。
 */
sealed interface AuthEffect {
    /** 认证成功效果。 */
    data object Authorized : AuthEffect
}

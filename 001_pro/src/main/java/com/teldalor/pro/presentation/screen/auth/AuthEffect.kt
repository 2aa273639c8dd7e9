package com.teldalor.pro.presentation.screen.auth

/**
 * 认证页面一次性副作用。
 *
 * @property Authorized 认证已成功。
 */
sealed interface AuthEffect {
    /** 认证成功效果。 */
    data object Authorized : AuthEffect
    /** Registration or password recovery is done: email can now sign in; message tells the user. */
    data class Completed(val email: String, val message: String) : AuthEffect
}

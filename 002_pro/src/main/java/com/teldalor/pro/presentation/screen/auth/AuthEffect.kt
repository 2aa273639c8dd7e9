package com.teldalor.pro.presentation.screen.auth

/**
 * One-shot signals from auth screens; Authorized carries no extra data.
 */
sealed interface AuthEffect {
    data object Authorized : AuthEffect
}

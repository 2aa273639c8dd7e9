/*
 * One-off effects emitted by profile screens; LoggedOut is currently the only case.
 */
package com.teldalor.pro.presentation.screen.profile

sealed interface ProfileEffect {
    data object LoggedOut : ProfileEffect
}

/*
 * Names the four states the user profile content can be in, from waiting for cache to content.
 */
package com.teldalor.pro.presentation.screen.profile

internal enum class UserProfileContentMode {
    WaitingForCache,
    Requesting,
    Fallback,
    Content
}

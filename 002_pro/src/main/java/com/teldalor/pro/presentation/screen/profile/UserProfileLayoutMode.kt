/*
 * Lists three internal layout modes, declared in order from Compact to Expanded.
 */
package com.teldalor.pro.presentation.screen.profile

internal enum class UserProfileLayoutMode {
    Compact,
    Medium,
    Expanded
}

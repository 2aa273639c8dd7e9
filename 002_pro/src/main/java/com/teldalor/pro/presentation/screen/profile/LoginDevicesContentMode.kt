/*
 * Three exclusive modes, of which one is chosen when showing login devices.
 */
package com.teldalor.pro.presentation.screen.profile

internal enum class LoginDevicesContentMode {
    Loading,
    Fallback,
    Content,
}

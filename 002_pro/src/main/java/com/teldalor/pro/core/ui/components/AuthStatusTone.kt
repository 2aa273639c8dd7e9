package com.teldalor.pro.core.ui.components

/** How a status message reads: neutral, a success or an error. */
enum class AuthStatusTone {
    Info,
    Success,
    Error,
}

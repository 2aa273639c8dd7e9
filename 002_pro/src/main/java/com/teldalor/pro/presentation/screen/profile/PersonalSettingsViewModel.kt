package com.teldalor.pro.presentation.screen.profile

import kotlin.text.contains

import strings.AppStrings

private fun String.isMissingDeviceTargetsMessage(): Boolean {
    return contains(
        AppStrings.ui_device_not_found,
    ) || contains(AppStrings.legacy_profile_device_not_found_marker)
        || contains(
            AppStrings.legacy_profile_no_device_found_marker,
        )
}

/**
 * Blank input falls back to "device"; " phone " becomes "phone".
 */
private fun String.normalizedTargetType(): String = normalizedOptionalText() ?: "device"

/**
 * Null, empty and whitespace-only values all become null.
 */
private fun String?.normalizedOptionalText(): String? =
    this
        ?.trim()
        ?.takeIf(String::isNotEmpty)

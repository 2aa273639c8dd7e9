package com.teldalor.pro.presentation.screen.profile

import androidx.compose.runtime.MutableState

/**
 * Reveals the compact-mode detail panel once the area is expanded.
 */
internal suspend fun accountAreaCompactDetailEffect(
    expanded: Boolean,
    showCompactDetail: MutableState<Boolean>,
) {
    // This never sets false, so collapsing leaves the detail panel shown.
    if (expanded) showCompactDetail.value = true
}

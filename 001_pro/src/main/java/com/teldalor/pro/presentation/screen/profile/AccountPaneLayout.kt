package com.teldalor.pro.presentation.screen.profile

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Only two spacing tiers exist; the flag alone picks them.
 */
internal data class AccountPaneLayout(val expanded: Boolean) {
    /** Content padding, larger on expanded layouts. */
    val contentPadding: Dp
        get() = if (expanded) 24.dp else 16.dp
}

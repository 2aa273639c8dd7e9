/*
 * Three layout modes, from the narrowest window width class to the widest.
 */
package com.teldalor.pro.presentation.screen.marketplace

enum class MarketplaceLayoutMode {
    Compact,
    Medium,
    Expanded,
}

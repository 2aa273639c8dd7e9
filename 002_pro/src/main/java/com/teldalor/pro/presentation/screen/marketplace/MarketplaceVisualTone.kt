package com.teldalor.pro.presentation.screen.marketplace

/**
 * Color role used for marketplace visuals.
 */
enum class MarketplaceVisualTone {
    Primary,
    Secondary,
    Tertiary,
}

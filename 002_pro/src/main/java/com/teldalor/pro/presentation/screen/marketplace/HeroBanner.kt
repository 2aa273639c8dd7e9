package com.teldalor.pro.presentation.screen.marketplace

/**
 * Display strings for one marketplace banner, plus its visual tone.
 */
data class HeroBanner(
    val badge: String,
    val tag: String,
    val title: String,
    val subtitle: String,
    val reason: String,
    val iconText: String,
    val tone: MarketplaceVisualTone,
)

/*
 * Holds the text fields, icon text and visual tone of one hero banner.
 */
package com.teldalor.pro.presentation.screen.marketplace

data class HeroBanner(
    val badge: String,
    val eyebrow: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val iconText: String,
    val tone: MarketplaceVisualTone,
)

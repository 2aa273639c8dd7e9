package com.teldalor.pro.presentation.screen.marketplace

/**
 * Declaration order fixes each constant's ordinal and entries order.
 */
enum class MarketplaceVisualTone { Primary, Secondary, Tertiary }

package com.teldalor.pro.presentation.screen.marketplace

// ─────────────────────────────────────────────────────────────────────────────
//  State
// ─────────────────────────────────────────────────────────────────────────────

data class MarketplaceUiState(
    val query: String = "",
)

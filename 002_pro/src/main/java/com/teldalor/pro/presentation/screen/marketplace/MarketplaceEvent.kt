/*
 * Sealed marketplace event type whose only case carries a new query string.
 */
package com.teldalor.pro.presentation.screen.marketplace

sealed interface MarketplaceEvent {

    data class QueryChanged(
        val value: String,
    ) : MarketplaceEvent
}

package com.teldalor.pro.presentation.screen.marketplace

/**
 * All values are display text; ratings, counts and versions are formatted before construction.
 */
data class MarketplaceStaticCardUi(
  val title: String,
  val category: String,
  val summary: String,
  val rating: String,
  val ratingCount: String,
  val downloads: String,
  val version: String,
  val pluginId: String,
  val authorId: String,
  val status: String,
  val statusTone: MarketplaceVisualTone,
  val iconText: String,
  val iconTone: MarketplaceVisualTone,
)

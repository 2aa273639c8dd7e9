/*
 * Carries the strings and two MarketplaceVisualTone values that one static marketplace card shows;
 * as a data class, two instances with equal fields compare equal.
 */
package com.teldalor.pro.presentation.screen.marketplace

data class MarketplaceStaticCardUi(
  val appName: String,
  val publisherName: String,
  val description: String,
  val ratingText: String,
  val reviewsText: String,
  val statsText: String,
  val versionText: String,
  val packageNameText: String,
  val publisherText: String,
  val badgeText: String,
  val badgeTone: MarketplaceVisualTone,
  val iconText: String,
  val iconTone: MarketplaceVisualTone,
)

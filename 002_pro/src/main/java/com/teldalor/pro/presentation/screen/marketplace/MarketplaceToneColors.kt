/*
 * Groups the resolved colors that one visual tone needs for hero, status, scrim and icon drawing.
 */
package com.teldalor.pro.presentation.screen.marketplace

import androidx.compose.ui.graphics.Color

/**
 * Neither list field has a fixed length.
 */
internal data class MarketplaceToneColors(
    val heroGradient: List<Color>,
    val iconContainerRoles: List<Color>,
    val accentRole: Color,
    val status: Color,
    val statusContainer: Color,
    val onHero: Color,
    val heroBadgeContainer: Color,
    val heroScrimLow: Color,
    val heroScrim: Color,
    val heroScrimHigh: Color,
    val iconOnContainer: Color,
)

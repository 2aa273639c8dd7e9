/*
 * Maps window size to a marketplace layout mode, then derives grid column counts and banner width
 * from the available space.
 */
package com.teldalor.pro.presentation.screen.marketplace

import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.teldalor.pro.presentation.component.ProCatalogSpacing

fun resolveMarketplaceLayoutMode(
    windowWidthSizeClass: WindowWidthSizeClass,
): MarketplaceLayoutMode {
    return when (windowWidthSizeClass) {
        WindowWidthSizeClass.Compact -> MarketplaceLayoutMode.Compact
        WindowWidthSizeClass.Medium -> MarketplaceLayoutMode.Medium
        else -> MarketplaceLayoutMode.Expanded
    }
}

fun resolveMarketplaceLayoutMode(
    windowSize: DpSize,
): MarketplaceLayoutMode {
    // Material3 turns the size into size classes, and only the width class decides the mode.
    return resolveMarketplaceLayoutMode(
        windowWidthSizeClass = WindowSizeClass.calculateFromSize(windowSize).widthSizeClass,
    )
}

fun resolveMarketplaceSectionColumns(
    availableWidth: Float,
    minCardWidth: Float,
    maxColumns: Int,
    gap: Dp = ProCatalogSpacing.sm,
): Int {
    // Adding one gap fits n cards plus n-1 gaps; e.g. width 340, card 160, gap 8 gives 348/168,
    // truncated to 2.
    val columns = ((availableWidth + gap.value) / (minCardWidth + gap.value)).toInt()
    // At least one column even when a card is wider than the space, and never above maxColumns.
    return columns.coerceIn(1, maxColumns)
}

fun resolveBannerWidth(
    availableWidth: Dp,
    layoutMode: MarketplaceLayoutMode,
): Dp {
    // Compact caps at 360dp; wider modes take a share within fixed bounds, e.g. Medium at 700dp
    // gives 434dp.
    return when (layoutMode) {
        MarketplaceLayoutMode.Compact -> availableWidth.coerceAtMost(360.dp)
        MarketplaceLayoutMode.Medium -> (availableWidth * 0.62f).coerceIn(360.dp, 520.dp)
        MarketplaceLayoutMode.Expanded -> (availableWidth * 0.42f).coerceIn(380.dp, 520.dp)
    }
}

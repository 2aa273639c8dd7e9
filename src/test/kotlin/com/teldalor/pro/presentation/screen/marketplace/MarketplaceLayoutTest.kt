/*
 * Pins the boundaries of the marketplace layout helpers. The width class switches at 600 dp and
 * 840 dp. Section columns stay between 1 and maxColumns even for zero or negative width. Banner
 * width is limited per layout mode.
 */
package com.teldalor.pro.presentation.screen.marketplace

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals

class MarketplaceLayoutTest {

    @Test
    fun layoutModeFollowsWindowWidthClass() {
        // 599 dp is Compact, 600 dp through 839 dp is Medium, and 840 dp and up is Expanded.
        assertEquals(MarketplaceLayoutMode.Compact, resolveMarketplaceLayoutMode(DpSize(599.dp, 800.dp)))
        assertEquals(MarketplaceLayoutMode.Medium, resolveMarketplaceLayoutMode(DpSize(600.dp, 800.dp)))
        assertEquals(MarketplaceLayoutMode.Medium, resolveMarketplaceLayoutMode(DpSize(839.dp, 800.dp)))
        assertEquals(MarketplaceLayoutMode.Expanded, resolveMarketplaceLayoutMode(DpSize(840.dp, 800.dp)))
    }

    @Test
    fun sectionColumnsCountGapsBetweenCardsAndStayWithinBounds() {
        // 700 wide with a 160 minimum fits 4 cards once the gaps between them are counted.
        // maxColumns 3 caps this at 3, and a width of zero or less still yields 1.
        assertEquals(4, resolveMarketplaceSectionColumns(availableWidth = 700f, minCardWidth = 160f, maxColumns = 6))
        assertEquals(3, resolveMarketplaceSectionColumns(availableWidth = 700f, minCardWidth = 160f, maxColumns = 3))
        assertEquals(1, resolveMarketplaceSectionColumns(availableWidth = 0f, minCardWidth = 160f, maxColumns = 6))
        assertEquals(1, resolveMarketplaceSectionColumns(availableWidth = -50f, minCardWidth = 160f, maxColumns = 6))
    }

    @Test
    fun bannerWidthIsClampedPerLayoutMode() {
        // In Compact mode the result is the smaller of the width and 360 dp, so 500 gives 360 and
        // 300 stays 300.
        assertEquals(360.dp, resolveBannerWidth(500.dp, MarketplaceLayoutMode.Compact))
        assertEquals(300.dp, resolveBannerWidth(300.dp, MarketplaceLayoutMode.Compact))
        assertEquals(372.dp, resolveBannerWidth(600.dp, MarketplaceLayoutMode.Medium))
        assertEquals(360.dp, resolveBannerWidth(400.dp, MarketplaceLayoutMode.Medium))
        assertEquals(520.dp, resolveBannerWidth(2000.dp, MarketplaceLayoutMode.Expanded))
        assertEquals(380.dp, resolveBannerWidth(800.dp, MarketplaceLayoutMode.Expanded))
    }
}

/*
 * Lays out the plugin marketplace as one vertical grid under a search row. While the query is
 * blank, full-width items for the banner row, the section titles and a gap come before the paged
 * plugin items. Once a query is typed, only the paged items remain. The window size picks a layout
 * mode that caps the column count. Paging load states add loading, error and empty rows around the
 * plugin cards. Every card goes through `MarketplaceCard`, and each visual tone is turned into
 * colours from the Material colour scheme.
 */
package com.teldalor.pro.presentation.screen.marketplace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import com.teldalor.pro.domain.model.PluginCardUi
import com.teldalor.pro.presentation.component.ProCatalogSpacing
import strings.AppStrings

/**
 * The search bar, then (while no query is typed) the hero banners and the static sections, then
 * the paged plugins. Columns follow the window width through the MarketplaceLayout rules.
 */
@Composable
internal fun MarketplacePage(
    state: MarketplaceUiState,
    plugins: LazyPagingItems<PluginCardUi>,
    onEvent: (MarketplaceEvent) -> Unit,
    onNavigateToUserProfile: () -> Unit,
) {
    // The banners and sections are built once and then survive recomposition, so typing in the
    // search field does not rebuild them.
    val banners = remember { marketplaceHeroBanners() }
    // Each pair is a section title and its cards. A section's position in the list is used in its
    // grid keys below.
    val sections = remember {
        listOf(
            AppStrings.ui_editor_s_picks to marketplaceFeaturedCards(),
            AppStrings.ui_new_arrival to marketplaceNewCards(),
            AppStrings.ui_popular_recommendations to marketplaceTrendCards(),
            AppStrings.ui_free to marketplaceFreeCards(),
        )
    }
    // `BoxWithConstraints` supplies `maxWidth` and `maxHeight`, so the column count is recomputed
    // whenever the window is resized.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val layoutMode = resolveMarketplaceLayoutMode(DpSize(maxWidth, maxHeight))
        // Subtracts the grid's start and end padding of `md` each, so the columns are fitted to
        // the width the cards actually get.
        val contentWidth = maxWidth - ProCatalogSpacing.md * 2
        // Passes the width as a plain dp number together with the minimum card width and the gap.
        // `maxColumns` caps the result at 1, 2 or 3 columns by layout mode.
        val columns = resolveMarketplaceSectionColumns(
            availableWidth = contentWidth.value,
            minCardWidth = MinCardWidth,
            maxColumns = when (layoutMode) {
                MarketplaceLayoutMode.Compact -> 1
                MarketplaceLayoutMode.Medium -> 2
                MarketplaceLayoutMode.Expanded -> 3
            },
            gap = ProCatalogSpacing.sm,
        )
        // The banner width depends only on the content width and the mode, not on the column
        // count.
        val bannerWidth = resolveBannerWidth(contentWidth, layoutMode)
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(ProCatalogSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.xs),
            ) {
                // Each keystroke is sent as an event, and the text shown comes back through
                // `state.query`.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = { onEvent(MarketplaceEvent.QueryChanged(it)) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    placeholder = { Text(AppStrings.ui_search_plugins) },
                )
                IconButton(onClick = onNavigateToUserProfile) {
                    Icon(Icons.Filled.AccountCircle, contentDescription = AppStrings.ui_personal_data)
                }
            }
            // The grid has no top padding because the search row above is already padded on every
            // side.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = ProCatalogSpacing.md,
                    end = ProCatalogSpacing.md,
                    bottom = ProCatalogSpacing.md,
                ),
                horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm),
            ) {
                // Searching shows only the results.
                if (state.query.isBlank()) {
                    // The banners scroll sideways inside one grid item that spans every column.
                    // They are keyed by title, so two banners with the same title would clash.
                    fullWidthItem("banners") {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm)) {
                            items(banners, key = { it.title }) {
                                HeroBannerCard(it, Modifier.width(bannerWidth))
                            }
                        }
                    }
                    // Each section adds a full-width title item followed by one grid cell per
                    // card.
                    sections.forEachIndexed { index, (title, cards) ->
                        fullWidthItem("section-$index") {
                            Text(
                                text = title,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(top = ProCatalogSpacing.xs),
                            )
                        }
                        // Including the section index lets the same package appear in two sections
                        // without a key clash. Within one section, package names must still
                        // differ.
                        items(cards, key = { "static-$index-${it.packageNameText}" }) { StaticCard(it) }
                    }
                    // This item adds spacing between the last static section and the paged
                    // plugins.
                    fullWidthItem("plugins-gap") { Box(Modifier.padding(top = ProCatalogSpacing.xs)) }
                }
                // The paged plugins are always added, so a search shows its results in the same
                // grid.
                pluginItems(plugins)
            }
        }
    }
}

/**
 * The minimum card width in dp, passed as a plain number.
 */
private const val MinCardWidth = 280f

/**
 * Spanning `maxLineSpan` fills the whole row at any column count, so a header looks the same in
 * one column or three.
 */
private fun LazyGridScope.fullWidthItem(key: String, content: @Composable () -> Unit) =
    item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }

/**
 * A failed first load with nothing shown starts over; any other failure retries the load that
 * failed.
 */
private fun LazyGridScope.pluginItems(plugins: LazyPagingItems<PluginCardUi>) {
    // Turns the paging load states into grid items: a prepend error at the top, then refresh
    // feedback, then the plugins, then append feedback at the bottom.
    val loadState = plugins.loadState
    // Whether items are already shown decides both the refresh spinner and the retry action.
    val empty = plugins.itemCount == 0
    (loadState.prepend as? LoadState.Error)?.let {
        fullWidthItem("prepend-error") { LoadErrorRow(onRetry = plugins::retry) }
    }
    // A refresh while items are shown adds no row, so the old cards stay visible without a spinner
    // in the grid.
    when (loadState.refresh) {
        is LoadState.Loading -> if (empty) fullWidthItem("refresh-loading") { LoadingRow() }
        is LoadState.Error -> fullWidthItem("refresh-error") {
            // When nothing is shown, the row restarts paging with `refresh`. When items exist, it
            // repeats only the failed load with `retry`.
            LoadErrorRow(onRetry = if (empty) plugins::refresh else plugins::retry)
        }
        is LoadState.NotLoading -> if (empty) fullWidthItem("empty") {
            Text(AppStrings.ui_no_plugins_found, modifier = Modifier.padding(ProCatalogSpacing.md))
        }
    }
    // Keying by plugin id keeps each card's identity stable across page loads. A null placeholder
    // renders nothing.
    items(count = plugins.itemCount, key = plugins.itemKey { it.id }) { index ->
        plugins[index]?.let { PluginCard(it) }
    }
    // When the append load is idle or finished, nothing is added below the last card.
    when (loadState.append) {
        is LoadState.Loading -> fullWidthItem("append-loading") { LoadingRow() }
        is LoadState.Error -> fullWidthItem("append-error") { LoadErrorRow(onRetry = plugins::retry) }
        is LoadState.NotLoading -> Unit
    }
}

/**
 * A small spinner and the reading text are centred together across the full row.
 */
@Composable
private fun LoadingRow() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(ProCatalogSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(AppStrings.ui_reading_data, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows the error text with a retry button. The caller decides whether the button refreshes or
 * retries.
 */
@Composable
private fun LoadErrorRow(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(ProCatalogSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = AppStrings.ui_data_cannot_displayed_moment_please_try_again_later,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onClick = onRetry) { Text(AppStrings.ui_retry) }
    }
}

/**
 * Maps a tone to its colour role, on-role, container and on-container from the current scheme, and
 * builds every derived colour from those four.
 */
@Composable
private fun MarketplaceVisualTone.colors(): MarketplaceToneColors {
    val scheme = MaterialTheme.colorScheme
    // The `when` lists the tones and yields four colours, which the list destructuring picks apart
    // in this order.
    val (role, onRole, container, onContainer) = when (this) {
        MarketplaceVisualTone.Primary ->
            listOf(scheme.primary, scheme.onPrimary, scheme.primaryContainer, scheme.onPrimaryContainer)
        MarketplaceVisualTone.Secondary ->
            listOf(scheme.secondary, scheme.onSecondary, scheme.secondaryContainer, scheme.onSecondaryContainer)
        MarketplaceVisualTone.Tertiary ->
            listOf(scheme.tertiary, scheme.onTertiary, scheme.tertiaryContainer, scheme.onTertiaryContainer)
    }
    // The hero gradient runs from the role to the on-container colour. The scrim steps are black
    // at alpha 0, 0.12 and 0.32.
    return MarketplaceToneColors(
        heroGradient = listOf(role, onContainer),
        iconContainerRoles = listOf(container, container.copy(alpha = 0.6f)),
        accentRole = role,
        status = onContainer,
        statusContainer = container,
        onHero = onRole,
        heroBadgeContainer = onRole.copy(alpha = 0.18f),
        heroScrimLow = Color.Black.copy(alpha = 0f),
        heroScrim = Color.Black.copy(alpha = 0.12f),
        heroScrimHigh = Color.Black.copy(alpha = 0.32f),
        iconOnContainer = onContainer,
    )
}

/**
 * Shows a banner as a rounded box with text on the left and an icon tile on the right.
 */
@Composable
private fun HeroBannerCard(banner: HeroBanner, modifier: Modifier = Modifier) {
    val colors = banner.tone.colors()
    // The second background is drawn over the first, so the vertical scrim darkens the tone
    // gradient toward the bottom.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(ProCatalogSpacing.md))
            .background(Brush.linearGradient(colors.heroGradient))
            .background(Brush.verticalGradient(listOf(colors.heroScrimLow, colors.heroScrim, colors.heroScrimHigh))),
    ) {
        Row(
            modifier = Modifier.padding(ProCatalogSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm),
        ) {
            // The weight lets the text column take all the width the icon tile leaves free.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ProCatalogSpacing.xxs)) {
                ToneChip(banner.badge, colors.onHero, colors.heroBadgeContainer)
                Text(banner.eyebrow, style = MaterialTheme.typography.labelMedium, color = colors.onHero)
                Text(banner.title, style = MaterialTheme.typography.headlineSmall, color = colors.onHero)
                Text(banner.subtitle, style = MaterialTheme.typography.titleSmall, color = colors.onHero)
                Text(
                    banner.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onHero,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The banner icon is 56 dp against the default of 44 used on cards.
            IconTile(banner.iconText, banner.tone, size = 56)
        }
    }
}

/**
 * Shows short text as a rounded chip in the given content and container colours.
 */
@Composable
private fun ToneChip(text: String, content: Color, container: Color) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = content,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(ProCatalogSpacing.xs))
            .background(container)
            .padding(horizontal = ProCatalogSpacing.xs, vertical = ProCatalogSpacing.xxs),
    )
}

/**
 * The icon tile fades from the container colour to the same colour at 60% alpha, with the text
 * centred in on-container.
 */
@Composable
private fun IconTile(text: String, tone: MarketplaceVisualTone, size: Int = 44) {
    val colors = tone.colors()
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(ProCatalogSpacing.sm))
            .background(Brush.linearGradient(colors.iconContainerRoles)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium, color = colors.iconOnContainer)
    }
}

/**
 * Static cards come with their texts already formatted and never show the inspection mark.
 */
@Composable
private fun StaticCard(card: MarketplaceStaticCardUi) {
    MarketplaceCard(
        iconText = card.iconText,
        iconTone = card.iconTone,
        title = card.appName,
        publisher = card.publisherName,
        badgeText = card.badgeText,
        badgeTone = card.badgeTone,
        checked = false,
        description = card.description,
        meta = "★ ${card.ratingText} · ${card.reviewsText} · ${card.statsText}",
        footer = "${card.versionText} · ${card.packageNameText} · ${card.publisherText}",
    )
}

/** Plugins get their initials as icon and a tone that stays the same for the same id. */
@Composable
private fun PluginCard(plugin: PluginCardUi) {
    // The initials are the first letters of the first two words that are not blank, upper-cased,
    // so "quick note tool" gives "QN". `floorMod` keeps the index non-negative for a negative
    // hash: a hash of -7 with three tones gives index 2.
    MarketplaceCard(
        iconText = plugin.name.split(' ').filter(String::isNotBlank).take(2)
            .joinToString("") { it.take(1).uppercase() },
        iconTone = MarketplaceVisualTone.entries[Math.floorMod(plugin.id.hashCode(), MarketplaceVisualTone.entries.size)],
        title = plugin.name,
        publisher = plugin.authorName,
        badgeText = if (plugin.isFree) AppStrings.ui_free else AppStrings.ui_pay,
        badgeTone = if (plugin.isFree) MarketplaceVisualTone.Primary else MarketplaceVisualTone.Secondary,
        checked = plugin.securityChecked,
        description = plugin.summary,
        meta = listOfNotNull(
            plugin.rating?.let { "★ %.1f (%d)".format(it, plugin.ratingCount) },
            "↓ ${plugin.downloads}",
        ).joinToString(" · "),
        footer = listOfNotNull(plugin.version, plugin.category).joinToString(" · "),
    )
}

/**
 * Lays out one card with a header row of icon, title and publisher, the inspection mark and a
 * badge, then the description, the meta line and an optional footer.
 */
@Composable
private fun MarketplaceCard(
    iconText: String,
    iconTone: MarketplaceVisualTone,
    title: String,
    publisher: String,
    badgeText: String,
    badgeTone: MarketplaceVisualTone,
    checked: Boolean,
    description: String,
    meta: String,
    footer: String,
) {
    // The badge tone also colours the inspection mark and the meta line, so all three always share
    // one tone.
    val badgeColors = badgeTone.colors()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(ProCatalogSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ProCatalogSpacing.xs),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTile(iconText, iconTone)
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        publisher,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The inspection mark is shown only for checked items. Static cards always pass
                // false.
                if (checked) {
                    Icon(
                        Icons.Filled.VerifiedUser,
                        contentDescription = AppStrings.ui_passed_inspection,
                        tint = badgeColors.accentRole,
                        modifier = Modifier.size(18.dp),
                    )
                }
                ToneChip(badgeText, badgeColors.status, badgeColors.statusContainer)
            }
            Text(description, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(meta, style = MaterialTheme.typography.labelMedium, color = badgeColors.accentRole)
            // An empty footer is left out rather than rendered as a blank line.
            if (footer.isNotEmpty()) {
                Text(footer, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

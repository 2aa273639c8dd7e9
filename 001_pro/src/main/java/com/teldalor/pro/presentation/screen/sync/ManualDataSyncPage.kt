/*
 * Draws the manual data sync page from a state object and callbacks. The categories come from
 * ManualDataSyncCategoryItem.defaultItems(), each drawn as a card with a checkbox that reflects
 * uiState.selected. Ticking, upload and download only call the given callbacks; the caller must
 * update selected and isSyncing. An error or success message is shown as a snackbar. While
 * isSyncing is true, a full-width progress row heads the grid and every control is disabled.
 */
package com.teldalor.pro.presentation.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.core.ui.components.ProSnackbarEffect
import com.teldalor.pro.core.ui.components.ProSnackbarHost
import com.teldalor.pro.core.ui.components.proSnackbarPrompt
import com.teldalor.pro.domain.usecase.ManualSyncCategory
import com.teldalor.pro.presentation.component.ProCatalogSpacing
import strings.AppStrings

/**
 * The categories as a grid of tickable cards, and the upload and download of the ticked ones.
 * Nothing can be ticked, sent or left while a transfer runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualDataSyncPage(
    uiState: ManualDataSyncUiState,
    onToggle: (ManualSyncCategory) -> Unit = {},
    onUpload: () -> Unit = {},
    onDownload: () -> Unit = {},
    onNavigateBack: () -> Unit = {},
) {
    // Supplies the prebuilt title, back icon, sync icon and progress contents used below.
    val singletons = ComposableSingletonsManualDataSyncPage
    // Remembered without keys, so the item list is built once and kept across recompositions.
    val items = remember { ManualDataSyncCategoryItem.defaultItems() }
    val snackbarHostState = remember { SnackbarHostState() }
    // The error prompt takes precedence; the success prompt is used only when the error prompt is
    // null.
    ProSnackbarEffect(
        snackbarHostState = snackbarHostState,
        prompt = proSnackbarPrompt(uiState.errorMessage, AuthStatusTone.Error)
            ?: proSnackbarPrompt(uiState.successMessage, AuthStatusTone.Success),
    )
    // Both transfer buttons need an idle page and at least one ticked category.
    val canTransfer = !uiState.isSyncing && uiState.selected.isNotEmpty()

    // The grid uses adaptive columns at least 260dp wide. For example, about 600dp of width fits
    // two columns, because three would need 780dp plus spacing.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = singletons.titleLambda,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, enabled = !uiState.isSyncing, content = singletons.backIconLambda)
                },
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(ProCatalogSpacing.md),
                horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm, Alignment.End),
            ) {
                OutlinedButton(onClick = onDownload, enabled = canTransfer) {
                    singletons.syncIconLambda()
                    Text(AppStrings.ui_download, modifier = Modifier.padding(start = ButtonDefaults.IconSpacing))
                }
                Button(onClick = onUpload, enabled = canTransfer) {
                    singletons.syncIconLambda()
                    Text(AppStrings.ui_upload, modifier = Modifier.padding(start = ButtonDefaults.IconSpacing))
                }
            }
        },
        snackbarHost = { ProSnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 260.dp),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(ProCatalogSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(ProCatalogSpacing.sm),
        ) {
            // The progress row is added only while syncing, so the category cards move down by one
            // row during a transfer.
            if (uiState.isSyncing) {
                // Spans the full line through maxLineSpan, and its fixed key is kept apart from
                // the category keys.
                item(key = "progress", span = { GridItemSpan(maxLineSpan) }, content = singletons.progressLambda)
            }
            // Keyed by category, so each category may appear only once; duplicate keys make the
            // lazy grid fail.
            items(items, key = { it.category }) { item ->
                Card(
                    onClick = { onToggle(item.category) },
                    enabled = !uiState.isSyncing,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier.padding(ProCatalogSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Card and checkbox both call onToggle, so a tap anywhere on the card
                        // flips the category. The tick only follows uiState.selected, so nothing
                        // changes until the caller updates it.
                        Checkbox(
                            checked = item.category in uiState.selected,
                            onCheckedChange = { onToggle(item.category) },
                            enabled = !uiState.isSyncing,
                        )
                        // Weighted so the text takes the row width left after the checkbox.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.titleMedium)
                            Text(
                                item.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

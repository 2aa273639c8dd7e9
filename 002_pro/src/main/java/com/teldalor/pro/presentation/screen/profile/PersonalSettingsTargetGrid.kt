/*
 * Draws the setting targets of the personal settings page. The grid shows a centred notice when
 * the list is empty. Otherwise it builds one PersonalSettingsTargetGridItem from all of its
 * parameters and calls it once per cell index of an adaptive grid. PersonalSettingsTargetRow draws
 * one target as a list item. Its colour, icon and the first entry of its dropdown menu depend on
 * whether that target is the one in use. The copy and delete entries are always offered.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import strings.AppStrings

/** The setting targets as cards, or a notice when there are none. */
@Composable
internal fun PersonalSettingsTargetGrid(
    targets: List<SettingTargetViewData>,
    activeRequestHeaderDeviceKey: String?,
    isSubmittingAction: Boolean,
    onUseTarget: (SettingTargetViewData) -> Unit,
    onCancelUseTarget: () -> Unit,
    onCloneTarget: (SettingTargetViewData) -> Unit,
    onDeleteTarget: (SettingTargetViewData) -> Unit,
) {
    // Returning early keeps the grid out of the composition when there is nothing to show.
    if (targets.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                AppStrings.ui_there_currently_no_settings_display_please_try_again_later,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    // A single item object serves every cell, and each cell passes only its index.
    val item = PersonalSettingsTargetGridItem(
        targets,
        activeRequestHeaderDeviceKey,
        isSubmittingAction,
        onUseTarget,
        onCancelUseTarget,
        onCloneTarget,
        onDeleteTarget,
    )
    // Adaptive fits as many columns as allow each to be at least 320dp. Example: a width of 700dp
    // gives (700 + 12) / (320 + 12) = 2 columns of (700 − 12) / 2 = 344dp each.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 320.dp),
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // with(item) brings the item's invoke into scope inside the cell's item scope.
        items(targets.size) { index -> with(item) { invoke(index) } }
    }
}

/**
 * One target with its menu. The target in use offers going back to this device's own settings
 * instead of being used again.
 */
@Composable
internal fun PersonalSettingsTargetRow(
    target: SettingTargetViewData,
    originalHeadersInUse: Boolean,
    useThisDeviceEnabled: Boolean,
    onUseThisDeviceClick: () -> Unit,
    onCancelOriginalHeaderClick: () -> Unit,
    onCopyClick: () -> Unit,
    onRemoveClick: () -> Unit,
) {
    // Each row keeps its own menu flag. It is held by remember, so it is not saved across
    // configuration changes.
    var menuOpen by remember { mutableStateOf(false) }
    // Only the parts that are present are joined. For example, subType "Phone" with no description
    // gives "Phone", and both missing give an empty text, which hides the supporting line.
    val details = listOfNotNull(target.subType, target.description).joinToString(" · ")
    // The target in use is marked with the secondary container colour and a check icon.
    ListItem(
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large),
        colors = ListItemDefaults.colors(
            containerColor = if (originalHeadersInUse) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        ),
        leadingContent = {
            Icon(if (originalHeadersInUse) Icons.Filled.CheckCircle else Icons.Filled.Devices, null)
        },
        headlineContent = { Text(target.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = if (details.isEmpty()) null else {
            { Text(details, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        },
        trailingContent = {
            Box {
                // The button only opens the menu; closing comes from an item or from dismissal.
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, AppStrings.ui_more_actions) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each item closes the menu before its action runs.
                    if (originalHeadersInUse) {
                        // The target in use offers only going back, so it cannot be applied a
                        // second time.
                        DropdownMenuItem(
                            text = { Text(AppStrings.profile_restore_device_settings) },
                            leadingIcon = { Icon(Icons.Filled.LinkOff, null) },
                            onClick = { menuOpen = false; onCancelOriginalHeaderClick() },
                        )
                    } else {
                        // The use entry is shown but disabled when useThisDeviceEnabled is false,
                        // and then a click does nothing.
                        DropdownMenuItem(
                            text = { Text(AppStrings.profile_use_settings) },
                            leadingIcon = { Icon(Icons.Filled.Link, null) },
                            enabled = useThisDeviceEnabled,
                            onClick = { menuOpen = false; onUseThisDeviceClick() },
                        )
                    }
                    // Copy and delete appear for every target, including the one in use, with its
                    // name formatted into the label.
                    DropdownMenuItem(
                        text = { Text(AppStrings.ui_copy_arg0_this_device.format(target.name)) },
                        leadingIcon = { Icon(Icons.Filled.ContentCopy, null) },
                        onClick = { menuOpen = false; onCopyClick() },
                    )
                    DropdownMenuItem(
                        text = { Text(AppStrings.ui_delete_arg0.format(target.name)) },
                        leadingIcon = { Icon(Icons.Filled.Delete, null) },
                        onClick = { menuOpen = false; onRemoveClick() },
                    )
                }
            }
        },
    )
}

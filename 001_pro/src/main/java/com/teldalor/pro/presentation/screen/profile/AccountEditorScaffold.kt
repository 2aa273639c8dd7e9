/*
 * Frames the account pages with a top bar holding back and an optional logout, and a padded body.
 * The body receives a logout trigger so page content can also start a logout. The trigger only
 * raises a remembered flag. The confirmation dialog shows while that flag is set and onLogout
 * exists, and only its confirm button calls onLogout. QuickActionListItem is a separate list row
 * with a description and one action button.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import strings.AppStrings

/**
 * Frame of an account page: title bar with back and logout, then [content], which receives the
 * logout trigger. Logging out always asks first; without [onLogout] the page offers none.
 */
@Composable
fun AccountEditorScaffold(
    title: String,
    onNavigateBack: () -> Unit,
    onLogout: (() -> Unit)?,
    content: @Composable (triggerLogout: () -> Unit) -> Unit,
) {
    // Remembered for this composition, so a pending confirmation survives recomposition but not
    // the page leaving composition.
    var confirmLogout by remember { mutableStateOf(false) }
    // Passed to both the top bar and content. When onLogout is null, calling it still sets the
    // flag, but no dialog appears.
    val triggerLogout = { confirmLogout = true }
    // Bar and content insets are both zero, so the scaffold adds none of the window's insets. Body
    // padding is the contentPadding of LocalAccountPane when a pane provides one, otherwise 16.dp.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.ui_return) }
                },
                actions = {
                    if (onLogout != null) {
                        // Shown only when onLogout is given, and it only asks for confirmation; it
                        // does not log out directly.
                        IconButton(onClick = triggerLogout) { Icon(Icons.AutoMirrored.Filled.Logout, AppStrings.ui_logout) }
                    }
                },
                expandedHeight = accountTopBarHeight,
                windowInsets = WindowInsets(0, 0, 0, 0),
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(LocalAccountPane.current?.contentPadding ?: 16.dp),
        ) { content(triggerLogout) }
    }
    // Confirm clears the flag before calling onLogout, so the dialog is closed before the logout
    // runs.
    if (confirmLogout && onLogout != null) {
        LogoutConfirmationDialog(
            onDismissRequest = { confirmLogout = false },
            onConfirm = {
                confirmLogout = false
                onLogout()
            },
        )
    }
}

/** A list row with icon, title and description, and a button that runs [onClick]. */
@Composable
fun QuickActionListItem(
    icon: ImageVector,
    title: String,
    description: String,
    actionLabel: String,
    onClick: () -> Unit,
) {
    // The icon has a null content description, so accessibility services treat it as decorative
    // and read only the title, description and button.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(description)
                OutlinedButton(onClick = onClick) { Text(actionLabel) }
            }
        },
        leadingContent = { Icon(icon, null) },
    )
}

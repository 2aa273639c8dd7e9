/*
 * Two composables shared by profile pages. ProfilePageStateLayout switches first on the whole-page
 * PageViewState. In the content case it also switches on PageRefreshState, so a reload keeps the
 * content on screen and shows only a bar or an error row above it. UserProfileFallbackState is a
 * centred, width-capped error block with a primary and a secondary button, meant to fill the
 * fallback slot.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.pagestate.PageRefreshState
import com.teldalor.ui.components.pagestate.PageViewState
import strings.AppStrings

/**
 * Shows the loading view, the fallback or the content of a profile page. While loading,
 * refreshingMessage stands under the spinner, and onLoadingComplete runs once each time the loading
 * view has come up (callers pass their load, which ignores a second start). Over the content, a
 * running reload shows a progress bar when showRefreshingIndicator is set, and a failed one its
 * message with a retry that runs onRefresh.
 */
@Composable
internal fun ProfilePageStateLayout(
    pageViewState: PageViewState,
    pageRefreshState: PageRefreshState,
    onLoadingComplete: () -> Unit,
    onRefresh: () -> Unit,
    showRefreshingIndicator: Boolean,
    refreshingMessage: String,
    fallbackContent: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    when (pageViewState) {
        PageViewState.Loading -> {
            // Keyed on Unit, the effect does not restart on recompositions within Loading. It also
            // keeps the onLoadingComplete it first captured, even if a later one is passed.
            LaunchedEffect(Unit) { onLoadingComplete() }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Text(refreshingMessage, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        is PageViewState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            fallbackContent()
        }

        PageViewState.Content -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With showRefreshingIndicator off, a running reload adds nothing above the content.
            when (pageRefreshState) {
                PageRefreshState.Refreshing -> if (showRefreshingIndicator) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }

                is PageRefreshState.Error -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null message falls back to the generic failure text. The weight gives the
                    // text the width the retry button leaves free, so long messages wrap instead
                    // of pushing the button out.
                    Text(
                        text = pageRefreshState.message ?: AppStrings.ui_operation_failed,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = onRefresh) { Text(AppStrings.ui_retry) }
                }

                // Idle adds no child, so no spacing appears above the content.
                PageRefreshState.Idle -> Unit
            }
            // The content takes all the height left after the optional bar or error row.
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

/** Stands in for a page whose content could not be read: title, message, an action and a second one. */
@Composable
internal fun UserProfileFallbackState(
    titleRes: String,
    messageRes: String,
    actionTextRes: String,
    onAction: () -> Unit,
    secondaryActionTextRes: String,
    onSecondaryAction: () -> Unit,
) {
    // The block is at most 480dp wide and fills narrower widths.
    Column(
        modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so it has no content description.
        Icon(
            imageVector = Icons.Filled.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        // titleRes and the other *Res parameters are displayed directly as text.
        Text(titleRes, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(
            messageRes,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // The primary action is a filled button and the secondary one an outlined button below it,
        // both full width.
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(actionTextRes) }
        OutlinedButton(onClick = onSecondaryAction, modifier = Modifier.fillMaxWidth()) {
            Text(secondaryActionTextRes)
        }
    }
}

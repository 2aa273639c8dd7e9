/*
 * Holds the fixed composable lambdas of the manual data sync page as vals on a single object, so
 * each one is created once and the same instance is reused. They cover the title, the back and
 * sync icons, a full-width progress bar used as a lazy grid item, and a preview with every
 * ManualSyncCategory selected.
 */
package com.teldalor.pro.presentation.screen.sync

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.teldalor.pro.domain.usecase.ManualSyncCategory

import strings.AppStrings

internal object ComposableSingletonsManualDataSyncPage {
    val titleLambda: @Composable () -> Unit = {
        Text(text = AppStrings.ui_data_synchronization)
    }

    val backIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = AppStrings.ui_return,
        )
    }

    val syncIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Sync,
            contentDescription = null,
        )
    }

    /**
     * This lambda has a LazyGridItemScope receiver, so it can only be passed where a grid item's
     * content is expected.
     */
    val progressLambda: @Composable LazyGridItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The preview builds its state from ManualSyncCategory.entries, so a newly added category
     * appears selected without any change here.
     */
    val previewLambda: @Composable () -> Unit = {
        ManualDataSyncPage(
            uiState = ManualDataSyncUiState(selected = ManualSyncCategory.entries.toSet()),
        )
    }
}

/*
 * Holds the manual data sync page's fixed composable lambdas; as fields of an object, each is
 * created once and the same instance is reused wherever it is passed.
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

// Stateless composable lambdas shared by the manual data sync page.
object ManualDataSyncPageSingletons {
    internal val title: @Composable () -> Unit = {
        Text(AppStrings.ui_data_synchronization)
    }

    /**
     * The AppStrings.ui_return text serves as the icon's content description for accessibility
     * services.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            AppStrings.ui_return
        )
    }

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it.
     */
    internal val syncIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Sync,
            null
        )
    }

    /**
     * The LazyGridItemScope receiver lets this be passed directly as grid item content; the
     * indicator spans the item's full width.
     */
    internal val progressItem: @Composable LazyGridItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Renders the page with a state whose set holds every ManualSyncCategory entry.
     */
    internal val preview: @Composable () -> Unit = {
        ManualDataSyncPage(
            uiState = ManualDataSyncUiState(
                ManualSyncCategory.entries.toSet()
            )
        )
    }
}

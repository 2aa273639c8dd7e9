@file:JvmName("AvatarPicturePickerKt")

package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Platform picker for avatar pictures; null when none is provided.
 */
internal val LocalAvatarPicturePicker: ProvidableCompositionLocal<AvatarPicturePicker?> =
    staticCompositionLocalOf { null }

/**
 * Button that requests a picture from [LocalAvatarPicturePicker] and passes the result to [onOutcome].
 * It is disabled while no picker is provided.
 */
@Composable
public fun AvatarPictureAction(
    maxOutputBytes: Long,
    onOutcome: (AvatarPictureOutcome) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The local is static, so providing a different picker recomposes everything below the
    // provider.
    val picker = LocalAvatarPicturePicker.current
    // With no picker the button stays disabled, and the null-safe call turns any click into a
    // no-op.
    Button(
        modifier = modifier,
        enabled = enabled && picker != null,
        onClick = { picker?.request(maxOutputBytes, onOutcome) },
        content = content,
    )
}

/*
 * Draws a round avatar. Initials come from the name, split on single spaces only, or from the
 * email; for example, "ada king lovelace" gives "AK", and a blank name with an email starting with
 * "b" gives "B". ProfileAvatar loads the picture at a URL string on the IO dispatcher. The
 * initials show until a picture decodes, and whenever loading fails.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** Up to two letters: the first of the first two words of the name, else of the email. */
fun UserProfileViewData.initials(): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
        .ifEmpty { email.take(1).uppercase() }

/**
 * Round avatar: the picture at [avatar] once it has loaded, the initials until then or when it
 * cannot be read.
 */
@Composable
fun ProfileAvatar(avatar: String?, initials: String, size: Dp) {
    // Keyed on avatar, so a new URL restarts the load. A null or blank avatar yields null.
    val picture by produceState<ImageBitmap?>(null, avatar) {
        value = avatar?.takeIf { it.isNotBlank() }?.let {
            withContext(Dispatchers.IO) {
                // Reads the whole resource and decodes it with Skia. Any failure, from a malformed
                // URI to bytes that cannot be decoded, gives null and so the initials.
                runCatching { SkiaImage.makeFromEncoded(URI(it).toURL().readBytes()).toComposeImageBitmap() }.getOrNull()
            }
        }
    }
    Surface(
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Box(contentAlignment = Alignment.Center) {
            val loaded = picture
            if (loaded != null) {
                // ContentScale.Crop fills the circle, so a non-square picture loses its edges
                // instead of showing empty bands.
                Image(loaded, null, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                Text(initials, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

package com.teldalor.pro.core.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

/** A message to show once in a snackbar, with its tone. */
data class ProSnackbarPrompt(val message: String, val tone: AuthStatusTone)

/** Null when there is nothing to say, so prompts can be chained with `?:`. */
fun proSnackbarPrompt(message: String?, tone: AuthStatusTone): ProSnackbarPrompt? =
    message?.takeIf { it.isNotBlank() }?.let { ProSnackbarPrompt(it, tone) }

private class ProSnackbarVisuals(
    override val message: String,
    val tone: AuthStatusTone,
    override val actionLabel: String?,
    override val withDismissAction: Boolean,
) : SnackbarVisuals {
    // A snackbar with an action stays longer, but still times out.
    override val duration: SnackbarDuration =
        if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Long
}

/** Shows a snackbar in the given tone and suspends until it is acted on, dismissed or timed out. */
suspend fun SnackbarHostState.showProSnackbar(
    message: String,
    tone: AuthStatusTone,
    actionLabel: String? = null,
    withDismissAction: Boolean = false,
): SnackbarResult = showSnackbar(ProSnackbarVisuals(message, tone, actionLabel, withDismissAction))

/**
 * Shows each new prompt once. A prompt that turns null, or changes, takes the one on screen away.
 */
@Composable
fun ProSnackbarEffect(snackbarHostState: SnackbarHostState, prompt: ProSnackbarPrompt?) {
    LaunchedEffect(snackbarHostState, prompt) {
        prompt?.let { snackbarHostState.showProSnackbar(it.message, it.tone) }
    }
}

/** Draws the snackbars of hostState in the colours of their tone. */
@Composable
fun ProSnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(hostState = hostState, modifier = modifier) { data ->
        val colors = MaterialTheme.colorScheme
        when ((data.visuals as? ProSnackbarVisuals)?.tone) {
            AuthStatusTone.Error -> Snackbar(
                data,
                containerColor = colors.errorContainer,
                contentColor = colors.onErrorContainer,
                actionColor = colors.error,
            )
            AuthStatusTone.Success -> Snackbar(
                data,
                containerColor = colors.primaryContainer,
                contentColor = colors.onPrimaryContainer,
                actionColor = colors.primary,
            )
            else -> Snackbar(data)
        }
    }
}

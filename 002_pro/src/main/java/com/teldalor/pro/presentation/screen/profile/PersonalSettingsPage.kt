/*
 * Shows the personal settings screen from a PersonalSettingsUiState and reports user actions only
 * through its lambda parameters. The only things it keeps across recompositions are a snackbar
 * host and a coroutine scope. How loading and errors appear depends on whether any targets are
 * loaded. With an empty list, loading and errors take over the whole page. With targets present,
 * they become a refresh state and a snackbar. Clone and delete first show a confirming snackbar
 * and call the caller's callback only after confirmation.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.core.ui.components.ProSnackbarEffect
import com.teldalor.pro.core.ui.components.ProSnackbarHost
import com.teldalor.pro.core.ui.components.proSnackbarPrompt
import com.teldalor.pro.core.ui.components.showProSnackbar
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageErrorType
import com.teldalor.ui.components.pagestate.PageRefreshState
import com.teldalor.ui.components.pagestate.resolvePageViewState

import kotlinx.coroutines.launch

import strings.AppStrings

@Composable
fun PersonalSettingsPage(
    modifier: Modifier = Modifier,
    state: PersonalSettingsUiState,
    onNavigateBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onUseTarget: (SettingTargetViewData) -> Unit = {},
    onCancelUseTarget: () -> Unit = {},
    onCloneTarget: (SettingTargetViewData) -> Unit = {},
    onDeleteTarget: (SettingTargetViewData) -> Unit = {},
    onLogout: () -> Unit = {}
) {
    // Remembered so the same host survives recompositions; the passive prompts from
    // ProSnackbarEffect and the confirmation snackbars below both go through this one host.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to the composition, so confirmation coroutines launched from it are
    // cancelled when the page leaves composition, and a pending confirmation then never calls its
    // callback.
    val scope = rememberCoroutineScope()
    // The prompt is chosen in priority order: page error, then feedback, then the updating note.
    // Whichever call yields a non-null prompt first wins, so when both pageErrorMessage and
    // feedback are set, the error prompt is tried first.
    val prompt = proSnackbarPrompt(
        message = state.pageErrorMessage,
        tone = AuthStatusTone.Error
    ) ?: proSnackbarPrompt(
        message = state.feedback?.text,
        tone = state.feedback?.tone ?: AuthStatusTone.Info
    ) ?: if (state.isLoading && state.targets.isNotEmpty()) {
        // The updating note appears only during a reload with targets already on screen; the first
        // load, with an empty list, uses the full-page loading view instead.
        proSnackbarPrompt(
            message = AppStrings.ui_updating_available_settings,
            tone = AuthStatusTone.Info
        )
    } else {
        // No prompt is passed to ProSnackbarEffect when there is no error, no feedback and no
        // reload in progress.
        null
    }
    ProSnackbarEffect(
        snackbarHostState = snackbarHostState,
        prompt = prompt
    )

    // The Box lets the snackbar host be laid over the bottom of the scaffold rather than placed
    // inside its content.
    Box(modifier = modifier.fillMaxSize()) {
        // The content lambda receives triggerLogout, which the fallback view reuses as its
        // secondary action.
        AccountEditorScaffold(
            title = AppStrings.ui_personalization,
            onNavigateBack = onNavigateBack,
            onLogout = onLogout
        ) { triggerLogout ->
            val pageViewState = resolvePageViewState(
                isLoading = state.isLoading && state.targets.isEmpty(),
                pageErrorState = state.pageErrorMessage
                    ?.takeIf { state.targets.isEmpty() }
                    ?.let { message ->
                        PageErrorState(
                            type = PageErrorType.General,
                            message = message
                        )
                    }
            )
            // pageViewState reports loading or error only when targets is empty. For example,
            // isLoading true with three targets gives no loading view, and the grid stays visible
            // while the refresh state below reports Refreshing.
            ProfilePageStateLayout(
                pageViewState = pageViewState,
                pageRefreshState = when {
                    // This branch matches exactly the case in which the updating snackbar is
                    // shown.
                    state.isLoading && state.targets.isNotEmpty() -> {
                        PageRefreshState.Refreshing
                    }

                    // Only reached when not loading; an error with an empty list is handled by
                    // pageViewState instead.
                    state.pageErrorMessage != null && state.targets.isNotEmpty() -> {
                        PageRefreshState.Error(state.pageErrorMessage)
                    }

                    else -> PageRefreshState.Idle
                },
                onLoadingComplete = onRefresh,
                onRefresh = onRefresh,
                showRefreshingIndicator = false,
                refreshingMessage = AppStrings.ui_looking_available_settings,
                fallbackContent = {
                    UserProfileFallbackState(
                        titleRes = AppStrings.ui_unable_read_personalized_settings_moment,
                        messageRes = AppStrings.ui_there_currently_no_settings_display_please_try_again_later,
                        actionTextRes = AppStrings.ui_try_again,
                        onAction = onRefresh,
                        secondaryActionTextRes = AppStrings.ui_log_out,
                        onSecondaryAction = triggerLogout
                    )
                }
            ) {
                // Clone and delete are only carried out once confirmed in the snackbar.
                val onClone: (SettingTargetViewData) -> Unit = remember(
                    scope,
                    onCloneTarget
                ) {
                    { target ->
                        scope.launch {
                            // Suspends until the snackbar closes, either through its confirm
                            // action or by being dismissed.
                            val result = snackbarHostState.showProSnackbar(
                                message = AppStrings.ui_copy_arg0_this_device.format(
                                    target.name
                                ),
                                tone = AuthStatusTone.Info,
                                actionLabel = AppStrings.ui_confirm,
                                withDismissAction = true
                            )
                            // Any result other than ActionPerformed, such as a dismissal, drops
                            // the clone request.
                            if (result == SnackbarResult.ActionPerformed) {
                                onCloneTarget(target)
                            }
                        }
                    }
                }
                // Works the same way as onClone but uses the Error tone. Keying remember on scope
                // and the callback rebuilds the lambda if the caller passes a new onDeleteTarget.
                val onDelete: (SettingTargetViewData) -> Unit = remember(
                    scope,
                    onDeleteTarget
                ) {
                    { target ->
                        scope.launch {
                            val result = snackbarHostState.showProSnackbar(
                                message = AppStrings.ui_delete_arg0.format(
                                    target.name
                                ),
                                tone = AuthStatusTone.Error,
                                actionLabel = AppStrings.ui_confirm,
                                withDismissAction = true
                            )
                            if (result == SnackbarResult.ActionPerformed) {
                                onDeleteTarget(target)
                            }
                        }
                    }
                }

                // The grid receives the confirming wrappers for clone and delete, while use and
                // cancel-use go straight to the caller's callbacks.
                PersonalSettingsTargetGrid(
                    targets = state.targets,
                    activeRequestHeaderDeviceKey = state.activeRequestHeaderDeviceKey,
                    isSubmittingAction = state.isTargetActionSubmitting,
                    onUseTarget = onUseTarget,
                    onCancelUseTarget = onCancelUseTarget,
                    onCloneTarget = onClone,
                    onDeleteTarget = onDelete
                )
            }
        }
        // Declared after the scaffold so it is drawn above it.
        ProSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

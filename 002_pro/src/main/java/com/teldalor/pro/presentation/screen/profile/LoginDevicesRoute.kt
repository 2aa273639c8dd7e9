/*
 * Shows the user's signed-in devices, marks this device, and removes a device once the user
 * confirms in a snackbar. The route creates a keyed view model, loads it, collects its effects and
 * passes its state to the page. The page picks a loading, fallback or list view from that state,
 * and shows page errors or feedback as snackbars. Each row formats the device type and sign-in
 * time, and a spinner replaces its delete button while that device is being removed.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.core.network.runtimeDeviceIdentity
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.core.ui.components.ProSnackbarEffect
import com.teldalor.pro.core.ui.components.ProSnackbarHost
import com.teldalor.pro.core.ui.components.proSnackbarPrompt
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageErrorType
import com.teldalor.ui.components.pagestate.PageRefreshState
import com.teldalor.ui.components.pagestate.PageViewState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import strings.AppStrings

/** The login devices page; the devices are reloaded each time it is opened. */
@Composable
fun LoginDevicesRoute(
    viewModelKey: String,
    userRepository: UserRepository,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // Using `viewModelKey` as the key gives each key its own view model in the owner.
    val viewModel = viewModel(key = viewModelKey) { LoginDevicesViewModel(userRepository) }
    val state by viewModel.state.collectAsState()
    // This device's key is read once and compared with each row to show the current-device label.
    val currentDeviceKey = remember { runtimeDeviceIdentity().key }
    // Keyed on the view model, so the load and effect collection restart only when the instance
    // changes. `load` is called before effects start being collected.
    LaunchedEffect(viewModel) {
        viewModel.load()
        viewModel.effect.collect(LoginDevicesRouteCollector(onLogout))
    }
    // The refresh action calls `load` again on the same view model.
    LoginDevicesPage(
        state = state,
        currentDeviceKey = currentDeviceKey,
        onNavigateBack = onNavigateBack,
        onRefresh = viewModel::load,
        onRemoveDevice = viewModel::removeDevice,
        onLogout = onLogout,
    )
}

/** With devices the list shows; without, a running load or an error replaces it. */
internal fun resolveLoginDevicesContentMode(
    hasDevices: Boolean,
    isLoading: Boolean,
    hasPageError: Boolean,
): LoginDevicesContentMode = when {
    // The checks run in order, so devices already shown stay visible during a reload or after an
    // error. With no devices, not loading and an error, the result is Fallback. With all three
    // false, the result is Content with an empty list.
    hasDevices -> LoginDevicesContentMode.Content
    isLoading -> LoginDevicesContentMode.Loading
    hasPageError -> LoginDevicesContentMode.Fallback
    else -> LoginDevicesContentMode.Content
}

/** Removal is only carried out once confirmed in the snackbar. */
@Composable
fun LoginDevicesPage(
    state: LoginDevicesUiState,
    currentDeviceKey: String?,
    onNavigateBack: () -> Unit,
    onRefresh: () -> Unit,
    onRemoveDevice: (Long, Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    // The snackbar state and the scope are remembered, so confirmation snackbars outlive
    // recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // A page error becomes a snackbar only while devices are shown, because otherwise the fallback
    // page shows it. When the first prompt is null, the feedback prompt is used.
    ProSnackbarEffect(
        snackbarHostState = snackbarHostState,
        prompt = proSnackbarPrompt(
            message = state.pageErrorMessage?.takeIf { state.devices.isNotEmpty() },
            tone = AuthStatusTone.Error,
        ) ?: proSnackbarPrompt(
            message = state.feedback?.text,
            tone = state.feedback?.tone ?: AuthStatusTone.Info,
        ),
    )
    Box(Modifier.fillMaxSize()) {
        // The scaffold passes in `triggerLogout`, which the fallback uses for its sign-out action.
        AccountEditorScaffold(
            title = AppStrings.ui_log_into_device,
            onNavigateBack = onNavigateBack,
            onLogout = onLogout,
        ) { triggerLogout ->
            val mode = resolveLoginDevicesContentMode(
                hasDevices = state.devices.isNotEmpty(),
                isLoading = state.isLoading,
                hasPageError = state.pageErrorMessage != null,
            )
            // The refresh indicator follows `isLoading` on its own, so a reload over an existing
            // list still shows it.
            ProfilePageStateLayout(
                pageViewState = when (mode) {
                    LoginDevicesContentMode.Loading -> PageViewState.Loading
                    LoginDevicesContentMode.Fallback -> PageViewState.Error(
                        PageErrorState(PageErrorType.General, state.pageErrorMessage),
                    )
                    LoginDevicesContentMode.Content -> PageViewState.Content
                },
                pageRefreshState = if (state.isLoading) PageRefreshState.Refreshing else PageRefreshState.Idle,
                onLoadingComplete = onRefresh,
                onRefresh = onRefresh,
                showRefreshingIndicator = true,
                refreshingMessage = AppStrings.ui_reading_data,
                fallbackContent = {
                    UserProfileFallbackState(
                        titleRes = AppStrings.ui_operation_failed,
                        messageRes = state.pageErrorMessage ?: AppStrings.ui_data_cannot_displayed_moment_please_try_again_later,
                        actionTextRes = AppStrings.ui_try_again,
                        onAction = onRefresh,
                        secondaryActionTextRes = AppStrings.ui_log_out,
                        onSecondaryAction = triggerLogout,
                    )
                },
            ) {
                // Asking to remove a device launches the confirmation snackbar in the remembered
                // scope, not the removal itself.
                val itemContent = DeviceGridItemContent(
                    items = state.devices,
                    currentDeviceKey = currentDeviceKey,
                    removingDeviceIds = state.removingDeviceIds,
                    onRemoveDeviceRequest = { device ->
                        scope.launch(block = DeviceRemoveSnackbar(snackbarHostState, device, onRemoveDevice, currentDeviceKey))
                    },
                )
                // Columns are at least 320 dp wide, so the number of columns grows with the window
                // width.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 320.dp),
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // One grid item for each device, each drawn by the shared item content in the
                    // grid item scope.
                    items(state.devices.size) { index -> itemContent(this, index) }
                }
            }
        }
        // The host sits on top of the whole page, aligned to the bottom centre.
        ProSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/** One signed-in device: name, type and sign-in time, a mark for this device, and remove. */
@Composable
internal fun DeviceRowCard(
    device: UserDeviceViewData,
    isCurrentDevice: Boolean,
    isRemoving: Boolean,
    onRemoveDeviceRequest: () -> Unit,
) {
    // A blank type or a missing time is dropped. With both gone the string is empty, and the
    // supporting line is omitted.
    val details = listOfNotNull(
        device.deviceType.takeIf { it.isNotBlank() },
        formatLoginTime(device.createdAt),
    ).joinToString(" · ")
    ListItem(
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        leadingContent = { Icon(Icons.Filled.Devices, null) },
        headlineContent = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // `fill = false` lets the name shrink and ellipsize only when it would push the
                // current-device label out.
                Text(
                    device.deviceName,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isCurrentDevice) {
                    Text(
                        AppStrings.ui_current_device,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
        supportingContent = if (details.isEmpty()) null else {
            { Text(details, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        },
        trailingContent = {
            if (isRemoving) {
                // While the device is being removed, the spinner takes the delete button's place,
                // so no second request can be made.
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                IconButton(onClick = onRemoveDeviceRequest) {
                    // The delete icon's description includes the device name, so each button is
                    // announced separately.
                    Icon(Icons.Filled.Delete, AppStrings.ui_delete_arg0.format(device.deviceName))
                }
            }
        },
    )
}

private val loginTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Epoch seconds or milliseconds (from 10^12 on) in local time; null for no time. */
private fun formatLoginTime(createdAt: Long): String? {
    // A zero or negative value is taken to mean no time.
    if (createdAt <= 0L) return null
    // A value of 1_700_000_000 is treated as seconds and multiplied by 1000. A value of
    // 1_700_000_000_000 is already milliseconds and is left as it is.
    val millis = if (createdAt >= 1_000_000_000_000L) createdAt else createdAt * 1000
    // Times are shown in the system's default time zone.
    return loginTimeFormat.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
}

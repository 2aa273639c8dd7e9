package com.teldalor.pro.presentation.screen.profile

/** The account's signed-in devices; removingDeviceIds holds the devices whose removal is running. */
data class LoginDevicesUiState(
    val devices: List<UserDeviceViewData> = emptyList(),
    val isLoading: Boolean = false,
    val pageErrorMessage: String? = null,
    val feedback: SectionFeedback? = null,
    val removingDeviceIds: Set<Long> = emptySet(),
)

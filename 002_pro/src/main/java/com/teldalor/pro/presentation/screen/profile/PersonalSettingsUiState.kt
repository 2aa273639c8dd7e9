package com.teldalor.pro.presentation.screen.profile

/**
 * The account's setting targets and the state of the page's actions. activeRequestHeaderDeviceKey
 * is the device key this installation currently works under, null while it uses its own.
 */
data class PersonalSettingsUiState(
    val targets: List<SettingTargetViewData> = emptyList(),
    val isLoading: Boolean = false,
    val pageErrorMessage: String? = null,
    val feedback: SectionFeedback? = null,
    val activeRequestHeaderDeviceKey: String? = null,
    val isTargetActionSubmitting: Boolean = false,
)

package com.teldalor.pro.presentation.screen.profile

/**
 * State of the profile summary. hasCheckedProfileCache turns true once the profile kept from
 * earlier loads has been checked against the current session.
 */
data class UserProfileUiState(
    val profile: UserProfileViewData? = null,
    val hasCheckedProfileCache: Boolean = false,
    val isRefreshingPage: Boolean = false,
    val pageErrorMessage: String? = null,
    val profileFeedback: SectionFeedback? = null,
    val isWithdrawingProfileReview: Boolean = false,
)

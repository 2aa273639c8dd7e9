package com.teldalor.pro.presentation.screen.profile

/** Shared busy/error state of the account privacy pages. */
data class AccountPrivacyUiState(val busy: Boolean = false, val error: String? = null)

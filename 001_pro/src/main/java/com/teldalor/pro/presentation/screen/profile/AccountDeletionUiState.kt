/*
 * Holds one immutable snapshot of the account deletion screen, where every field defaults to not
 * busy, empty or absent.
 */
package com.teldalor.pro.presentation.screen.profile

/**
 * As a data class, copy() can replace single fields and keep the rest.
 */
data class AccountDeletionUiState(
    val busy: Boolean = false,
    val phase: String? = null,
    val requestStatus: String? = null,
    val canApply: Boolean = false,
    val requestId: String? = null,
    val canWithdraw: Boolean = false,
    val status: String? = null,
    val acceptedAt: String? = null,
    val coolingOffEndsAt: String? = null,
    val blockers: List<String> = emptyList(),
    val error: String? = null,
)

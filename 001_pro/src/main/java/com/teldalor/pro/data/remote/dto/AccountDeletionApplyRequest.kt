/*
 * Serializable request body carrying a request id, password and confirm flag; callers must supply
 * all three.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionApplyRequest(
    val requestId: String,
    val password: String,
    val confirm: Boolean,
)

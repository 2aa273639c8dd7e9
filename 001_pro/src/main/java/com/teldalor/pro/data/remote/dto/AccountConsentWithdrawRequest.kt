/*
 * Serializable request body pairing a password with a confirm flag that defaults to true.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccountConsentWithdrawRequest(
    val password: String,
    val confirm: Boolean = true,
)

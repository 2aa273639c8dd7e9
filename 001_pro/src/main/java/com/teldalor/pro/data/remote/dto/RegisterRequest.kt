/*
 * Bundles registration data into a kotlinx-serializable request body; email and password must be
 * given, while the other four fields default to null.
 */
package com.teldalor.pro.data.remote.dto

import com.teldalor.pro.domain.model.AccountConsent
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val consent: AccountConsent? = null,
    val name: String? = null,
    val avatar: String? = null,
    val signature: String? = null
)

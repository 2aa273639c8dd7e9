package com.teldalor.pro.data.remote.dto

import com.teldalor.pro.domain.model.AccountConsent
import kotlinx.serialization.Serializable

/**
 * Email and password have no default, so both must be present when decoding.
 */
@Serializable
data class LoginRequest(
    val accountManagement: Boolean = false,
    val email: String,
    val password: String,
    val consent: AccountConsent? = null,
)

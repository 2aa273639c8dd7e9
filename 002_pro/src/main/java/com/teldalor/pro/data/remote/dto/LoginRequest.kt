package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both must be present when decoding.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)

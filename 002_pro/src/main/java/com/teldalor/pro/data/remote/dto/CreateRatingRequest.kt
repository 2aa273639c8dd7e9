/*
 * Serializable rating payload: an integer score, and a comment that defaults to null when omitted.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateRatingRequest(
    val score: Int,
    val comment: String? = null
)

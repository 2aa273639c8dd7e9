package com.teldalor.pro.domain.model

/**
 * One published app release; publishedAt is kept as the server formats it.
 */
data class AppUpdate(
    val version: String,
    val title: String?,
    val content: String?,
    val downloadUrl: String?,
    val force: Boolean,
    val publishedAt: String?,
)

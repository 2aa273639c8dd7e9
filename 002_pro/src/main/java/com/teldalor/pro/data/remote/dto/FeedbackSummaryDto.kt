package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One row of the feedback list. Optional text fields are read leniently, so a number or blank
 * string does not fail the whole page.
 */
@Serializable
internal data class FeedbackSummaryDto(
    val uuid: String = "",
    @Serializable(with = FlexibleNullableStringSerializer::class) val content: String? = null,
    @Serializable(with = FlexibleNullableStringSerializer::class) val issueType: String? = null,
    @Serializable(with = FlexibleNullableStringSerializer::class) val category: String? = null,
    @Serializable(with = FlexibleNullableStringSerializer::class) val status: String? = null,
    @Serializable(with = FlexibleNullableStringSerializer::class) val platform: String? = null,
    @Serializable(with = FlexibleNullableStringSerializer::class) val appVersion: String? = null,
    @Serializable(with = FlexibleNullableStringSerializer::class) val createdAt: String? = null,
    @Serializable(with = FlexibleNullableStringSerializer::class) val updatedAt: String? = null,
    val unread: Boolean = false,
    val version: Int = 0,
)

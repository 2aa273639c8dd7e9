package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmitRequest(
    val content: String,
    val appVersion: String? = null,
    val platform: String? = null,
    val category: String? = null,
    val contact: String? = null,
    val issueType: String? = null,
)

/** Every field but uuid and content may be null: a null field is left unchanged by the server. */
@Serializable
data class FeedbackUpdateRequest(
    val uuid: String,
    val content: String,
    val appVersion: String? = null,
    val platform: String? = null,
    val category: String? = null,
    val contact: String? = null,
    val issueType: String? = null,
)

@Serializable
data class FeedbackDeleteRequest(val uuids: List<String>)

@Serializable
data class FeedbackSupplementRequest(val content: String)

@Serializable
data class FeedbackWithdrawRequest(val reason: String? = null)

package com.teldalor.pro.domain.model

/** One plugin of the marketplace listing; rating is null while the plugin has no ratings. */
data class PluginCardUi(
    val id: String,
    val name: String,
    val summary: String,
    val authorName: String,
    val category: String?,
    val version: String?,
    val isFree: Boolean,
    val rating: Double?,
    val ratingCount: Long,
    val downloads: Long,
    val securityChecked: Boolean,
)

package com.teldalor.pro.data.remote.dto

/**
 * Query of the plugin list; null filters are left out of the request.
 */
data class PluginListQuery(
    val page: Int = 1,
    val pageSize: Int = 20,
    val keyword: String? = null,
    val isFree: Boolean? = null,
    val securityChecked: Boolean? = null,
    val authorId: String? = null,
    val category: String? = null,
    val tag: String? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val status: String? = null,
    val license: String? = null,
    val orderBy: String? = null,
    val sort: String? = null,
)

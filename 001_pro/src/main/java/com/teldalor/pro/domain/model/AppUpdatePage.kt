package com.teldalor.pro.domain.model

/**
 * total counts releases across all pages, not list.size.
 */
data class AppUpdatePage(
    val list: List<AppUpdate>,
    val total: Int,
)

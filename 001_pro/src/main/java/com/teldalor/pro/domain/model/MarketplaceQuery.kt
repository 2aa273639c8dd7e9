package com.teldalor.pro.domain.model

/**
 * Filters of one marketplace listing; null filters are left out of the request. Pages are 1-based.
 */
data class MarketplaceQuery(
    val query: String? = null,
    val page: Int = 1,
    val pageSize: Int = 20,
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
) {
    /** The same filters for one page of [pageSize] items. */
    fun forPage(page: Int, pageSize: Int): MarketplaceQuery = copy(page = page, pageSize = pageSize)
}

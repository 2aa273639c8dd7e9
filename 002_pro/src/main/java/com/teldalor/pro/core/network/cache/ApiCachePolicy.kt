package com.teldalor.pro.core.network.cache

/**
 * read and remove use this namespace when the caller gives none.
 */
const val DEFAULT_PRO_API_CACHE_NAMESPACE: String = "pro-api"

/**
 * How long a written entry may be served, and the namespace it is written to.
 */
data class ApiCachePolicy(
    val ttlMillis: Long,
    val namespace: String = DEFAULT_PRO_API_CACHE_NAMESPACE,
)

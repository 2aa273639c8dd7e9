package com.teldalor.pro.core.network.cache

/**
 * read and remove use this namespace when the caller gives none.
 */
const val DEFAULT_PRO_API_CACHE_NAMESPACE: String = "pro-api"

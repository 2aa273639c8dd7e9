/*
 * Sets out a suspending store of JSON payloads keyed by ApiCacheKey. Read and remove default to
 * the pro-api namespace, while write takes its namespace from the policy.
 */
package com.teldalor.pro.core.network.cache

import kotlinx.serialization.json.JsonElement

interface ApiResponseCacheStore {
    suspend fun read(
        key: ApiCacheKey,
        namespace: String = DEFAULT_PRO_API_CACHE_NAMESPACE,
    ): JsonElement?

    suspend fun write(
        key: ApiCacheKey,
        payload: JsonElement,
        policy: ApiCachePolicy,
    )

    suspend fun remove(
        key: ApiCacheKey,
        namespace: String = DEFAULT_PRO_API_CACHE_NAMESPACE,
    )
}

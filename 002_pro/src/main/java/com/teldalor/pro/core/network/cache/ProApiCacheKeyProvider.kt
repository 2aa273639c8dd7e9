package com.teldalor.pro.core.network.cache

/** Supplies the key that encrypts cached Pro API responses. */
fun interface ProApiCacheKeyProvider {
    fun keyMaterial(): ProApiCacheKeyMaterial
}

/** [dek] is the data encryption key of the response cache. */
class ProApiCacheKeyMaterial(val dek: ByteArray)

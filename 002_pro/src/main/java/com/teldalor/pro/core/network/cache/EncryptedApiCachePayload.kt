/*
 * Holds one encrypted cache entry's algorithm, nonce, cipher text and tag as strings.
 */
package com.teldalor.pro.core.network.cache

class EncryptedApiCachePayload(
    val algorithm: String,
    val nonce: String,
    val cipherText: String,
    val tag: String,
)

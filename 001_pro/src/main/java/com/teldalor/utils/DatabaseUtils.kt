/*
 * Offers a suspend version of a SQLDelight list query that runs on the IO dispatcher, and an array
 * of random bytes.
 */
package com.teldalor.utils

import app.cash.sqldelight.Query
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the query off the caller's thread. */
suspend fun <T : Any> Query<T>.executeAsListAwait(): List<T> = withContext(Dispatchers.IO) { executeAsList() }

/**
 * Each call creates a new SecureRandom. A size of 0 gives an empty array, and a negative size
 * throws.
 */
fun secureRandomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

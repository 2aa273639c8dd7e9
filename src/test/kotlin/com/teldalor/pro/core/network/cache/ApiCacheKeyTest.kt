/*
 * Checks that ApiCacheKey.from turns a request into a normalized storage key. The key helper
 * describes a GET to one URL with two query pairs, no body and no user, and each assertion changes
 * one argument. Method case and padding, trailing slashes, query order and a blank user leave the
 * key unchanged. A different method, query content, body bytes or user each change it.
 */
package com.teldalor.pro.core.network.cache

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ApiCacheKeyTest {
    private fun key(
        method: String = "GET",
        url: String = "https://h/api/plugins",
        query: List<Pair<String, String>> = listOf("a" to "1", "b" to "2"),
        body: ByteArray? = null,
        user: String? = null,
    ) = ApiCacheKey.from(method, url, query, body, user).storageKey

    @Test
    fun equivalentRequestsShareAKey() {
        val base = key()
        assertEquals(base, key(method = " get "))
        assertEquals(base, key(url = " https://h/api/plugins// "))
        assertEquals(base, key(query = listOf("b" to "2", "a" to "1")))
        assertEquals(base, key(user = "  "))
        assertEquals("https://", ApiCacheKey.from("GET", "https:///").url)
    }

    @Test
    fun anyMeaningfulDifferenceChangesTheKey() {
        val base = key()
        assertNotEquals(base, key(method = "POST"))
        assertNotEquals(base, key(query = listOf("a" to "1")))
        assertNotEquals(base, key(body = byteArrayOf(1)))
        assertNotEquals(key(body = byteArrayOf(1)), key(body = byteArrayOf(2)))
        assertNotEquals(base, key(user = "u1"))
        assertNotEquals(key(user = "u1"), key(user = "u2"))
    }

    @Test
    fun storageKeyIsAFixedLengthHashThatHidesTheUser() {
        // A URL of over 5000 characters still gives a 64-character lowercase hex key, so neither
        // the URL nor the user appears in the stored key.
        val stored = key(url = "https://h/" + "x".repeat(5000), user = "alice@example.com")
        assertEquals(64, stored.length)
        assertTrue(stored.all { it in '0'..'9' || it in 'a'..'f' })
    }
}

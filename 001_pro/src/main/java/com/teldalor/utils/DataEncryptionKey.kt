package com.teldalor.utils

import com.russhwolf.settings.Settings
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The data key that encrypts stored credentials (network passwords, TURN passwords). It lives in
 * the settings under "settings.crypto.key" as Base64 of 32 bytes; call [initialize] once at start.
 * Encrypted values are Base64 of a 12-byte IV followed by the AES-GCM ciphertext.
 */
object DataEncryptionKey {
    private const val SETTINGS_KEY = "settings.crypto.key"
    private const val IV_SIZE = 12

    @Volatile
    private var settings: Settings? = null
    private val access = Mutex()

    fun initialize(settings: Settings) {
        this.settings = settings
    }

    /** The stored key as it is synced, or null when no valid key is stored. */
    fun encodedForSync(): String? = settings?.getStringOrNull(SETTINGS_KEY)?.takeIf { decodeKey(it) != null }

    /** Stores a key received from another device; false when it is no valid key. */
    fun replaceFromRemote(encoded: String): Boolean {
        val target = settings ?: return false
        if (decodeKey(encoded) == null) return false
        target.putString(SETTINGS_KEY, encoded.trim())
        return true
    }

    /** Runs [block] while no other caller reads or replaces credentials. */
    suspend fun <T> withCredentialAccess(block: suspend () -> T): T = access.withLock { block() }

    /** Decrypts [value] with the Base64 key [encodedKey]; null when it cannot. */
    fun decryptOrNull(value: String, encodedKey: String): String? = runCatching {
        val key = requireNotNull(decodeKey(encodedKey))
        val bytes = Base64.getDecoder().decode(value.trim())
        require(bytes.size > IV_SIZE)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, IV_SIZE))
        cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE).decodeToString()
    }.getOrNull()

    private fun decodeKey(encoded: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(encoded.trim()) }.getOrNull()?.takeIf { it.size == 32 }
}

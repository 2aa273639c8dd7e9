package com.teldalor.pro.core.datastore

import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

object SessionManager {
    private val lock = SessionLock()
    private val state = MutableStateFlow<AuthSession?>(null)
    private var sessionStore: AuthSessionStore = InMemoryAuthSessionStore()

    // Replaced on every session change so that older snapshots stop matching.
    private var refreshMutex = Mutex()
    val session: StateFlow<AuthSession?> = state

    /** Restores the persisted session from the given store. */
    fun initialize(store: AuthSessionStore) {
        lock.withLock {
            refreshMutex = Mutex()
            sessionStore = store
            state.value = store.load()
        }
    }

    /** Persists and publishes the given session. */
    fun update(session: AuthSession) {
        lock.withLock {
            refreshMutex = Mutex()
            sessionStore.save(session)
            state.value = session
        }
    }

    /** Deletes the stored session and publishes the signed-out state. */
    fun clear() {
        lock.withLock {
            refreshMutex = Mutex()
            sessionStore.clear()
            state.value = null
        }
    }

    internal fun snapshot(): AuthSessionSnapshot? = lock.withLock {
        state.value?.let { AuthSessionSnapshot(it, refreshMutex) }
    }

    internal fun isCurrent(snapshot: AuthSessionSnapshot): Boolean = lock.withLock {
        refreshMutex === snapshot.refreshMutex && state.value != null
    }

    /**
     * The action runs while holding the lock, so no update or clear can slip in between the check
     * and the action. Returns null for a stale snapshot.
     */
    internal fun <T> withCurrent(expected: AuthSessionSnapshot, action: () -> T): T? = lock.withLock {
        // isCurrent takes the lock again here, so the lock has to be reentrant.
        if (!isCurrent(expected)) null else action()
    }

    internal fun updateIfCurrent(
        expected: AuthSessionSnapshot,
        transform: (AuthSession) -> AuthSession,
    ): AuthSessionSnapshot? = lock.withLock {
        // Checks the tokens as well as the mutex. refreshMutex is kept below, so an earlier
        // snapshot of the same generation fails only once its tokens differ.
        if (!matchesCredentials(expected)) return@withLock null
        val current = state.value ?: return@withLock null
        val updated = transform(current)
        sessionStore.save(updated)
        state.value = updated
        AuthSessionSnapshot(updated, refreshMutex)
    }

    internal fun clearIfCurrent(expected: AuthSessionSnapshot, onCleared: () -> Unit) {
        lock.withLock {
            if (!matchesCredentials(expected)) return@withLock
            // onCleared runs under the lock, after null has been published.
            clear()
            onCleared()
        }
    }

    /**
     * Stricter than isCurrent, which compares only the mutex.
     */
    private fun matchesCredentials(expected: AuthSessionSnapshot): Boolean =
        refreshMutex === expected.refreshMutex &&
            state.value?.accessToken == expected.session.accessToken &&
            state.value?.refreshToken == expected.session.refreshToken

    /** Returns the current session, if any. */
    fun currentSession(): AuthSession? = state.value

    /** Returns the access token of the current online session. */
    fun currentToken(): String? = currentOnlineSession()?.accessToken

    /** Returns the current session unless it is limited to account management. */
    fun currentOnlineSession(): AuthSession? =
        state.value?.takeUnless { it.accountManagementOnly }

    /** Limits the current session to account management when its access token matches the expected one. */
    fun restrictOnlineAccess(expectedAccessToken: String? = null): Unit? = lock.withLock {
        val session = state.value ?: return@withLock null
        // A null expected token restricts whatever session is current.
        if (expectedAccessToken != null && session.accessToken != expectedAccessToken) {
            return@withLock null
        }
        // update swaps refreshMutex, so snapshots taken before the restriction stop matching.
        update(session.copy(managementOnly = true))
    }

    /** Returns the email remembered by the session store. */
    fun rememberedEmail(): String? = lock.withLock { sessionStore.loadRememberedEmail() }
}

/*
 * Keeps the session in a plain field; the remembered email is held separately, so it survives
 * clear().
 */
package com.teldalor.pro.core.datastore

class InMemoryAuthSessionStore(
    initialSession: AuthSession? = null,
) : AuthSessionStore {
    private var session: AuthSession? = initialSession
    private var rememberedEmail: String? = initialSession?.userEmail

    override fun load(): AuthSession? = session

    override fun save(session: AuthSession) {
        this.session = session
        // A session without an email keeps the earlier remembered email instead of erasing it.
        this.rememberedEmail = session.userEmail ?: this.rememberedEmail
    }

    override fun clear() {
        session = null
    }

    override fun loadRememberedEmail(): String? = rememberedEmail
}

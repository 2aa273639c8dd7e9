/*
 * Loads, saves and clears one AuthSession; the remembered email defaults to the stored session's.
 */
package com.teldalor.pro.core.datastore

interface AuthSessionStore {
    fun load(): AuthSession?

    fun save(session: AuthSession)

    fun clear()

    fun loadRememberedEmail(): String? = load()?.userEmail
}

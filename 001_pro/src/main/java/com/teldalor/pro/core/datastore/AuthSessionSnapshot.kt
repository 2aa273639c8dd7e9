/*
 * Pairs an AuthSession with a coroutine Mutex carried alongside it.
 */
package com.teldalor.pro.core.datastore

import kotlinx.coroutines.sync.Mutex

internal data class AuthSessionSnapshot(
    val session: AuthSession,
    val refreshMutex: Mutex,
)

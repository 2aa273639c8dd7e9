package com.teldalor.pro.core.datastore

import java.util.concurrent.locks.ReentrantLock

/**
 * Reentrant: the holding thread may lock again and must unlock once per lock.
 */
internal class SessionLock {
    private val delegate = ReentrantLock()

    fun lock() {
        delegate.lock()
    }

    fun unlock() {
        delegate.unlock()
    }
}

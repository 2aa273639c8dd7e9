/*
 * Forwards all Lock calls to a ReentrantLock; lock and unlock are overridden only to delegate.
 */
package com.teldalor.pro.core.datastore

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

internal class SessionLock(private val delegate: ReentrantLock = ReentrantLock()) : Lock by delegate {
    override fun lock() {
        delegate.lock()
    }

    override fun unlock() {
        delegate.unlock()
    }
}

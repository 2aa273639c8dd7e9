/*
 * Exposes currentTimestampMillis as a singleton () -> Long function object.
 */
package com.teldalor.pro.domain.usecase

internal object CurrentTimestampMillisFunction : () -> Long {
    override fun invoke(): Long = currentTimestampMillis()
}

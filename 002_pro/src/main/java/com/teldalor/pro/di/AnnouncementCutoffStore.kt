/*
 * Stores one announcement cutoff as a Long; read may return null.
 */
package com.teldalor.pro.di

interface AnnouncementCutoffStore {
    fun read(): Long?

    fun write(value: Long)
}

/*
 * Writes error text at SEVERE level to a java.util.logging logger named TeldaLor.
 */
package com.teldalor.utils

import java.util.logging.Level
import java.util.logging.Logger

object LogKit {
    private val logger = Logger.getLogger("TeldaLor")

    fun e(message: String) {
        logger.log(Level.SEVERE, message)
    }
}

package com.teldalor.pro.core.common

/** New account passwords are 8 to 64 characters long. */
fun isValidNewAccountPasswordLength(password: String): Boolean = password.length in 8..64

/** Drops control characters such as line breaks and tabs that typing or pasting may bring in. */
fun sanitizeUserInput(value: String): String = value.filterNot(Char::isISOControl)

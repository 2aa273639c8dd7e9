package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.accountManagementOnly

private const val TRUST_REFRESH_POLL_MILLIS = 30_000L

internal fun AuthSession?.activeTokenOrNull(nowEpochSeconds: Long): String? = when {
    this == null -> null
    accountManagementOnly -> null
    accessToken.isBlank() -> null
    // An expiry equal to now counts as expired; a session with no expiry never expires here.
    expiresAtEpochSeconds?.let { it <= nowEpochSeconds } == true -> null
    else -> accessToken
}

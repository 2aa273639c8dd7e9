/*
 * Fetches the account's trusted devices using the given access token.
 */
package com.teldalor.pro.domain.usecase

interface AccountDeviceTrustSource {
    suspend fun refresh(token: String): AccountDeviceTrustRefreshResult
}

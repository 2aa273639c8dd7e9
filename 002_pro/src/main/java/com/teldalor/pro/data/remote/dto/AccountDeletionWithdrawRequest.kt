package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

/** [withdrawId] identifies this withdrawal, so a retried request is not applied twice. */
@Serializable
data class AccountDeletionWithdrawRequest(val withdrawId: String)

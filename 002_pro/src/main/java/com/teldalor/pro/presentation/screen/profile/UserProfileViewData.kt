/*
 * Display data for a user profile; profileEditable defaults to true when omitted.
 */
package com.teldalor.pro.presentation.screen.profile

data class UserProfileViewData(
    val uuid: String,
    val name: String,
    val email: String,
    val avatar: String?,
    val signature: String?,
    val status: Int?,
    val profileEditable: Boolean = true
)

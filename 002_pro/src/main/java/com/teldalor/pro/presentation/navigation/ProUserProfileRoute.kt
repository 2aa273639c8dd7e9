/*
 * The user profile page; signedIn falls back to it after a sign-in.
 */
package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("user_profile")
data object ProUserProfileRoute : ProRoute

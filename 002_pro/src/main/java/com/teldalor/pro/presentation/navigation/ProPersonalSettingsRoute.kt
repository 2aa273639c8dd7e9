/*
 * The personal settings page, decoded by proRouteOf from the name personal_settings.
 */
package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("personal_settings")
data object ProPersonalSettingsRoute : ProRoute

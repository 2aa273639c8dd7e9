/*
 * Argument-free ProRoute destination, serialized under the name "edit_profile".
 */
package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("edit_profile")
data object ProEditProfileRoute : ProRoute

/*
 * Argument-free ProRoute destination, serialized under the name "change_password".
 */
package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("change_password")
data object ProChangePasswordRoute : ProRoute

/*
 * Argument-free ProRoute destination, serialized under the name "feedback".
 */
package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("feedback")
data object ProFeedbackRoute : ProRoute

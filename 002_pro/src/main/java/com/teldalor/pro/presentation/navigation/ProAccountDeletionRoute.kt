/*
 * The account deletion page, known by the serial name account_deletion.
 */
package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("account_deletion")
data object ProAccountDeletionRoute : ProRoute

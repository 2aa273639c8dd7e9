package com.teldalor.pro.presentation.screen.profile

import androidx.navigationevent.NavigationEventInfo

/** Navigation event info carrying the account page being shown, if any. */
internal data class AccountNavigationInfo(val page: AccountPage?) : NavigationEventInfo()

/*
 * Lists the account pages and maps each one to its title string from AppStrings.
 */
package com.teldalor.pro.presentation.screen.profile

import strings.AppStrings

/** Account pages, each with a localized title. */
enum class AccountPage {
    Password,
    Preferences,
    EditProfile,
    Devices,
    ConsentWithdrawal,
    Deletion,
    ;

    /**
     * Read fresh on every access through an exhaustive when, so a newly added page will not
     * compile until it gets a title branch here.
     */
    val title: String
        get() = when (this) {
            Password -> AppStrings.ui_password_management
            Preferences -> AppStrings.ui_preferences
            EditProfile -> AppStrings.ui_modify_information
            Devices -> AppStrings.ui_log_into_device
            ConsentWithdrawal -> AppStrings.privacy_withdraw_online
            Deletion -> AppStrings.privacy_delete_account
        }
}

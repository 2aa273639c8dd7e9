package com.teldalor.pro.presentation.screen.sync

import com.teldalor.pro.domain.usecase.ManualSyncCategory
import strings.AppStrings

/**
 * Display row for one sync category. As a data class, two rows are equal only when category, title
 * and subtitle all match.
 */
data class ManualDataSyncCategoryItem(
    val category: ManualSyncCategory,
    val title: String,
    val subtitle: String
) {
    companion object {
        /**
         * Returns a new list on every call, with one row per listed category and each category
         * appearing once. Rows keep the order written here: Bookmarks first, SyncTasks last.
         * Titles and subtitles come from AppStrings.
         */
        fun defaultItems(): List<ManualDataSyncCategoryItem> = listOf(
            ManualDataSyncCategoryItem(
                ManualSyncCategory.Bookmarks,
                AppStrings.ui_bookmark_label,
                AppStrings.ui_sync_sidebar_bookmarks
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.Favorites,
                AppStrings.ui_collection,
                AppStrings.ui_synchronize_file_collection_list
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.EditorSearchHistory,
                AppStrings.ui_editor_search_history,
                AppStrings.ui_sync_recent_searches_large_file_editors
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.Devices,
                AppStrings.ui_equipment,
                AppStrings.ui_synchronize_saved_device_connection_configurations
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.Roles,
                AppStrings.ui_role,
                AppStrings.ui_synchronize_device_access_roles_permissions
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.Settings,
                AppStrings.settings_title,
                AppStrings.ui_sync_app_settings_that_can_shared_across_devices
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.Networks,
                AppStrings.ui_network_disk,
                AppStrings.ui_synchronize_network_storage_configuration
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.WebRtc,
                AppStrings.ui_remote_connection,
                AppStrings.ui_synchronize_room_configurations_remote_connections
            ),
            ManualDataSyncCategoryItem(
                ManualSyncCategory.SyncTasks,
                AppStrings.ui_sync_tasks,
                AppStrings.ui_synchronize_automatic_synchronization_task_configuration
            )
        )
    }
}

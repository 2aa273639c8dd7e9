/*
 * Supplies the fixed set of sync category cards. Each card pairs one ManualSyncCategory with a
 * localized title and subtitle from AppStrings. The cards carry no selection state of their own,
 * so whatever shows them has to track which categories are chosen separately, keyed by the
 * category field.
 */
package com.teldalor.pro.presentation.screen.sync

import com.teldalor.pro.domain.usecase.ManualSyncCategory

import strings.AppStrings

/**
 * 手动同步分类卡片的展示模型。
 */
data class ManualDataSyncCategoryItem(
    val category: ManualSyncCategory,
    val title: String,
    val subtitle: String,
) {
    /**
     * The companion object is the only place in this class where the default card set is defined.
     */
    companion object {
        /**
         * This builds a new list on every call with nine cards in a fixed order, one for each
         * category listed: Bookmarks, Favorites, EditorSearchHistory, Devices, Roles, Settings,
         * Networks, WebRtc and SyncTasks. A category left out of this list gets no card, even if
         * ManualSyncCategory.entries includes it. Adding a category therefore means adding an
         * entry here with its own title and subtitle strings.
         */
        fun defaultItems(): List<ManualDataSyncCategoryItem> = listOf(
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.Bookmarks,
                title = AppStrings.ui_bookmark_label,
                subtitle = AppStrings.ui_sync_sidebar_bookmarks,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.Favorites,
                title = AppStrings.ui_collection,
                subtitle = AppStrings.ui_synchronize_file_collection_list,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.EditorSearchHistory,
                title = AppStrings.ui_editor_search_history,
                subtitle = AppStrings.ui_sync_recent_searches_large_file_editors,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.Devices,
                title = AppStrings.ui_equipment,
                subtitle = AppStrings.ui_synchronize_saved_device_connection_configurations,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.Roles,
                title = AppStrings.ui_role,
                subtitle = AppStrings.ui_synchronize_device_access_roles_permissions,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.Settings,
                title = AppStrings.settings_title,
                subtitle = AppStrings.ui_sync_app_settings_that_can_shared_across_devices,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.Networks,
                title = AppStrings.ui_network_disk,
                subtitle = AppStrings.ui_synchronize_network_storage_configuration,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.WebRtc,
                title = AppStrings.ui_remote_connection,
                subtitle = AppStrings.ui_synchronize_room_configurations_remote_connections,
            ),
            ManualDataSyncCategoryItem(
                category = ManualSyncCategory.SyncTasks,
                title = AppStrings.ui_sync_tasks,
                subtitle = AppStrings.ui_synchronize_automatic_synchronization_task_configuration,
            ),
        )
    }
}

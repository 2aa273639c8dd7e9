/*
 * Applies a prepared settings restore inside credential access and the previous sync scope. It
 * first rechecks that privacy consent still holds, that the local encryption key still equals
 * localKey, and that each target's pending revision still equals its entry in revisions; any
 * mismatch throws. If withCurrent returns null, error is raised instead. Begin, changes and finish
 * are then committed in that order as one list.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.datastore.SettingsSyncScope
import com.teldalor.pro.core.datastore.pendingSyncRevision
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.pro.domain.model.commitSettingsRestore
import com.teldalor.utils.DataEncryptionKey
import com.russhwolf.settings.Settings

internal suspend fun applySettingsRestore(
    previousScope: SettingsSyncScope,
    settings: Settings,
    localKey: String?,
    revisions: Map<String, Long>,
    begin: PreparedSettingsRestore,
    changes: List<PreparedSettingsRestore>,
    finish: PreparedSettingsRestore,
) {
    DataEncryptionKey.withCredentialAccess {
        previousScope.withCurrent(settings) {
            check(hasSyncPrivacyConsent(settings)) { "同步许可已变更" }
            check(DataEncryptionKey.encodedForSync() == localKey) { "本机加密信息已变更，请重新恢复" }
            check(revisions.all { (target, revision) -> pendingSyncRevision(settings, target) == revision }) {
                "本地配置已变更，请重新恢复"
            }
            // The in-progress flag marks an interrupted restore until the commit has finished.
            commitSettingsRestore(listOf(begin) + changes + finish) {
                settings.putBoolean("settings.sync.restoreInProgress", true)
            }
            // This is reached only after the commit returns; if the commit throws, this line is
            // skipped and any flag already written stays set.
            settings.remove("settings.sync.restoreInProgress")
        } ?: error("当前账号或配置目标已变更")
    }
}

package com.teldalor.pro.domain.usecase

/** 待上传的配置项：设置 key 与 snapshot key。 */
data class PendingUploadKeys(
    val settingKeys: Set<String> = emptySet(),
    val snapshotKeys: Set<SyncSnapshotKey> = emptySet()
)

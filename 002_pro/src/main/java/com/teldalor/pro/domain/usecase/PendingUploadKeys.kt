package com.teldalor.pro.domain.usecase

/** Setting keys and snapshot keys waiting to be uploaded. */
data class PendingUploadKeys(
    val settingKeys: Set<String> = emptySet(),
    val snapshotKeys: Set<SyncSnapshotKey> = emptySet(),
)

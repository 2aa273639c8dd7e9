package com.teldalor.db

/** A file or folder the user marked as favourite. */
data class FileFavorite(
    val name: String,
    val isDirectory: Boolean,
    val isFixed: Boolean,
    val path: String,
    val mineType: String?,
    val size: Long,
    val createdDate: Long,
    val updatedDate: Long,
    val protocol: String,
    val protocolId: Long,
)

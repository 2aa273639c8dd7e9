/*
 * Turns update-check replies into ApiResult values with the JSON helpers of this package: one
 * update from the envelope's object, or a page of updates from its record list.
 */
package com.teldalor.pro.data.mapper

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.AppUpdate
import com.teldalor.pro.domain.model.AppUpdatePage
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Fails with the unreadable-data message when the data is not an object or has no version.
 */
fun JsonElement.toAppUpdateResult(): ApiResult<AppUpdate> =
    dataObjectOrNull()?.toAppUpdateOrNull()?.let { ApiResult.Success(it) } ?: unreadableDataFailure()

/** Releases without a version are dropped; a missing total counts the releases of this page. */
fun JsonElement.toAppUpdatePageResult(): ApiResult<AppUpdatePage> {
    val records = dataListOrNull() ?: return unreadableDataFailure()
    val list = records.mapNotNull { (it as? JsonObject)?.toAppUpdateOrNull() }
    // Example: a list of three releases, one without a version, and no total gives two updates and
    // a total of 2.
    val total = dataObjectOrNull()?.long("total")?.toInt() ?: list.size
    return ApiResult.Success(AppUpdatePage(list, total))
}

private fun JsonObject.toAppUpdateOrNull(): AppUpdate? {
    // version is the only field an update must have; force is false when it is missing or neither
    // a boolean nor a number.
    val version = text("version") ?: return null
    return AppUpdate(
        version = version,
        title = text("title"),
        content = text("content"),
        downloadUrl = text("downloadUrl"),
        force = flag("force") ?: false,
        publishedAt = text("publishedAt"),
    )
}

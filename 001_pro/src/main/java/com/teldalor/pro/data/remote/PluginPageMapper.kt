package com.teldalor.pro.data.remote

import com.teldalor.pro.data.mapper.dataListOrNull
import com.teldalor.pro.data.mapper.dataObjectOrNull
import com.teldalor.pro.data.mapper.double
import com.teldalor.pro.data.mapper.flag
import com.teldalor.pro.data.mapper.long
import com.teldalor.pro.data.mapper.text
import com.teldalor.pro.domain.model.PluginCardUi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Reads one page of the plugin listing. Plugins without an id or name are dropped; a missing total
 * counts the plugins of this page, so paging ends there.
 */
internal fun JsonElement.toPluginPagePayload(): PluginPagePayload {
    val items = dataListOrNull().orEmpty().mapNotNull { (it as? JsonObject)?.toPluginCardOrNull() }
    val total = dataObjectOrNull()?.long("total")?.toInt() ?: items.size
    return PluginPagePayload(items, total)
}

private fun JsonObject.toPluginCardOrNull(): PluginCardUi? {
    val id = text("uuid", "id") ?: return null
    val name = text("name") ?: return null
    val author = get("author") as? JsonObject
    val price = double("price")
    return PluginCardUi(
        id = id,
        name = name,
        summary = text("summary", "description").orEmpty(),
        authorName = text("authorName") ?: author?.text("name").orEmpty(),
        category = text("category"),
        version = text("version"),
        // A plugin without an isFree flag counts as free when it has no price above zero.
        isFree = flag("isFree") ?: (price == null || price <= 0.0),
        rating = double("rating"),
        ratingCount = long("ratingCount") ?: 0L,
        downloads = long("downloads") ?: 0L,
        securityChecked = flag("securityChecked") ?: false,
    )
}

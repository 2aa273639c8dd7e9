// Stands in for the Pro API server (which no registry serves): the plugin marketplace and app-update routes.
package com.teldalor.stub.proserver

import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** The routes of [catalog]; none of them needs a sign-in. */
internal fun Route.catalogApi(catalog: ProCatalog) {
    get("/api/plugins") { answer { catalog.plugins(call.request.queryParameters) } }
    get("/api/app-updates/latest") { answer { catalog.latestRelease(call.request.queryParameters) } }
    get("/api/app-updates") { answer { catalog.releases(call.request.queryParameters) } }
}

/**
 * The plugins and app releases of pro-catalog.txt, read once at start. A plugin's `isFree` is its
 * price of zero; releases are ordered by their versions, compared part by part as numbers.
 */
internal class ProCatalog(lines: List<String>) {
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()

    init {
        var columns = emptyList<String>()
        var rows = mutableListOf<JsonObject>()
        lines.filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            if (line.startsWith("@")) {
                rows = tables.getOrPut(line.substring(1).substringBefore(' ')) { mutableListOf() }
                columns = line.substringAfter(' ').split('|')
            } else {
                rows += JsonObject(columns.zip(line.split('|')).associate { (column, cell) ->
                    column.substringBefore(':') to when {
                        cell.isEmpty() -> JsonNull
                        column.endsWith(":num") -> JsonPrimitive(cell.toLongOrNull() ?: cell.toDouble())
                        column.endsWith(":bool") -> JsonPrimitive(cell.toBooleanStrict())
                        else -> JsonPrimitive(cell)
                    }
                })
            }
        }
    }

    private val plugins = tables["plugins"].orEmpty().map { JsonObject(it + ("isFree" to JsonPrimitive(it.number("price") == 0.0))) }
    private val releases = tables["releases"].orEmpty()

    /** Filters by the query, orders by `orderBy` (any plugin field) and `sort`, then cuts the page. */
    fun plugins(query: Parameters): Reply {
        val keyword = query["keyword"]?.trim()?.takeIf(String::isNotEmpty)
        val exact = listOf("isFree", "securityChecked", "authorId", "category", "status", "license").filter { query[it] != null }
        val minPrice = query.number("minPrice", String::toDoubleOrNull)
        val maxPrice = query.number("maxPrice", String::toDoubleOrNull)
        var found = plugins.filter { plugin ->
            (keyword == null || listOf("name", "summary", "authorName").any { plugin.cell(it).contains(keyword, ignoreCase = true) }) &&
                exact.all { plugin.cell(it).equals(query[it], ignoreCase = true) } &&
                (query["tag"]?.let { tag -> plugin.cell("tags").split(',').any { it.equals(tag, ignoreCase = true) } } ?: true) &&
                (minPrice == null || plugin.number("price") >= minPrice) && (maxPrice == null || plugin.number("price") <= maxPrice)
        }
        query["orderBy"]?.let { field ->
            if (plugins.none { field in it }) throw badRequest("Plugins cannot be ordered by $field")
            found = found.sortedWith(compareBy<JsonObject> { (it[field] as? JsonPrimitive)?.doubleOrNull }.thenBy { it.cell(field).lowercase() })
        }
        when (query["sort"]?.lowercase()) {
            null, "asc" -> Unit
            "desc" -> found = found.reversed()
            else -> throw badRequest("sort must be asc or desc")
        }
        return page("Plugins loaded", found, query)
    }

    fun latestRelease(query: Parameters): Reply = Reply("Latest release loaded", releasesOf(query).firstOrNull()
        ?: throw ApiError(HttpStatusCode.NotFound, "No release for platform ${query["platform"]} and channel ${query["channel"]}"))

    fun releases(query: Parameters): Reply = page("Releases loaded", releasesOf(query), query)

    /** The releases of the query's platform and channel, newest first. */
    private fun releasesOf(query: Parameters): List<JsonObject> =
        releases.filter { it.cell("platform") == query["platform"] && it.cell("channel") == query["channel"] }
            .sortedWith { a, b -> compareVersions(b.cell("version"), a.cell("version")) }

    private fun page(message: String, all: List<JsonObject>, query: Parameters): Reply {
        val page = query.number("page", String::toIntOrNull) ?: 1
        val pageSize = query.number("pageSize", String::toIntOrNull) ?: 20
        if (page < 1) throw badRequest("page must be 1 or more")
        if (pageSize !in 1..100) throw badRequest("pageSize must be between 1 and 100")
        return Reply(message, buildJsonObject {
            put("list", JsonArray(all.drop((page - 1) * pageSize).take(pageSize)))
            put("total", all.size)
            put("page", page)
            put("pageSize", pageSize)
        })
    }

    companion object {
        fun read() = ProCatalog(ProCatalog::class.java.getResource("pro-catalog.txt")!!.readText().lines())
    }
}

/** 1.10.0 is newer than 1.9.3: parts compare as numbers, a missing part counts as 0. */
internal fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
}

private fun JsonObject.cell(key: String): String = (get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()

private fun JsonObject.number(key: String): Double = (get(key) as? JsonPrimitive)?.doubleOrNull ?: 0.0

private fun <T> Parameters.number(name: String, parse: (String) -> T?): T? =
    get(name)?.let { parse(it) ?: throw badRequest("$name must be a number") }

package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A page of the Pro area; each route is known by its serial name. */
@Serializable
sealed interface ProRoute

private val routeJson = Json { encodeDefaults = true }

/** The route whose serial name is given, such as "login" or "feedback_tickets", with default arguments. */
fun proRouteOf(serialName: String): ProRoute =
    routeJson.decodeFromString(ProRoute.serializer(), """{"type":${routeJson.encodeToString(serialName)}}""")

/** Keys the ViewModels of a route, arguments included, within one set of services. */
fun proRouteViewModelKey(serviceScopeKey: String, route: ProRoute): String =
    "$serviceScopeKey:${routeJson.encodeToString(ProRoute.serializer(), route)}"

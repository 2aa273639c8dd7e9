/*
 * Hosts the Pro pages over a hand-kept back stack in which each entry owns a ViewModelStore that
 * is cleared when the entry is popped or replaced. The session collected from SessionManager
 * decides on every recomposition whether the top route shows itself or the login page. The stack
 * is left as it is until sign-in succeeds, when signedIn swaps the top entry for the pending
 * destination. Callbacks given to each page push entries, and the back gesture pops them while
 * more than one remains. A management-only session is steered to account management on every page
 * except deletion.
 */
package com.teldalor.pro.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.russhwolf.settings.Settings
import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.presentation.screen.auth.LoginRoute
import com.teldalor.pro.presentation.screen.feedback.FeedbackRoute
import com.teldalor.pro.presentation.screen.feedback.FeedbackTicketsRoute
import com.teldalor.pro.presentation.screen.marketplace.MarketplaceRoute
import com.teldalor.pro.presentation.screen.profile.AccountAreaRoute
import com.teldalor.pro.presentation.screen.profile.AccountManagementRoute
import com.teldalor.pro.presentation.screen.profile.isAccountRoute
import com.teldalor.pro.presentation.screen.sync.ManualDataSyncRoute

/** One page on the back stack; its ViewModels live until it is popped. */
private class ProBackStackEntry(val route: ProRoute) : ViewModelStoreOwner {
    /**
     * Cleared by replaceTop and back, so a page's ViewModels do not outlive its entry.
     */
    override val viewModelStore = ViewModelStore()
}

/**
 * Account routes need a session (a management-only one will do); the ticket list and the manual
 * sync need a full one.
 */
private fun ProRoute.needsSignIn(session: AuthSession?): Boolean = when {
    // Any session lets an account route through, even a management-only one; only a signed-out
    // user is sent to login.
    isAccountRoute -> session == null
    // These two need a full session: no session and a management-only session both force the login
    // page.
    this is ProFeedbackTicketsRoute || this == ProManualDataSyncRoute -> session == null || session.managementOnly
    else -> false
}

/**
 * The Pro pages over a back stack that starts at startRoute. A route that needs a sign-in shows
 * as ProPendingLoginRoute: the login page, then the route itself.
 */
@Composable
fun ProNavigation(
    startRoute: ProRoute,
    services: AppServices,
    settings: Settings,
    onSessionAuthorized: suspend (String) -> Unit = {},
) {
    // Includes the identity hash of services, so the ViewModel keys built from it change whenever
    // another AppServices instance is passed.
    val serviceScopeKey = remember(services) { "services@" + System.identityHashCode(services) }
    // Remembered without keys, so a different startRoute after the first composition does not
    // reset the stack.
    val backStack = remember { mutableStateListOf(ProBackStackEntry(startRoute)) }
    // Collected as state, so signing in or out recomposes and needsSignIn is checked again for the
    // top route.
    val session by SessionManager.session.collectAsState()

    fun navigate(route: ProRoute) {
        backStack.add(ProBackStackEntry(route))
    }
    fun replaceTop(route: ProRoute) {
        // The replaced entry's store is cleared before the new one is pushed, so the stack keeps
        // its size.
        backStack.removeAt(backStack.lastIndex).viewModelStore.clear()
        navigate(route)
    }
    fun back() {
        // The root entry is never popped, the same bound isBackEnabled applies below; back on a
        // single entry does nothing.
        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex).viewModelStore.clear()
    }
    // After a sign-in the pending destination opens; a management-only session can only manage
    // the account, so it goes to the account area instead of any other destination.
    fun signedIn(destination: ProRoute?) {
        // Reads the session at call time instead of the collected state, which only changes on the
        // next recomposition.
        val managementOnly = SessionManager.currentSession()?.managementOnly == true
        when {
            // A login with no pending destination that was pushed over another page just pops back
            // to it.
            destination == null && backStack.size > 1 -> back()
            // Example: a login with no destination as the only entry has nothing to pop back to,
            // so it is replaced by ProUserProfileRoute; a management-only session with a
            // destination that is not an account route lands there too.
            destination == null || (managementOnly && !destination.isAccountRoute) -> replaceTop(ProUserProfileRoute)
            else -> replaceTop(destination)
        }
    }

    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = backStack.size > 1,
        onBackCompleted = ::back,
    )
    val entry = backStack.last()
    // The entry keeps its real route and only what is shown changes, so the page appears in place
    // of login as soon as the session suffices.
    val route = entry.route.takeUnless { it.needsSignIn(session) } ?: ProPendingLoginRoute(entry.route)
    // Entries are compared by identity, so moving to another entry drops the previous page's
    // composition state even when both routes are equal.
    key(entry) {
        // ViewModels created inside the page are stored in this entry and are cleared with it.
        CompositionLocalProvider(LocalViewModelStoreOwner provides entry) {
            when {
                // onAuthorized passes the pending destination, or null when the login page was
                // opened directly.
                route == ProLoginRoute || route is ProPendingLoginRoute -> LoginRoute(
                    viewModelKey = proRouteViewModelKey(serviceScopeKey, route),
                    repository = services.authRepository,
                    onNavigateBack = ::back,
                    onAuthorized = { signedIn((route as? ProPendingLoginRoute)?.destination) },
                    onSessionAuthorized = onSessionAuthorized,
                )
                route == ProMarketplaceRoute -> MarketplaceRoute(
                    viewModelKey = proRouteViewModelKey(serviceScopeKey, route),
                    repository = services.pluginRepository,
                    onNavigateToUserProfile = { navigate(ProUserProfileRoute) },
                )
                route == ProFeedbackRoute -> FeedbackRoute(
                    repository = services.feedbackRepository,
                    onNavigateBack = ::back,
                    onOpenTickets = { navigate(ProFeedbackTicketsRoute(it)) },
                )
                route is ProFeedbackTicketsRoute -> FeedbackTicketsRoute(
                    initialTicketUuid = route.initialTicketUuid,
                    repository = services.feedbackRepository,
                    onNavigateBack = ::back,
                )
                route == ProManualDataSyncRoute -> ManualDataSyncRoute(
                    viewModelKey = proRouteViewModelKey(serviceScopeKey, route),
                    syncService = services.deviceSettingsSyncService,
                    onNavigateBack = ::back,
                )
                // Reached only by routes not matched above; a management-only session sees account
                // management for all of them except the deletion page, which falls through to
                // AccountAreaRoute.
                session?.managementOnly == true && route != ProAccountDeletionRoute -> AccountManagementRoute(
                    onBack = ::back,
                    onDeletion = { navigate(ProAccountDeletionRoute) },
                    onSignIn = SessionManager::clear,
                )
                else -> AccountAreaRoute(
                    initialRoute = route,
                    serviceScopeKey = serviceScopeKey,
                    services = services,
                    settings = settings,
                    onNavigateBack = ::back,
                    onLogout = SessionManager::clear,
                )
            }
        }
    }
}

/*
 * Builds the account area as a list-detail layout, in which a menu of account pages either sits
 * beside the selected page on wide windows or replaces it on narrow ones. AccountAreaRoute reads
 * the session and a profile view model, then hands AccountArea a content lambda that turns each
 * AccountPage into its page route. AccountArea owns the selection, the switch between compact and
 * expanded layouts, back handling and the logout confirmation. It calls that lambda only for the
 * page currently shown. A session flagged accountManagementOnly shrinks the menu to Deletion and
 * forces that page as the selection.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.accountManagementOnly
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.presentation.navigation.ProAccountDeletionRoute
import com.teldalor.pro.presentation.navigation.ProChangePasswordRoute
import com.teldalor.pro.presentation.navigation.ProEditProfileRoute
import com.teldalor.pro.presentation.navigation.ProLoginDevicesRoute
import com.teldalor.pro.presentation.navigation.ProPersonalSettingsRoute
import com.teldalor.pro.presentation.navigation.ProRoute
import com.teldalor.pro.presentation.navigation.ProUserProfileRoute
import com.teldalor.pro.presentation.navigation.proRouteViewModelKey
import com.russhwolf.settings.Settings
import strings.AppStrings

/**
 * The value is provided only around the detail pane in AccountArea, where it carries whether the
 * layout is expanded, so any read outside that pane gets null.
 */
internal val LocalAccountPane: ProvidableCompositionLocal<AccountPaneLayout?> =
    staticCompositionLocalOf { null }

/**
 * Maps five detail routes to their pages; every other route, ProUserProfileRoute included, yields
 * null, which AccountArea treats as opening on the menu. ConsentWithdrawal has no route here, so
 * it can only be reached from the menu.
 */
fun ProRoute.accountPage(): AccountPage? = when (this) {
    ProChangePasswordRoute -> AccountPage.Password
    ProPersonalSettingsRoute -> AccountPage.Preferences
    ProEditProfileRoute -> AccountPage.EditProfile
    ProLoginDevicesRoute -> AccountPage.Devices
    ProAccountDeletionRoute -> AccountPage.Deletion
    else -> null
}

/**
 * True for the profile route itself and for every route that accountPage maps to a page.
 */
val ProRoute.isAccountRoute: Boolean
    get() = this == ProUserProfileRoute || accountPage() != null

// Grows with the font scale but never shrinks below 64.dp.
val accountTopBarHeight: Dp
    /**
     * Worked values: a fontScale of 1.3 gives 83.2.dp, while 0.85 is raised to 1 and gives exactly
     * 64.dp.
     */
    @Composable get() = 64.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)

/**
 * Every view-model key in this area goes through here, so all of them derive in the same way from
 * serviceScopeKey and a route.
 */
private fun accountAreaRouteKey(serviceScopeKey: String, route: ProRoute): String {
    return proRouteViewModelKey(serviceScopeKey, route)
}

@Composable
fun AccountAreaRoute(
    initialRoute: ProRoute,
    serviceScopeKey: String,
    services: AppServices,
    settings: Settings,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // A null session counts as not restricted further down, and no session is pushed to the
    // profile view model.
    val session by SessionManager.session.collectAsState()
    // Remembered above AccountArea because AccountDeletionRoute leaves composition whenever
    // another page is selected, so any form input held here survives page and layout switches.
    val deletionForm = remember { AccountDeletionFormState() }
    val profileViewModel: UserProfileViewModel = viewModel(
        key = accountAreaRouteKey(serviceScopeKey, ProUserProfileRoute),
    ) { UserProfileViewModel(services.userRepository) }
    val profileState by profileViewModel.state.collectAsState()
    val currentAccessToken = session?.accessToken
    val currentRestricted = session?.accountManagementOnly
    // Keyed on the token and the restricted flag instead of the whole session, so the effect
    // restarts only when one of those changes. A restricted session is never handed to the view
    // model, which leaves the profile summary unloaded in that mode.
    LaunchedEffect(currentAccessToken, currentRestricted) {
        session?.takeIf { !it.accountManagementOnly }?.let { profileViewModel.onSessionChanged(it) }
    }
    // Collects the view model's one-off effects for as long as this view model instance stays in
    // composition, handing the collector onLogout.
    LaunchedEffect(profileViewModel) {
        profileViewModel.effect.collect(AccountAreaLogoutCollector(onLogout))
    }
    // This is null for the profile route, which makes AccountArea start on its menu with Password
    // preselected but not shown.
    val page = initialRoute.accountPage()
    val restricted = session?.accountManagementOnly ?: false
    // The content lambda ignores the navigateTo argument; each page gets only the back action,
    // which returns to the menu on narrow windows or leaves the area otherwise.
    AccountArea(
        initialPage = page,
        restricted = restricted,
        onNavigateBack = onNavigateBack,
        onLogout = onLogout,
        profileState = profileState,
        onRefreshProfile = { profileViewModel.refreshProfile() },
        onWithdrawProfileReview = profileViewModel::withdrawProfileReview,
    ) { destination, _, back ->
        when (destination) {
            AccountPage.Password -> ChangePasswordRoute(
                viewModelKey = accountAreaRouteKey(serviceScopeKey, ProChangePasswordRoute),
                userRepository = services.userRepository,
                onNavigateBack = back,
                onLogout = onLogout,
            )
            AccountPage.Preferences -> PersonalSettingsRoute(
                viewModelKey = accountAreaRouteKey(serviceScopeKey, ProPersonalSettingsRoute),
                settingRepository = services.settingRepository,
                userRepository = services.userRepository,
                settings = settings,
                deviceSync = services.deviceSettingsSyncService,
                onNavigateBack = back,
                onLogout = onLogout,
            )
            AccountPage.EditProfile -> EditProfileRoute(
                viewModelKey = accountAreaRouteKey(serviceScopeKey, ProEditProfileRoute),
                userRepository = services.userRepository,
                onNavigateBack = back,
                onLogout = onLogout,
            )
            AccountPage.Devices -> LoginDevicesRoute(
                viewModelKey = accountAreaRouteKey(serviceScopeKey, ProLoginDevicesRoute),
                userRepository = services.userRepository,
                onNavigateBack = back,
                onLogout = onLogout,
            )
            // Consent withdrawal has no route of its own, so its key reuses the profile key with
            // ":privacy" appended so that it does not collide with the profile view model's key.
            AccountPage.ConsentWithdrawal -> AccountConsentWithdrawalRoute(
                viewModelKey = accountAreaRouteKey(serviceScopeKey, ProUserProfileRoute) + ":privacy",
                repository = services.userRepository,
                settings = settings,
                onNavigateBack = back,
                onLogout = onLogout,
            )
            AccountPage.Deletion -> AccountDeletionRoute(
                viewModelKey = accountAreaRouteKey(serviceScopeKey, ProAccountDeletionRoute),
                userRepository = services.userRepository,
                onNavigateBack = back,
                formState = deletionForm,
            )
        }
    }
}

@Composable
fun AccountProfileSummary(
    state: UserProfileUiState,
    onEdit: () -> Unit,
    onRefresh: () -> Unit,
    onWithdrawProfileReview: () -> Unit,
) {
    // Local to the summary, so the confirmation dialog is independent of the logout dialog in
    // AccountArea.
    var confirmWithdrawal by remember { mutableStateOf(false) }
    val profile = state.profile
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .testTag("account-profile-summary"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (profile != null) ProfileAvatar(profile.avatar, profile.initials(), 48.dp)
            else Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Before a profile exists, this shows the reading label while a refresh runs or
                // the cache is still unchecked, and falls back to the personal-data label once
                // both are settled.
                Text(
                    text = profile?.name ?: if (state.isRefreshingPage || !state.hasCheckedProfileCache) {
                        AppStrings.ui_reading_data
                    } else {
                        AppStrings.ui_personal_data
                    },
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                profile?.let {
                    Text(
                        it.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                profile?.signature?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2) }
            }
            IconButton(
                onClick = onEdit,
            ) {
                Icon(Icons.Filled.Edit, null)
            }
        }
        // Shown alongside any existing profile, so a refresh keeps the old data visible under the
        // bar.
        if (state.isRefreshingPage) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.pageErrorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        state.profileFeedback?.let {
            Text(
                it.text,
                color = if (it.tone == AuthStatusTone.Error) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A non-editable profile means a review is pending; that state drives both this note and
        // the withdraw button below.
        if (profile != null && !profile.profileEditable) {
            Text(
                AppStrings.ui_profile_review_pending_lock,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The action row is composed only when at least one of its two buttons applies, so no
        // empty row takes space.
        if (state.pageErrorMessage != null || profile?.profileEditable == false) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (state.pageErrorMessage != null) {
                    TextButton(
                        onClick = onRefresh,
                        enabled = !state.isRefreshingPage && !state.isWithdrawingProfileReview,
                    ) { Text(AppStrings.ui_retry) }
                }
                if (profile?.profileEditable == false) {
                    TextButton(
                        onClick = { confirmWithdrawal = true },
                        enabled = !state.isRefreshingPage && !state.isWithdrawingProfileReview,
                    ) {
                        Text(
                            if (state.isWithdrawingProfileReview)
                                AppStrings.ui_profile_review_withdrawing
                            else AppStrings.ui_profile_review_withdraw,
                        )
                    }
                }
            }
        }
    }
    // The dialog closes itself before calling onWithdrawProfileReview, so a slow request cannot
    // leave it open to a second confirm.
    if (confirmWithdrawal) {
        WithdrawProfileReviewConfirmationDialog(
            onDismissRequest = { confirmWithdrawal = false },
            onConfirm = {
                confirmWithdrawal = false
                onWithdrawProfileReview()
            },
        )
    }
}

@Composable
fun AccountArea(
    initialPage: AccountPage? = null,
    restricted: Boolean = false,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
    profileState: UserProfileUiState = UserProfileUiState(),
    onRefreshProfile: () -> Unit = {},
    onWithdrawProfileReview: () -> Unit = {},
    content: @Composable (AccountPage, (AccountPage) -> Unit, () -> Unit) -> Unit,
) {
    // Password is only a placeholder when no initial page is given; with showCompactDetail false,
    // narrow windows still open on the menu.
    var selected by remember { mutableStateOf(initialPage ?: AccountPage.Password) }
    // On narrow windows, the detail pane starts visible only if the caller named a page.
    var showCompactDetail by remember { mutableStateOf(initialPage != null) }
    var confirmLogout by remember { mutableStateOf(false) }
    val menuScrollState = rememberScrollState()
    LaunchedEffect(restricted) { if (restricted) selected = AccountPage.Deletion }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
    ) {
        // Example: a 600.dp-wide window is compact and shows either the menu or the page, while a
        // 900.dp-wide window shows both side by side.
        val expanded = maxWidth >= 840.dp
        val currentSelected = if (restricted) AccountPage.Deletion else selected
        val detailVisible = expanded || showCompactDetail
        // Once the window has been wide, the flag stays true, so shrinking back to narrow keeps
        // the page on screen instead of falling back to the menu.
        LaunchedEffect(expanded) { if (expanded) showCompactDetail = true }
        // On narrow windows with the page shown, back returns to the menu. Leaving EditProfile
        // first refreshes the profile so the summary reflects the edits. In every other state,
        // back leaves the whole area.
        val navigateBack = {
            if (!expanded && showCompactDetail) {
                if (selected == AccountPage.EditProfile) onRefreshProfile()
                showCompactDetail = false
            } else onNavigateBack()
        }
        // When restricted, every target except Deletion is ignored. Switching away from
        // EditProfile refreshes the profile, just as navigateBack does, and setting the flag makes
        // narrow windows switch to the page.
        val navigateTo: (AccountPage) -> Unit = {
            if (!restricted || it == AccountPage.Deletion) {
                if (selected == AccountPage.EditProfile && it != AccountPage.EditProfile) {
                    onRefreshProfile()
                }
                selected = it
                showCompactDetail = true
            }
        }
        // The current info names the shown page, or null while only the menu is visible. The
        // single back entry with a null page stands for the menu.
        val navigationState = rememberNavigationEventState<AccountNavigationInfo>(
            currentInfo = AccountNavigationInfo(if (detailVisible) currentSelected else null),
            backInfo = listOf(AccountNavigationInfo(null)),
        )
        // Back is always enabled; a completed back gesture runs navigateBack, which decides
        // between returning to the menu and leaving the area.
        NavigationBackHandler(
            state = navigationState,
            isBackEnabled = true,
            onBackCompleted = navigateBack,
        )
        Row(Modifier.fillMaxSize()) {
            // The menu is always present when expanded, at a fixed 360.dp width. On narrow windows
            // it appears only while the page is hidden, and then it fills the width.
            if (expanded || !detailVisible) {
                val menuWidth = if (expanded) Modifier.width(360.dp) else Modifier.weight(1f)
                Scaffold(
                    modifier = menuWidth
                        .fillMaxHeight()
                        .testTag("account-menu"),
                    topBar = {
                        TopAppBar(
                            title = { Text(AppStrings.title_pro_account) },
                            navigationIcon = {
                                IconButton(onClick = onNavigateBack) {
                                    // This icon skips navigateBack and leaves the area directly;
                                    // on narrow windows it is only visible while the menu is
                                    // showing.
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                                }
                            },
                            expandedHeight = accountTopBarHeight,
                            windowInsets = WindowInsets(0, 0, 0, 0),
                        )
                    },
                    contentWindowInsets = WindowInsets(0, 0, 0, 0),
                ) { paddingValues ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                            .verticalScroll(menuScrollState)
                            .padding(12.dp)
                            .selectableGroup(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The summary is hidden when restricted, which matches the route never
                        // pushing a restricted session to the profile view model.
                        if (!restricted) {
                            AccountProfileSummary(
                                state = profileState,
                                onEdit = { navigateTo(AccountPage.EditProfile) },
                                onRefresh = onRefreshProfile,
                                onWithdrawProfileReview = onWithdrawProfileReview,
                            )
                            HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        }
                        if (restricted) Text(
                            AppStrings.privacy_online_restricted,
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // EditProfile is left out of this list; it is reached through the
                        // summary's edit button or an initial route.
                        val pages = if (restricted) listOf(AccountPage.Deletion) else listOf(
                            AccountPage.Password,
                            AccountPage.Preferences,
                            AccountPage.Devices,
                            AccountPage.ConsentWithdrawal,
                            AccountPage.Deletion,
                        )
                        pages.forEach { page ->
                            val itemSelected = detailVisible && currentSelected == page
                            ListItem(
                                headlineContent = { Text(page.title) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("account-menu-${page.name}")
                                    .selectable(
                                        selected = itemSelected,
                                        role = Role.Tab,
                                        onClick = { navigateTo(page) },
                                    ),
                                leadingContent = {
                                    Icon(
                                        imageVector = when (page) {
                                            AccountPage.Password -> Icons.Filled.Lock
                                            AccountPage.Preferences -> Icons.Filled.Settings
                                            AccountPage.EditProfile -> Icons.Filled.Person
                                            AccountPage.Devices -> Icons.Filled.Devices
                                            AccountPage.ConsentWithdrawal -> Icons.Filled.PrivacyTip
                                            AccountPage.Deletion -> Icons.Filled.PersonRemove
                                        },
                                        contentDescription = null,
                                    )
                                },
                                colors = ListItemDefaults.colors(
                                    containerColor = if (itemSelected) {
                                        MaterialTheme.colorScheme.secondaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.surface
                                    },
                                    headlineColor = if (itemSelected) {
                                        MaterialTheme.colorScheme.onSecondaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    },
                                    leadingIconColor = if (itemSelected) {
                                        MaterialTheme.colorScheme.onSecondaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                ),
                            )
                        }
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        // Only restricted sessions get this item, and it calls onLogout at once
                        // with no confirmation.
                        if (restricted) ListItem(
                            headlineContent = { Text(AppStrings.title_start) },
                            modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onLogout),
                            leadingContent = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
                        )
                        // The regular logout only opens the confirmation dialog; onLogout runs
                        // from the dialog's confirm.
                        ListItem(
                            headlineContent = { Text(AppStrings.ui_logout) },
                            modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { confirmLogout = true },
                            leadingContent = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
                        )
                    }
                }
            }
            // The divider is drawn only when the menu and the page sit side by side.
            if (expanded) VerticalDivider(Modifier.fillMaxHeight())
            // The page takes all the width the menu leaves: the remainder beside the 360.dp menu,
            // or the full row on narrow windows.
            if (detailVisible) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("account-detail"),
                ) {
                    // The detail page can read LocalAccountPane to learn whether it sits beside
                    // the menu.
                    CompositionLocalProvider(LocalAccountPane provides AccountPaneLayout(expanded)) {
                        // The page receives currentSelected, so a restricted session always
                        // renders Deletion whatever was stored in selected.
                        content(currentSelected, navigateTo, navigateBack)
                    }
                }
            }
        }
    }
    // The dialog sits outside BoxWithConstraints, so a layout switch between compact and expanded
    // does not affect it.
    if (confirmLogout) {
        LogoutConfirmationDialog(
            onDismissRequest = { confirmLogout = false },
            onConfirm = {
                confirmLogout = false
                onLogout()
            },
        )
    }
}

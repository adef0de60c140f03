package com.drasaren.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.drasaren.app.domain.model.AccessState
import com.drasaren.app.presentation.AppShellViewModel
import com.drasaren.app.presentation.components.AccessGateOverlay
import com.drasaren.app.presentation.components.AccountDrawer
import com.drasaren.app.presentation.components.AccountDrawerItem
import com.drasaren.app.presentation.components.DrasarenBottomBar
import com.drasaren.app.presentation.components.FullScreenLoader
import com.drasaren.app.presentation.components.LeaveAppSheet
import com.drasaren.app.presentation.components.OfflineOverlay
import com.drasaren.app.presentation.components.RateAppDialog
import com.drasaren.app.presentation.components.UpdateAppDialog
import com.drasaren.app.presentation.navigation.MainTab
import kotlinx.coroutines.delay

@Composable
fun DrasarenApp(
    model: AppShellViewModel = hiltViewModel()
) {
    val signedIn by model.signedIn.collectAsStateWithLifecycle()
    val activeProfile by model.activeProfile.collectAsStateWithLifecycle()
    val isAdmin by model.isAdmin.collectAsStateWithLifecycle()
    val favoriteKeys by model.favoriteKeys.collectAsStateWithLifecycle()
    val accessState by model.accessState.collectAsStateWithLifecycle()
    val accessExpiresAt by model.expiresAt.collectAsStateWithLifecycle()
    val accessFirstName by model.firstName.collectAsStateWithLifecycle()
    val ratePrompt by model.ratePrompt.collectAsStateWithLifecycle()
    val updatePrompt by model.updatePrompt.collectAsStateWithLifecycle()
    val isOnline by model.isOnline.collectAsStateWithLifecycle()
    val startDestination by model.startDestination.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    val uriHandler = LocalUriHandler.current
    var drawerOpen by remember { mutableStateOf(false) }
    var externalUrl by remember { mutableStateOf<String?>(null) }
    var gateRetrying by remember { mutableStateOf(false) }
    var offlineRetrying by remember { mutableStateOf(false) }

    // Keyed on signedIn only, so it runs once per sign-in state change and reads the route as it
    // stands then. A null state (not yet known) takes neither branch.
    LaunchedEffect(signedIn) {
        if (signedIn == false && route != "login" && route != "otp") {
            navController.navigate("login") {
                // Route 0 matches the graph root, so the whole back stack is cleared and Back
                // cannot return to signed-in screens.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
        if (signedIn == true) model.refreshAccount()
    }

    // The NavHost is built only once both values are known. Its start destination is fixed at
    // first composition, so showing it earlier could start on the wrong screen.
    if (signedIn == null || startDestination == null) {
        FullScreenLoader()
        return
    }

    // The bottom bar and both prompt dialogs appear only on these five routes.
    val tabRoute = route in setOf(
        "home",
        "search",
        "favorites",
        "downloads",
        "settings"
    )
    // The gate needs non-active access and a connection. It never covers downloads, offline detail
    // or the player, and covers only the listed browsing routes. Settings, profiles, partners,
    // login and otp stay reachable. Routes are the registered patterns, e.g. "detail/{type}/{id}",
    // so prefix checks match them.
    val gateEnabled = accessState != AccessState.ACTIVE && isOnline && route != "downloads" &&
        route?.startsWith("offlineDetail") != true &&
        route?.startsWith("player/") != true &&
        (route == "home" || route == "search" || route == "favorites" ||
            route == "aiSearch" || route?.startsWith("detail/") == true ||
            route?.startsWith("resultsSearch/") == true)
    // Non-tab routes map to HOME, but the bar is hidden there anyway.
    val selectedTab = when (route) {
        "favorites" -> MainTab.FAVORITES
        "search" -> MainTab.SEARCH
        "downloads" -> MainTab.DOWNLOADS
        "settings" -> MainTab.SETTINGS
        else -> MainTab.HOME
    }
    // Delegated properties are not smart-cast, so the null check above does not narrow this type.
    // The fallback keeps it non-null.
    val resolvedStartDestination = startDestination ?: "login"

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(
            navController = navController,
            startDestination = resolvedStartDestination
        ) {
            composable("login") { LoginScreen(navController) }
            composable("otp") { OtpScreen(model, navController) }
            composable("profiles") { ProfilesScreen(navController) }
            composable("home") {
                HomeScreen(
                    model = model,
                    activeProfile = activeProfile,
                    favoriteKeys = favoriteKeys,
                    navController = navController,
                    openDrawer = { drawerOpen = true }
                )
            }
            composable("search") {
                SearchScreen(
                    model = model,
                    activeProfile = activeProfile,
                    favoriteKeys = favoriteKeys,
                    openDrawer = { drawerOpen = true },
                    navController = navController
                )
            }
            composable("aiSearch") {
                AiSearchScreen(model, navController, favoriteKeys)
            }
            composable("favorites") {
                FavoritesScreen(
                    activeProfile = activeProfile,
                    openDrawer = { drawerOpen = true },
                    navController = navController
                )
            }
            composable("downloads") {
                DownloadsScreen(
                    activeProfile = activeProfile,
                    openDrawer = { drawerOpen = true },
                    navController = navController
                )
            }
            composable("settings") {
                SettingsScreen(
                    uriHandler = uriHandler,
                    activeProfile = activeProfile,
                    openDrawer = { drawerOpen = true },
                    navController = navController
                )
            }
            composable("partners") {
                PartnersScreen(navController)
            }
            composable(
                route = "resultsSearch/{query}",
                arguments = listOf(navArgument("query") { type = NavType.StringType })
            ) {
                ResultsSearchScreen(navController)
            }
            composable(
                route = "detail/{type}/{id}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.IntType }
                )
            ) { DetailScreen(navController) }
            composable(
                route = "offlineDetail/{type}/{id}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType }
                )
            ) { OfflineDetailScreen(navController) }
            composable(
                route = "player/{type}/{id}/{season}/{episode}/{start}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType },
                    navArgument("season") { type = NavType.IntType },
                    navArgument("episode") { type = NavType.IntType },
                    navArgument("start") { type = NavType.IntType }
                )
            ) { PlayerScreen(navController) }
        }

        if (tabRoute) {
            DrasarenBottomBar(
                selected = selectedTab,
                onSelect = { tab -> navController.switchTab(tab) },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }

        if (gateEnabled) {
            AccessGateOverlay(
                state = accessState,
                expiresAt = accessExpiresAt,
                firstName = accessFirstName,
                onAction = { externalUrl = "https://vod-portal.example/subscription" },
                onRefresh = {
                    gateRetrying = true
                    model.refreshAccount { gateRetrying = false }
                },
                isRefreshing = gateRetrying
            )
        }

        // Evaluated again each time any key changes while the user is signed in, online, active
        // and on home.
        LaunchedEffect(signedIn, isOnline, accessState, route) {
            if (signedIn == true && isOnline && accessState == AccessState.ACTIVE && route == "home") {
                model.evaluateRatePrompt()
            }
        }

        // Runs on every arrival at home while online, not just once per launch.
        LaunchedEffect(isOnline, route) {
            if (isOnline && route == "home") model.checkForUpdate()
        }

        // An empty or blank update URL falls back to the portal download page. The prompt is
        // dismissed before the browser opens.
        updatePrompt?.takeIf { tabRoute }?.let { update ->
            UpdateAppDialog(
                availableVersion = update.version,
                onUpdate = {
                    val url = update.url.takeIf { it.isNotBlank() } ?: "https://vod-portal.example/application-android"
                    model.dismissUpdatePrompt()
                    uriHandler.openUri(url)
                },
                onDismiss = { model.dismissUpdatePrompt() }
            )
        }

        // Held back while an update prompt is pending, so at most one of the two dialogs shows.
        if (ratePrompt.visible && tabRoute && updatePrompt == null) {
            RateAppDialog(
                state = ratePrompt,
                onSubmit = model::submitRating,
                onDismiss = model::dismissRatePrompt
            )
        }

        // Re-check the account periodically while the access gate is shown online.
        LaunchedEffect(gateEnabled, isOnline) {
            // The keys restart this effect. Once the gate closes or the connection drops, the loop
            // is cancelled at its next delay.
            if (gateEnabled && isOnline) {
                while (true) {
                    // The first refresh comes 12 s after the gate appears, then every 12 s.
                    delay(12_000)
                    model.refreshAccount()
                }
            }
        }

        // Offline-capable screens (and the unresolved route) never get the offline overlay.
        val offlineFrozenRoute = route == null || route == "downloads" ||
            route.startsWith("offlineDetail") ||
            route.startsWith("player/")
        // The overlay's action leads to downloads, which is exempt, so the user can leave it
        // offline.
        if (!isOnline && !offlineFrozenRoute) {
            OfflineOverlay(
                onAction = { navController.switchTab(MainTab.DOWNLOADS) },
                onRetry = {
                    offlineRetrying = true
                    model.refreshAccount { offlineRetrying = false }
                },
                isRetrying = offlineRetrying
            )
        }

        // Only tab destinations have a highlighted drawer entry. Every other route highlights
        // none.
        AccountDrawer(
            open = drawerOpen,
            activeProfile = activeProfile,
            isAdmin = isAdmin,
            selected = when (route) {
                "favorites" -> AccountDrawerItem.FAVORITES
                "downloads" -> AccountDrawerItem.DOWNLOADS
                "settings" -> AccountDrawerItem.SETTINGS
                else -> null
            },
            onDismiss = { drawerOpen = false },
            onSelect = { item ->
                drawerOpen = false
                when (item) {
                    AccountDrawerItem.FAVORITES -> navController.switchTab(MainTab.FAVORITES)
                    AccountDrawerItem.DOWNLOADS -> navController.switchTab(MainTab.DOWNLOADS)
                    AccountDrawerItem.SETTINGS -> navController.switchTab(MainTab.SETTINGS)
                    AccountDrawerItem.SWITCH_PROFILE -> navController.navigate("profiles")
                    // This goes through the leave-app confirmation sheet. Admin below opens
                    // directly.
                    AccountDrawerItem.SUBSCRIPTION -> externalUrl = "https://vod-portal.example/subscription"
                    AccountDrawerItem.ADMIN -> uriHandler.openUri("https://vod-portal.example/admin")
                    else -> Unit
                }
            },
            onSignOut = {
                drawerOpen = false
                model.signOut {
                    // Clears the whole stack like the sign-out effect above, but runs only after
                    // signOut reports completion.
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        )

        // The sheet stays while externalUrl is set. Both confirm and dismiss clear it, so it
        // cannot reopen itself.
        externalUrl?.let { url ->
            LeaveAppSheet(
                title = "Vous quittez l'application",
                message = "Cette action s'ouvre dans votre navigateur, sur le site vod-portal.example.",
                onConfirm = {
                    externalUrl = null
                    uriHandler.openUri(url)
                },
                onDismiss = { externalUrl = null }
            )
        }
    }
}

/**
 * launchSingleTop prevents a duplicate entry only when that tab is already on top. Nothing is
 * popped here, so switching tabs adds to the back stack.
 */
private fun NavHostController.switchTab(tab: MainTab) {
    navigate(tab.route) {
        launchSingleTop = true
        restoreState = true
    }
}

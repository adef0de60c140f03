/*
 * Hosts the app's single activity and the root composable that turns a Hilt view model's state
 * flows into a navigation graph with overlays stacked above it. DrasarenApp collects sign-in,
 * profile, access, prompt and connectivity state from AppShellViewModel, and shows only a loader
 * until both sign-in state and start destination are known. It then builds a NavHost with one
 * entry per route and draws, in this order, the access gate, bottom bar, update and rating
 * dialogs, offline overlay, account drawer and leave-app sheet, so later ones sit on top. Effects
 * keyed on route, connectivity and access state trigger account refreshes, rating evaluation and
 * update checks.
 */
package com.drasaren.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.drasaren.app.presentation.theme.DrasarenColors
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay

/** The single activity: shows [DrasarenApp] in the dark theme. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * The dark scheme overrides only primary, onPrimary, background and surface; every other color
     * role keeps its darkColorScheme default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = DrasarenColors.brandRed,
                    onPrimary = Color.White,
                    background = DrasarenColors.background,
                    surface = DrasarenColors.surface,
                ),
            ) {
                // The Surface paints the brand background and makes white the default content
                // color for everything inside DrasarenApp.
                Surface(color = DrasarenColors.background, contentColor = Color.White) { DrasarenApp() }
            }
        }
    }
}

@Composable
fun DrasarenApp(
    model: AppShellViewModel = hiltViewModel()
) {
    val signedIn by model.signedIn.collectAsStateWithLifecycle()
    // The State object itself is kept, not just its value, so destination content built once by
    // remember can still see later values; favoriteKeysState, drawerOpenState and both retrying
    // states follow the same pattern.
    val activeProfileState = model.activeProfile.collectAsStateWithLifecycle()
    val activeProfile by activeProfileState
    val isAdmin by model.isAdmin.collectAsStateWithLifecycle()
    val favoriteKeysState = model.favoriteKeys.collectAsStateWithLifecycle()
    val accessState by model.accessState.collectAsStateWithLifecycle()
    val accessExpiresAt by model.expiresAt.collectAsStateWithLifecycle()
    val accessFirstName by model.firstName.collectAsStateWithLifecycle()
    val ratePrompt by model.ratePrompt.collectAsStateWithLifecycle()
    val updatePrompt by model.updatePrompt.collectAsStateWithLifecycle()
    val isOnline by model.isOnline.collectAsStateWithLifecycle()
    val startDestination by model.startDestination.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The route is the destination's pattern, such as "detail/{type}/{id}", not the filled-in
    // path, which is why the checks below use startsWith on the fixed prefix; it is null before
    // the NavHost has set its graph.
    val route = backStackEntry?.destination?.route
    val uriHandler = LocalUriHandler.current
    val drawerOpenState = remember { mutableStateOf(false) }
    var drawerOpen by drawerOpenState
    // A non-null externalUrl is what shows the leave-app sheet; it is set only from the
    // subscription actions.
    var externalUrl by remember { mutableStateOf<String?>(null) }
    val gateRetryingState = remember { mutableStateOf(false) }
    var gateRetrying by gateRetryingState
    val offlineRetryingState = remember { mutableStateOf(false) }
    var offlineRetrying by offlineRetryingState

    // Keyed on signedIn only, so it runs once per sign-in state change and reads the route as it
    // stands then. A null state (not yet known) takes neither branch. A null route means the graph
    // is not built yet; its start destination then handles the signed-out case.
    LaunchedEffect(signedIn) {
        if (signedIn == false && route != null && route != "login" && route != "otp") {
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
        // Each change to signed in, including the first known value, refreshes the account.
        if (signedIn == true) model.refreshAccount()
    }

    // Returning here keeps the NavHost from being built until its start destination is known; the
    // effect above is already registered and still reacts to sign-in changes.
    if (signedIn == null || startDestination == null) {
        FullScreenLoader()
        return
    }

    // True only on the five tab roots; it controls the bottom bar and both prompt dialogs.
    val tabRoute = route in setOf(
        "home",
        "search",
        "favorites",
        "downloads",
        "settings"
    )
    // Example: not ACTIVE, online, route "detail/{type}/{id}" gives true; the same state on
    // "settings" or "downloads" gives false, and going offline turns the gate off so the offline
    // overlay takes over.
    val gateEnabled = accessState != AccessState.ACTIVE && isOnline && route != "downloads" &&
        route?.startsWith("offlineDetail") != true &&
        route?.startsWith("player/") != true &&
        (route == "home" || route == "search" || route == "favorites" ||
            route == "aiSearch" || route?.startsWith("detail/") == true ||
            route?.startsWith("resultsSearch/") == true)
    // Any route that is not a tab maps to HOME, but the bar is only drawn when tabRoute is true.
    val selectedTab = when (route) {
        "favorites" -> MainTab.FAVORITES
        "search" -> MainTab.SEARCH
        "downloads" -> MainTab.DOWNLOADS
        "settings" -> MainTab.SETTINGS
        else -> MainTab.HOME
    }
    val resolvedStartDestination = startDestination ?: "login"

    // Each destination's content, built once per navController.
    val login = remember(navController) { LoginDestination(navController) }
    val otp = remember(navController) { OtpDestination(model, navController) }
    val profiles = remember(navController) { ProfilesDestination(navController) }
    val home = remember(navController) {
        HomeDestinationContent(model, activeProfileState, favoriteKeysState, navController, drawerOpenState)
    }
    val search = remember(navController) {
        SearchDestinationContent(model, activeProfileState, favoriteKeysState, drawerOpenState, navController)
    }
    val aiSearch = remember(navController) { AiSearchDestinationContent(model, navController, favoriteKeysState) }
    val favorites = remember(navController) {
        FavoritesDestinationContent(activeProfileState, drawerOpenState, navController)
    }
    val downloads = remember(navController) {
        DownloadsDestinationContent(activeProfileState, drawerOpenState, navController)
    }
    val settings = remember(navController) {
        SettingsDestinationContent(uriHandler, activeProfileState, drawerOpenState, navController)
    }
    val partners = remember(navController) { PartnersDestination(navController) }
    val resultsSearch = remember(navController) { ResultsSearchDestination(navController) }
    val detail = remember(navController) { DetailDestination(navController) }
    val offlineDetail = remember(navController) { OfflineDetailDestination(navController) }
    val player = remember(navController) { PlayerDestination(navController) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(
            navController = navController,
            startDestination = resolvedStartDestination
        ) {
            composable("login") { with(login) { invoke(it) } }
            composable("otp") { with(otp) { invoke(it) } }
            composable("profiles") { with(profiles) { invoke(it) } }
            composable("home") { home(this, it) }
            composable("search") { search(this, it) }
            composable("aiSearch") { aiSearch(this, it) }
            composable("favorites") { favorites(this, it) }
            composable("downloads") { downloads(this, it) }
            composable("settings") { settings(this, it) }
            composable("partners") { with(partners) { invoke(it) } }
            // Every argument in these routes is declared as a string and each path segment is
            // required, so callers must fill all of them; for the player route that means type,
            // id, season, episode and start.
            composable(
                route = "resultsSearch/{query}",
                arguments = listOf(navArgument("query") { type = NavType.StringType })
            ) {
                with(resultsSearch) { invoke(it) }
            }
            composable(
                route = "detail/{type}/{id}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType }
                )
            ) { with(detail) { invoke(it) } }
            composable(
                route = "offlineDetail/{type}/{id}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType }
                )
            ) { with(offlineDetail) { invoke(it) } }
            composable(
                route = "player/{type}/{id}/{season}/{episode}/{start}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType },
                    navArgument("season") { type = NavType.StringType },
                    navArgument("episode") { type = NavType.StringType },
                    navArgument("start") { type = NavType.StringType }
                )
            ) { with(player) { invoke(it) } }
        }

        if (gateEnabled) {
            // Drawn after the NavHost inside the Box, so it covers the screen content below it.
            AccessGateOverlay(
                state = accessState,
                expiresAt = accessExpiresAt,
                firstName = accessFirstName,
                onAction = { externalUrl = "https://vod-portal.example/subscription" },
                onRefresh = {
                    gateRetrying = true
                    model.refreshAccount(RetryingAccessGateReset(gateRetryingState))
                },
                isRefreshing = gateRetrying
            )
        }

        // Drawn over the gate, so settings and downloads stay reachable from a gated tab.
        if (tabRoute) {
            // Tab taps go through switchTab, so tapping the current tab does not push a second
            // copy.
            DrasarenBottomBar(
                selected = selectedTab,
                onSelect = { tab -> navController.switchTab(tab) },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }

        // Re-runs whenever any key changes; for example returning from a detail screen to "home"
        // while signed in, online and ACTIVE asks again whether to show the rating prompt.
        LaunchedEffect(signedIn, isOnline, accessState, route) {
            if (signedIn == true && isOnline && accessState == AccessState.ACTIVE && route == "home") {
                model.evaluateRatePrompt()
            }
        }

        LaunchedEffect(isOnline, route) {
            // Runs each time "home" is reached online, and again if connectivity returns while on
            // "home".
            if (isOnline && route == "home") model.checkForUpdate()
        }

        // Off the tab roots the dialog is only hidden, not dismissed, so it comes back on the next
        // tab. A blank update URL falls back to the portal page, and the prompt is dismissed
        // before the browser opens.
        updatePrompt?.takeIf { tabRoute }?.let { update ->
            UpdateAppDialog(
                newVersion = update.version,
                onUpdate = {
                    val url = update.url.takeIf { it.isNotBlank() } ?: "https://vod-portal.example/application-android"
                    model.dismissUpdatePrompt()
                    uriHandler.openUri(url)
                },
                onLater = { model.dismissUpdatePrompt() }
            )
        }

        // The rating dialog yields to the update dialog, so both never show at once.
        if (ratePrompt.visible && tabRoute && updatePrompt == null) {
            RateAppDialog(
                state = ratePrompt,
                onSubmit = model::submitRating,
                onDismiss = model::dismissRatePrompt
            )
        }

        // Re-check the account periodically while the access gate is shown online.
        LaunchedEffect(gateEnabled, isOnline) {
            // The first refresh comes 12 seconds after the gate appears, not immediately; the loop
            // ends only when the effect is cancelled because gateEnabled or isOnline changed.
            if (gateEnabled && isOnline) {
                while (true) {
                    delay(12_000)
                    model.refreshAccount()
                }
            }
        }

        // Offline-capable screens (and the unresolved route) never get the offline overlay.
        val offlineFrozenRoute = route == null || route == "downloads" ||
            route.startsWith("offlineDetail") ||
            route.startsWith("player/")
        // Example: offline on "home" shows the overlay; offline on "player/..." or "downloads"
        // does not.
        if (!isOnline && !offlineFrozenRoute) {
            // Its action switches to the downloads tab, one of the routes where this overlay is
            // not drawn.
            OfflineOverlay(
                onAction = { navController.switchTab(MainTab.DOWNLOADS) },
                onRetry = {
                    offlineRetrying = true
                    model.refreshAccount(ClearRetryingOffline(offlineRetryingState))
                },
                isRetrying = offlineRetrying
            )
        }

        // Drawn after the gate and offline overlay, so an open drawer sits above both; selected is
        // null for routes the drawer has no item for.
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
                    // Switching profile pushes "profiles" with a plain navigate, so Back returns
                    // to the current screen.
                    AccountDrawerItem.SWITCH_PROFILE -> navController.navigate("profiles")
                    // The subscription link goes through the leave-app sheet first, while the
                    // admin link opens the browser with no confirmation.
                    AccountDrawerItem.SUBSCRIPTION -> externalUrl = "https://vod-portal.example/subscription"
                    AccountDrawerItem.ADMIN -> uriHandler.openUri("https://vod-portal.example/admin")
                }
            },
            onSignOut = {
                drawerOpen = false
                model.signOut(NavigateToLogin(navController))
            }
        )

        // Both choices clear externalUrl, so the sheet shows once per request and disappears as
        // soon as the user picks one.
        externalUrl?.let { url ->
            LeaveAppSheet(
                title = "Vous quittez l'application",
                message = "Cette action s'ouvre dans votre navigateur, sur le site vod-portal.example.",
                onContinue = {
                    externalUrl = null
                    uriHandler.openUri(url)
                },
                onDismiss = { externalUrl = null }
            )
        }
    }
}

/**
 * launchSingleTop stops a second copy of a tab already on top of the stack. Without popUpTo, any
 * other switch pushes the tab onto the back stack rather than replacing the current one.
 */
private fun NavHostController.switchTab(tab: MainTab) {
    navigate(tab.route) {
        launchSingleTop = true
        restoreState = true
    }
}

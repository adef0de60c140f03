package com.drasaren.app.presentation.navigation

/** Onglets de la barre du bas, chacun avec sa route. */
enum class MainTab(val route: String) {
    HOME("home"),
    SEARCH("search"),
    FAVORITES("favorites"),
    DOWNLOADS("downloads"),
    SETTINGS("settings"),
}

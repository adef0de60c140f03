package com.drasaren.app.data.repository

/** Dernière version publiée et son lien de téléchargement. */
data class LatestAppVersion(val version: String, val url: String)

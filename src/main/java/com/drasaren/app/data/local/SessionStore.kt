/*
 * Keeps the sign-in token, the active profile and two prompt markers in one Preferences DataStore
 * file named "session". The token and profile are exposed as flows that skip repeated values, with
 * suspend helpers that take their current value once. The markers are read straight from the
 * latest snapshot. Saving a token drops any stored profile, so a profile has to be chosen again
 * after each sign-in.
 */
package com.drasaren.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.drasaren.app.domain.model.Profile
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Session persistée : jeton, profil actif, et marques de notation / mise à jour. */
@Singleton
class SessionStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val gson = Gson()

    /**
     * The store runs on its own IO scope, which nothing here cancels.
     */
    private val store: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        produceFile = { context.preferencesDataStoreFile("session") },
    )

    /**
     * A blank stored token reads as null, so callers only need one null check.
     */
    val token: Flow<String?> = store.data.map { it[TOKEN]?.takeIf(String::isNotBlank) }.distinctUntilChanged()

    /** The profile is kept as JSON; an unreadable value counts as no profile. */
    val activeProfile: Flow<Profile?> = store.data.map { prefs ->
        prefs[PROFILE]?.let { runCatching { gson.fromJson(it, Profile::class.java) }.getOrNull() }
    }.distinctUntilChanged()

    /**
     * Reads one value from the flow, waiting for the file's first load.
     */
    suspend fun token(): String? = token.first()

    suspend fun currentProfile(): Profile? = activeProfile.first()

    suspend fun setActiveProfile(p: Profile?) {
        // Null removes the key rather than storing the JSON text null.
        store.edit { if (p == null) it.remove(PROFILE) else it[PROFILE] = gson.toJson(p) }
    }

    /** A new session starts without a profile: the previous account's one is dropped. */
    suspend fun saveSession(token: String) {
        store.edit {
            it[TOKEN] = token
            // Dropped in the same edit that writes the token, so no reader sees the new token
            // paired with the old profile.
            it.remove(PROFILE)
        }
    }

    /** Efface jeton et profil ; garde les marques de notation et de mise à jour. */
    suspend fun clear() {
        store.edit {
            it.remove(TOKEN)
            it.remove(PROFILE)
        }
    }

    /**
     * Null until markRatePrompted stores a value.
     */
    suspend fun ratePromptAt(): Long? = store.data.first()[RATE_PROMPT_AT]

    suspend fun markRatePrompted(at: Long) {
        store.edit { it[RATE_PROMPT_AT] = at }
    }

    suspend fun dismissedUpdateVersion(): String? = store.data.first()[DISMISSED_UPDATE]

    suspend fun markUpdateDismissed(version: String) {
        store.edit { it[DISMISSED_UPDATE] = version }
    }

    private companion object {
        val TOKEN = stringPreferencesKey("token")
        val PROFILE = stringPreferencesKey("active_profile")
        val RATE_PROMPT_AT = longPreferencesKey("rate_prompt_at")
        val DISMISSED_UPDATE = stringPreferencesKey("dismissed_update_version")
    }
}

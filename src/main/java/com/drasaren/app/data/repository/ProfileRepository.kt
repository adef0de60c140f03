package com.drasaren.app.data.repository

import com.drasaren.app.core.ServerConfig
import com.drasaren.app.data.local.SessionStore
import com.drasaren.app.data.remote.drasaren.CreateProfileBody
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.drasaren.app.data.remote.drasaren.PinBody
import com.drasaren.app.data.remote.drasaren.ProfileDto
import com.drasaren.app.data.remote.drasaren.UpdateProfileBody
import com.drasaren.app.domain.model.Profile
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton

/** Une proposition d'avatar pour l'éditeur de profil. */
data class AvatarVariant(val url: String)

/** Profils du compte et choix du profil actif. */
@Singleton
class ProfileRepository @Inject constructor(
    private val api: DrasarenApi,
    private val sessionStore: SessionStore,
) {
    suspend fun list(): Result<List<Profile>> = runCatching { api.profiles().mapNotNull { it.toProfile() } }

    /** A blank [pin] creates a profile without PIN. */
    suspend fun create(name: String, avatar: String, pin: String): Result<Profile> = runCatching {
        api.createProfile(CreateProfileBody(name, avatar, pin.takeIf { it.isNotBlank() })).toProfile()
            ?: error("Profil invalide.")
    }

    /** Renaming the active profile also updates the stored one. */
    suspend fun rename(id: String, name: String, avatar: String): Result<Unit> = runCatching {
        api.updateProfile(id, UpdateProfileBody(name, avatar)).orThrow()
        val active = sessionStore.currentProfile()
        if (active?.id == id) sessionStore.setActiveProfile(active.copy(name = name, avatar = avatar))
    }

    /** Deleting the active profile leaves no profile selected. */
    suspend fun delete(id: String): Result<Unit> = runCatching {
        api.deleteProfile(id).orThrow()
        if (sessionStore.currentProfile()?.id == id) sessionStore.setActiveProfile(null)
    }

    suspend fun verifyPin(id: String, pin: String): Result<Boolean> = runCatching {
        api.verifyPin(id, PinBody(pin)).valid == true
    }

    suspend fun select(profile: Profile) = sessionStore.setActiveProfile(profile)

    private fun ProfileDto.toProfile(): Profile? =
        Profile(id = id ?: return null, name = name.orEmpty(), hasPin = hasPin == true, avatar = avatar)

    companion object {
        /** Six avatars on the image host, derived from the name (a blank name still gets some). */
        fun avatarVariants(name: String): List<AvatarVariant> {
            val key = URLEncoder.encode(name.trim().ifEmpty { "profil" }, Charsets.UTF_8.name())
            return (1..6).map { AvatarVariant("${ServerConfig.imageBaseUrl}/avatar/${key}_$it.png") }
        }
    }
}

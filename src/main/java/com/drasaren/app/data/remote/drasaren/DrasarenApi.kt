package com.drasaren.app.data.remote.drasaren

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * API Drasaren — les routes `/api/...` du backend que le lecteur consomme.
 */
interface DrasarenApi {

    /**
     * Returns the body directly, so a non-2xx status throws instead of returning.
     */
    @GET("api/me")
    suspend fun me(): MeDto

    /**
     * Résout le stream pour un film ou un épisode.
     * [lang] = code langue de la piste audio.
     */
    @GET("api/vf")
    suspend fun resolveStream(
        @Query("tmdbId") tmdbId: String,
        @Query("type") type: String,
        @Query("season") season: Int,
        @Query("episode") episode: Int,
        @Query("lang") lang: String?,
    ): VfDto

    /**
     * The profile list is not filtered by any argument; history and favorites below take one
     * profile id each.
     */
    @GET("api/profiles")
    suspend fun profiles(): List<ProfileDto>

    /** Crée un profil ; renvoie le profil créé. */
    @POST("api/profiles")
    suspend fun createProfile(@Body body: CreateProfileBody): ProfileDto

    /** Vérifie le PIN d'un profil protégé. */
    @POST("api/profiles/{id}/verify-pin")
    suspend fun verifyPin(@Path("id") id: String, @Body body: PinBody): PinResultDto

    /** Met à jour un profil. */
    @PATCH("api/profiles/{id}")
    suspend fun updateProfile(@Path("id") id: String, @Body body: UpdateProfileBody): Response<Unit>

    /** Supprime un profil. */
    @DELETE("api/profiles/{id}")
    suspend fun deleteProfile(@Path("id") id: String): Response<Unit>

    /**
     * History is scoped to one profile through a query parameter.
     */
    @GET("api/history")
    suspend fun history(@Query("profileId") profileId: String): List<HistoryDto>
    /**
     * With Response<Unit> a non-2xx status does not throw, so callers must check isSuccessful.
     */
    @POST("api/history")
    suspend fun saveHistory(@Body body: HistoryBody): Response<Unit>

    @GET("api/favorites")
    suspend fun favorites(@Query("profileId") profileId: String): List<FavoriteDto>
    @POST("api/favorites")
    suspend fun addFavorite(@Body body: FavoriteBody): Response<Unit>
    @HTTP(method = "DELETE", path = "api/favorites", hasBody = true)
    suspend fun removeFavorite(@Body body: FavoriteBody): Response<Unit>

    /**
     * Comments are fetched per media id, not per profile.
     */
    @GET("api/comments")
    suspend fun comments(@Query("mediaId") mediaId: String): List<CommentDto>
    @POST("api/comments")
    suspend fun postComment(@Body body: CommentBody): Response<Unit>

    /** Dernière version Android (update in-app). */
    @GET("api/app/version")
    suspend fun latestAppVersion(): AppVersionDto

    /** Mon avis sur l'app Drasaren. */
    @GET("api/app/reviews/mine")
    suspend fun myAppReview(): AppReviewStatusDto

    /** Envoie/actualise mon avis. */
    @POST("api/app/reviews")
    suspend fun submitAppReview(@Body body: AppReviewBody): AppReviewStatusDto

    /** Statut de ma demande de partenariat. */
    @GET("api/partners")
    suspend fun partnershipRequest(): PartnershipResponseDto

    /** Envoie/actualise une demande de partenariat. */
    @POST("api/partners")
    suspend fun submitPartnership(@Body body: PartnershipBody): PartnershipResponseDto

    /** Recherche par IA. */
    @POST("api/ai/search")
    suspend fun aiSearch(@Body body: AiSearchBody): AiSearchDto
}

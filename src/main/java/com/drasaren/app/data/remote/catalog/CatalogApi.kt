/*
 * Declares the catalogue endpoints as Retrofit suspend calls, with paths relative to the catalogue
 * base URL.
 */
package com.drasaren.app.data.remote.catalog

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Service catalogue (sans jeton) : accueil, recherche, fiches et saisons. */
interface CatalogApi {
    @GET("home")
    suspend fun home(): HomeDto

    @GET("search")
    suspend fun search(@Query("query") query: String): SearchResultsDto

    @GET("movie/{id}")
    suspend fun movie(@Path("id") id: Int): CatalogDetailsDto

    @GET("tv/{id}")
    suspend fun tv(@Path("id") id: Int): CatalogDetailsDto

    /**
     * Id 1399 and season 2 call tv/1399/season/2.
     */
    @GET("tv/{id}/season/{season}")
    suspend fun season(@Path("id") id: Int, @Path("season") season: Int): SeasonDetailsDto
}

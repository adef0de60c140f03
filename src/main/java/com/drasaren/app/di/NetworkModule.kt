/*
 * Builds the networking graph: one Gson and one OkHttp client are shared by three Retrofit
 * services, each pointed at its own base URL from ServerConfig. The client's interceptor reads the
 * session token on every request, so signing in or out takes effect without rebuilding the client.
 * All providers are singletons, so each service is created once.
 */
package com.drasaren.app.di

import com.drasaren.app.core.ServerConfig
import com.drasaren.app.data.local.SessionStore
import com.drasaren.app.data.remote.auth.AuthApi
import com.drasaren.app.data.remote.catalog.CatalogApi
import com.drasaren.app.data.remote.drasaren.DrasarenApi
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Réseau : un client OkHttp (jeton Bearer si connecté) et un Retrofit par service. */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * The same instance backs the converters of all three services.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    @Provides
    @Singleton
    fun provideOkHttpClient(sessionStore: SessionStore): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = runBlocking { sessionStore.token() }
            // The token is read by blocking the request's thread on each call. Without a token the
            // request is sent unchanged; otherwise header() sets a Bearer Authorization header,
            // replacing any existing one.
            val request = if (token == null) chain.request() else {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            }
            chain.proceed(request)
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Base URLs are read here, when each API is first provided.
    private fun retrofit(baseUrl: String, client: OkHttpClient, gson: Gson): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    @Provides
    @Singleton
    fun provideDrasarenApi(client: OkHttpClient, gson: Gson): DrasarenApi =
        retrofit(ServerConfig.apiBaseUrl, client, gson).create(DrasarenApi::class.java)

    @Provides
    @Singleton
    fun provideAuthApi(client: OkHttpClient, gson: Gson): AuthApi =
        retrofit(ServerConfig.authBaseUrl, client, gson).create(AuthApi::class.java)

    @Provides
    @Singleton
    fun provideCatalogApi(client: OkHttpClient, gson: Gson): CatalogApi =
        retrofit(ServerConfig.catalogBaseUrl, client, gson).create(CatalogApi::class.java)
}

/*
 * Exposes network reachability as a cold flow, so each collector registers its own default-network
 * callback. Every callback re-reads the active network's connected flag rather than trusting the
 * event it was handed, and repeated values are dropped.
 */
package com.drasaren.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Suit la joignabilité du réseau ; l'état est relu à chaque événement du réseau par défaut. */
@Singleton
class ConnectivityMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Emits the current state first, then each change. */
    @Suppress("DEPRECATION")
    fun isOnline(): Flow<Boolean> = callbackFlow {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reads the deprecated activeNetworkInfo, and a null active network counts as offline.
        fun current() = cm.activeNetworkInfo?.isConnected == true
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(current()) }
            override fun onLost(network: Network) { trySend(current()) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(current())
            }
        }
        // Sends the state before registering, so a collector gets a first value even if no
        // callback ever fires.
        trySend(current())
        cm.registerDefaultNetworkCallback(callback)
        // Unregisters when collection ends; without it the callback would outlive the flow.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}

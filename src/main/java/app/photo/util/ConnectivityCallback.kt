/*
 * Turns Android network callbacks into updates for one observer picked by kind: kind 0 sends
 * CloudNetState values into a SendChannel, and kind 1 calls a (Network, Boolean) function. The
 * target is cast inside each callback, so its type must match the kind.
 */
package app.photo.util

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.SendChannel

class ConnectivityCallback(
    private val target: Any,
    private val kind: Int,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Only kind 1 hears of availability; kind 0 waits for the capabilities callback instead.
     */
    override fun onAvailable(network: Network) {
        when(kind) {
            1 -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Network, Boolean) -> Unit).invoke(network, true)
            }
            else -> super.onAvailable(network)
        }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        when(kind) {
            // For example, a network with internet that is metered sends CloudNetState(true,
            // false).
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val target = target as SendChannel<CloudNetState>
                // 12 = NET_CAPABILITY_INTERNET, 11 = NET_CAPABILITY_NOT_METERED
                val state = CloudNetState(
                    networkCapabilities.hasCapability(12),
                    networkCapabilities.hasCapability(11)
                )
                // trySend never suspends the callback, and a refused send is simply dropped.
                target.trySend(state)
            }
            else -> super.onCapabilitiesChanged(network, networkCapabilities)
        }
    }

    /**
     * Kind 0 reports loss with both flags false; every other kind tells its observer the network is gone.
     */
    override fun onLost(network: Network) {
        when(kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val target = target as SendChannel<CloudNetState>
                target.trySend(CloudNetState(false, false))
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Network, Boolean) -> Unit).invoke(network, false)
            }
        }
    }
}

package cloud.zentalia.bugwatch.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observes network connectivity through a {@link ConnectivityManager.NetworkCallback} and reports
 * offline -> online transitions.
 */
internal class NetworkMonitor(context: Context) {

    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _online = MutableStateFlow(initialOnlineState())

    /** Whether the device is currently considered online. */
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /**
     * Invoked on every offline -> online transition; anything it throws is swallowed.
     */
    @Volatile
    var onBecameOnline: (() -> Unit)? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // onAvailable marks online before validation is known; a later capability change can set
        // it back.
        override fun onAvailable(network: Network) = setOnline(true)

        // A lost network may not mean offline; another validated network can still be active.
        override fun onLost(network: Network) = setOnline(hasAnyValidatedNetwork())

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Online requires both INTERNET and VALIDATED; a connected but unvalidated network
            // counts as offline unless another validated network is active.
            setOnline((caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) || hasAnyValidatedNetwork())
        }
    }

    private fun setOnline(online: Boolean) {
        val wasOnline = _online.value
        _online.value = online
        // Fires only on a false to true change, so repeated available callbacks do not re-trigger
        // the listener.
        if (online && !wasOnline) {
            runCatching { onBecameOnline?.invoke() }
        }
    }

    /** Begins observing connectivity. */
    fun start() {
        // Registration failures are swallowed; the flow then keeps its initial value.
        runCatching {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, callback)
        }
    }

    /** Stops observing connectivity and clears [onBecameOnline]. */
    fun stop() {
        // Cleared before unregistering so a callback still in flight cannot invoke a stale
        // listener.
        onBecameOnline = null
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    private fun initialOnlineState(): Boolean = hasAnyValidatedNetwork()

    private fun hasAnyValidatedNetwork(): Boolean {
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}

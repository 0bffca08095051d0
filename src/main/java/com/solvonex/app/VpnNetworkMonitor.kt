/*
 * Watches the device's non-VPN internet networks and its default network, and when the physical
 * path changes it asks the native MihomoNetworkRecovery layer to reset and verify the proxy.
 * Callback threads only compute values and post them, so the maps, state objects and pending
 * runnable are touched on one handler thread. The blocking native calls run on a single io
 * executor, and their results are posted back to that handler. Call start once before events can
 * arrive; stop tears down both threads and both callbacks.
 */
package com.solvonex.app

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class VpnNetworkMonitor(
    private val connectivity: ConnectivityManager,
    private val underlying: () -> Unit,
    private val failed: () -> Unit,
) {
    private val thread = HandlerThread("WispNetworkRecovery").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Single worker for the blocking native reset and verify calls, so only one attempt runs at a
     * time and the handler thread never blocks.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val state = NetworkRecoveryState()
    private val physical = PhysicalNetworkState()
    private var pending: Runnable? = null
    /**
     * Copy of state.generation that the io thread can read; a task whose token no longer equals it
     * exits. cancelPendingRecovery also bumps it.
     */
    @Volatile private var epoch = 0L
    @Volatile private var stopped = false
    /**
     * True while a recovery chain is queued or running; it stops a validation gain from forcing a
     * second chain.
     */
    private var recovering = false
    /**
     * Last seen VALIDATED flag per network key; a missing entry means the network has not been
     * seen yet.
     */
    private val validated = mutableMapOf<String, Boolean>()

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                val physicalCaps =
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                val nowValidated =
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                handler.post {
                    if (stopped) return@post
                    val key = network.toString()
                    // A gain needs a recorded false: false then true gives true, while a first
                    // true (null before) or true then true gives false.
                    val gained = nowValidated && validated[key] == false
                    validated[key] = nowValidated
                    physical.capabilities(key, physicalCaps)
                    // Forces recovery without a path change when the current default network
                    // regains validation, state still needs recovery and no chain is running.
                    changed(gained && physical.defaultNetwork == key && state.needsRecovery && !recovering)
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                props: LinkProperties,
            ) {
                // Fingerprint of the link, shaped as interface|addresses|routes|dns|mtu; each list
                // is sorted, so a reorder alone yields the same string.
                val summary =
                    listOf(
                        props.interfaceName,
                        props.linkAddresses.map { it.toString() }.sorted().joinToString(","),
                        props.routes.map { it.toString() }.sorted().joinToString(","),
                        props.dnsServers.mapNotNull { it.hostAddress }.sorted().joinToString(","),
                        props.mtu.toString(),
                    ).joinToString("|")
                handler.post {
                    if (stopped) return@post
                    physical.properties(network.toString(), summary)
                    changed()
                }
            }

            override fun onLost(network: Network) {
                handler.post {
                    if (stopped) return@post
                    physical.lost(network.toString())
                    // Dropping the history makes a returning network start fresh, so its first
                    // validation is not counted as a gain.
                    validated.remove(network.toString())
                    changed()
                }
            }
        }

    private val defaultCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post {
                    if (stopped) return@post
                    physical.defaultAvailable(network.toString())
                    changed()
                }
            }

            override fun onLost(network: Network) {
                handler.post {
                    if (stopped) return@post
                    physical.defaultLost(network.toString())
                    changed()
                }
            }
        }

    fun start() {
        val request =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
        try {
            connectivity.registerNetworkCallback(request, callback)
            connectivity.registerDefaultNetworkCallback(defaultCallback)
            // Gives the startup callbacks 500 ms, then re-evaluates once if state still holds no
            // path.
            handler.postDelayed(
                {
                    if (!stopped && state.path == null) {
                        changed()
                    }
                },
                500,
            )
        } catch (error: RuntimeException) {
            // stop unregisters both callbacks and ignores the one that never got registered, then
            // the original error is rethrown.
            stop()
            throw error
        }
    }

    private fun changed(force: Boolean = false) {
        val path = physical.currentPath()
        // Same path and no force: only refresh state and leave any running chain alone.
        if (path == state.path && !force) {
            state.update(path)
            return
        }
        // A new path supersedes the old chain, so its queued runnable is dropped and recovering is
        // cleared before underlying() is notified.
        pending?.let(handler::removeCallbacks)
        pending = null
        recovering = false
        underlying()
        val shouldRecover = state.update(path, force)
        // Publishing the new generation makes io tasks from the old chain see a stale token and
        // exit.
        epoch = state.generation
        Log.i(
            "WispNetworkRecovery",
            if (path == null) "Physical network unavailable" else "Default physical path changed",
        )
        if (shouldRecover) scheduleRecovery(epoch, attempt = 0, startupWait = 0)
    }

    private fun scheduleRecovery(
        token: Long,
        attempt: Int,
        startupWait: Int,
    ) {
        recovering = true
        val runnable =
            Runnable {
                // Checked here against state on the handler thread, and again on io against the
                // volatile epoch, since a path change can land between the two.
                if (stopped || !state.isCurrent(token)) return@Runnable
                try {
                    io.execute {
                        if (stopped || epoch != token) return@execute
                        val result =
                            try {
                                // Only attempt 0 resets: its result 1 passes through as the
                                // startup-wait code and any other nonzero value becomes 3. Later
                                // attempts only verify.
                                val startup = if (attempt == 0) MihomoNetworkRecovery.resetNetwork() else 0
                                if (startup != 0) {
                                    if (startup == 1) 1 else 3
                                } else {
                                    MihomoNetworkRecovery.verifyNetwork()
                                }
                            } catch (error: LinkageError) {
                                Log.e("WispNetworkRecovery", "Native recovery unavailable", error)
                                3
                            } catch (error: RuntimeException) {
                                Log.e("WispNetworkRecovery", "Network recovery could not complete", error)
                                3
                            }
                        handler.post {
                            if (stopped || !state.isCurrent(token)) return@post
                            when (result) {
                                0 -> {
                                    state.recovered()
                                    recovering = false
                                    Log.i("WispNetworkRecovery", "Proxy request verified; TUN preserved")
                                }

                                // Native side still starting: retry from attempt 0 every second,
                                // up to 15 times (750 ms plus 15 × 1 s, about 15.75 s of waiting),
                                // then fail.
                                1 ->
                                    if (startupWait < 15) scheduleRecovery(token, 0, startupWait + 1) else {
                                        recovering = false
                                        Log.e("WispNetworkRecovery", "Native recovery failed: $result")
                                        failed()
                                    }

                                // Verification inconclusive: retry verify only, as attempts 1 and
                                // 2 after 2 s and 5 s, then stop without calling failed.
                                2 ->
                                    if (attempt < 2) scheduleRecovery(token, attempt + 1, 0) else {
                                        recovering = false
                                        Log.w("WispNetworkRecovery", "Proxy verification unavailable; waiting for next path change")
                                    }

                                else -> {
                                    recovering = false
                                    Log.e("WispNetworkRecovery", "Native recovery failed: $result")
                                    failed()
                                }
                            }
                        }
                    }
                } catch (_: RejectedExecutionException) {
                }
            }
        // Kept so changed can cancel it if the path moves before it fires.
        pending = runnable
        // Startup waits poll every 1 s; otherwise the backoff is 750 ms, then 2 s, then 5 s for
        // attempt 2 and beyond.
        val delay = when {
            startupWait > 0 -> 1_000L
            attempt == 0 -> 750L
            attempt == 1 -> 2_000L
            else -> 5_000L
        }
        handler.postDelayed(runnable, delay)
    }

    fun cancelPendingRecovery() {
        // The stopped flag and the epoch bump make posted blocks and queued io tasks exit early;
        // the thread and executor are shut down for good.
        stopped = true
        epoch += 1
        handler.removeCallbacksAndMessages(null)
        io.shutdownNow()
        thread.quitSafely()
    }

    fun stop() {
        cancelPendingRecovery()
        listOf(callback, defaultCallback).forEach { cb ->
            try {
                // ConnectivityManager throws IllegalArgumentException for a callback that is not
                // registered, as after a partial start; it is ignored so the other callback is
                // still unregistered.
                connectivity.unregisterNetworkCallback(cb)
            } catch (_: IllegalArgumentException) {
            }
        }
    }
}

/*
 * Tests network recovery in VoipVpnService. connect() reports a network's arrival to every
 * callback the running service has registered with ConnectivityManager. The test then waits on the
 * WispNetworkRecovery log until the recovery reports the proxy verified, and checks that the
 * tunnel stays up throughout. NetworkRecoveryState and PhysicalNetworkState are also tested on
 * their own, with plain strings standing for networks and link properties.
 */
package com.solvonex.app

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import host.DartApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class RecoveryTest {

    private val app = DartApp()

    /** Reports network [id] as the default, validated, non-VPN internet network. */
    private fun connect(id: Int) {
        val network = ShadowNetwork.newInstance(id)
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ).forEach { shadowOf(caps).addCapability(it) }
        // The interface name differs for each network, so each connect gives a new path.
        val props = LinkProperties().apply { interfaceName = "wlan$id" }
        // Callbacks receive onAvailable, then the capabilities, then the link properties, the
        // order in which Android reports a new default network.
        callbacks().forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, caps)
            it.onLinkPropertiesChanged(network, props)
        }
    }

    /**
     * The callbacks are read from the running service, so the !! fails unless start has been
     * called first. toList copies them before the test loops over them.
     */
    private fun callbacks() = shadowOf(
        app.service(VoipVpnService::class.java)!!.getSystemService(ConnectivityManager::class.java),
    ).networkCallbacks.toList()

    private fun logged(message: String) =
        ShadowLog.getLogsForTag("WispNetworkRecovery").count { it.msg == message }

    private fun verified() = logged("Proxy request verified; TUN preserved")

    /** Lets time pass, on the fake clock and for the recovery threads, until [done] or 5 s. */
    private fun awaitRecovery(done: () -> Boolean) {
        // Wall-clock time bounds the wait, because recovery runs on other threads. Each round also
        // advances the main looper by 100 ms, so posted delays can fire.
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun newDefaultNetworkIsRecoveredAndTheTunnelStaysUp() {
        app.call("vpn.voip8.app/control", "start")
        // The first path follows the "no network" seen at registration, so it is recovered too.
        connect(1)
        // Each new default network adds one verified line, so the count works as a recovery
        // counter: 1 after network 1, 2 after network 2, 3 after network 3.
        awaitRecovery { verified() == 1 }
        connect(2)
        awaitRecovery { verified() == 2 }
        assertEquals(2, verified())
        assertTrue(VoipVpnService.isRunning())

        // Losing network 2 logs that the physical network is unavailable, but the VPN service
        // keeps running.
        callbacks().forEach { it.onLost(ShadowNetwork.newInstance(2)) }
        awaitRecovery { logged("Physical network unavailable") == 1 }
        assertTrue(VoipVpnService.isRunning())
        connect(3)
        awaitRecovery { verified() == 3 }
        assertEquals(3, verified())
        assertTrue(VoipVpnService.isRunning())
        app.call("vpn.voip8.app/control", "stop")
    }

    @Test
    fun recoveryStateRules() {
        val state = NetworkRecoveryState()
        // The first path returns false and needs no recovery. Repeating the same path keeps the
        // same generation.
        assertFalse(state.update("a"))
        assertFalse(state.needsRecovery)
        val first = state.generation
        assertFalse(state.update("a"))
        assertEquals(first, state.generation)
        // A changed path returns true and makes every older generation stale.
        assertTrue(state.update("b"))
        assertFalse(state.isCurrent(first))
        state.recovered()
        // After recovered(), the same path again does not count as a change.
        assertFalse(state.update("b"))
        // A null path, meaning no network, returns false but sets needsRecovery, and even the
        // current generation stops being current.
        assertFalse(state.update(null))
        assertTrue(state.needsRecovery)
        assertFalse(state.isCurrent(state.generation))
        // The next real path returns true. force = true returns true even when the path is
        // unchanged.
        assertTrue(state.update("c"))
        assertTrue(state.update("c", force = true))
    }

    @Test
    fun physicalNetworkRules() {
        val state = PhysicalNetworkState()
        // A network with the capability and properties still has no path until it becomes the
        // default.
        state.capabilities("n1", true)
        state.properties("n1", "s")
        assertNull(state.currentPath())
        state.defaultAvailable("n1")
        // The path joins the network and its properties with a bar: "n1|s".
        assertEquals("n1|s", state.currentPath())
        // Losing the capability hides the path, and regaining it brings the path back.
        state.capabilities("n1", false)
        assertNull(state.currentPath())
        state.capabilities("n1", true)
        // defaultLost for another network leaves the current default alone.
        state.defaultLost("n0")
        assertEquals("n1|s", state.currentPath())
        // lost clears the path even before defaultLost, and defaultLost for the same network then
        // clears the default.
        state.lost("n1")
        assertNull(state.currentPath())
        state.defaultLost("n1")
        assertNull(state.defaultNetwork)
    }
}

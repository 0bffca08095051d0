/*
 * Tests the VPN control channel: consent through prepare, start with a routing plan, stop, the
 * notification's stop action and revocation. Each test checks the VpnService.Builder that
 * ShadowVpnServiceBuilder last established, the service's foreground notification and the
 * onTunnelStarted and onTunnelStopped events sent to Dart. VpnAppRoutingPlan is also checked
 * directly against a fixed set of installed packages. Stopping finishes on a worker thread, so
 * awaitServiceStopped keeps running the host until the service has stopped itself or 5 s have
 * passed.
 */
package com.solvonex.app

import android.app.Activity
import android.content.pm.PackageInfo
import com.android.internal.net.VpnConfig
import host.DartApp
import host.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VpnTest {

    private val app = DartApp()

    private fun control(method: String, arguments: Any? = null) =
        app.call("vpn.voip8.app/control", method, arguments).text

    private fun service() = app.service(VoipVpnService::class.java)!!

    /** Runs the host until the stop worker's completion has stopped the service. */
    private fun awaitServiceStopped() {
        val end = System.currentTimeMillis() + 5_000
        while (!shadowOf(service()).isStoppedBySelf && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            app.runHost()
        }
    }

    @Test
    fun consent() {
        // A null prepare result means consent was already given, so prepare answers true without
        // showing a dialog.
        ShadowVpnService.setPrepareResult(null)
        assertEquals("ok true", control("prepare"))

        // After reset, a consent dialog is needed. The first prepare waits for the activity
        // result, and a second prepare made meanwhile gets PREPARE_IN_PROGRESS.
        ShadowVpnService.reset()
        val first = app.call("vpn.voip8.app/control", "prepare")
        assertNull(first.text)
        assertEquals("error PREPARE_IN_PROGRESS Another prepare() is in flight null", control("prepare"))
        val dialog = shadowOf(app.activity).nextStartedActivityForResult
        // RESULT_OK answers the waiting prepare with true; RESULT_CANCELED below answers it with
        // false.
        shadowOf(app.activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
        assertEquals("ok true", first.text)

        val second = app.call("vpn.voip8.app/control", "prepare")
        shadowOf(app.activity).receiveResult(
            shadowOf(app.activity).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED,
            null,
        )
        assertEquals("ok false", second.text)
    }

    @Test
    fun startEstablishesTheTunnelWithTheRoutingPlan() {
        val arguments = mapOf(
            "nodeName" to "Tokyo 1",
            "mtu" to 1400,
            "enableIpv6" to false,
            "disallowedPackages" to listOf("com.example.absent"),
        )
        assertEquals("ok true", control("start", arguments))

        val notification = shadowOf(service()).lastForegroundNotification
        // The notification's text is the node name.
        assertEquals("Tokyo 1", notification.extras.getString("android.text"))
        assertEquals(R.drawable.ic_vpn_status, notification.smallIcon.resId)
        val builder = ShadowVpnServiceBuilder.lastEstablished
        // The mtu and the app lists are read from the real builder's private VpnConfig by
        // reflection.
        val config = ReflectionHelpers.getField<VpnConfig>(builder.realBuilder, "mConfig")
        assertEquals(1400, config.mtu)
        // With enableIpv6 false, the tunnel gets only the IPv4 address and the IPv4 default route.
        assertEquals(listOf("172.19.0.1/30"), builder.addresses)
        assertEquals(listOf("0.0.0.0/0"), builder.routes)
        // The absent package is dropped from the disallowed list and the app's own package is
        // added in its place, so the app's own traffic stays outside the tunnel.
        assertEquals(listOf("com.solvonex.app"), config.disallowedApplications)
        assertNull(config.allowedApplications)
        val fd = VoipVpnService.currentFd
        // The tunnel's fd is sent to Dart in onTunnelStarted and is also what getTunFd answers.
        assertTrue(fd > 0)
        assertEquals(listOf("onTunnelStarted {\"fd\":$fd}"), app.events)
        assertEquals("ok true", control("isRunning"))
        assertEquals("ok $fd", control("getTunFd"))
        // A start that fails leaves the running tunnel, its notification and the service alone.
        control("start", mapOf("allowedPackages" to listOf("com.example.a"), "disallowedPackages" to listOf("com.example.b")))
        assertFalse(shadowOf(service()).isStoppedBySelf || shadowOf(service()).isForegroundStopped)

        control("stop")
        awaitServiceStopped()
        // com.example.chat must be installed, because the plan keeps only installed packages.
        shadowOf(app.application.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.chat" })
        // With mtu and enableIpv6 left out, the tunnel uses mtu 1500 and also gets an IPv6 address
        // and the ::/0 route. The app's own package is removed from the allowed list.
        control("start", mapOf("allowedPackages" to listOf("com.example.chat", "com.solvonex.app")))
        val ipv6 = ShadowVpnServiceBuilder.lastEstablished
        val ipv6Config = ReflectionHelpers.getField<VpnConfig>(ipv6.realBuilder, "mConfig")
        assertEquals(1500, ipv6Config.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ipv6.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), ipv6.routes)
        assertEquals(listOf("com.example.chat"), ipv6Config.allowedApplications)
        control("stop")
        awaitServiceStopped()
    }

    @Test
    fun stopEndsTheTunnelAndTheService() {
        control("start", mapOf("nodeName" to "Tokyo 1"))
        // stop answers null at once; the service itself stops later, after awaitServiceStopped.
        assertEquals("ok null", control("stop"))
        awaitServiceStopped()
        assertEquals("onTunnelStopped {\"reason\":\"user_stop\"}", app.events.last())
        assertTrue(shadowOf(service()).isForegroundStopped)
        assertEquals("ok false", control("isRunning"))
        // After a stop, getTunFd answers -1.
        assertEquals("ok -1", control("getTunFd"))
        // A second stop answers null and sends no event, so there are still only two: started and
        // stopped.
        assertEquals("ok null", control("stop"))
        assertEquals(2, app.events.size)

        // The notification's stop action.
        control("start")
        // Sending the first notification action's PendingIntent stops the tunnel like the
        // channel's stop, and the event arrives with reason user_stop once the host has run.
        shadowOf(service()).lastForegroundNotification.actions[0].actionIntent.send()
        app.runHost()
        assertEquals("onTunnelStopped {\"reason\":\"user_stop\"}", app.events.last())
        assertEquals("ok false", control("isRunning"))
        awaitServiceStopped()
    }

    @Test
    fun revokeReportsRevokedThenUserStop() {
        control("start")
        // onRevoke sends revoked, and the stop that follows sends user_stop; drop(1) skips the
        // earlier onTunnelStarted.
        service().onRevoke()
        assertEquals(
            listOf("onTunnelStopped {\"reason\":\"revoked\"}", "onTunnelStopped {\"reason\":\"user_stop\"}"),
            app.events.drop(1),
        )
        assertEquals("ok false", control("isRunning"))
    }

    @Test
    fun routingPlanRules() {
        val installed = setOf("com.solvonex.app", "com.example.chat", "com.example.mail")
        // installed::contains tells the plan which packages exist.
        val plan = { allowed: List<String>?, disallowed: List<String> ->
            VpnAppRoutingPlan.create("com.solvonex.app", allowed, disallowed, installed::contains)
        }
        // With only a disallowed list, absent packages are dropped and the app's own package is
        // appended at the end.
        assertEquals(
            VpnAppRoutingPlan(null, listOf("com.example.chat", "com.solvonex.app")),
            plan(null, listOf("com.example.chat", "com.example.absent")),
        )
        // With an allowed list, duplicates, the app's own package and absent packages are all
        // removed.
        assertEquals(
            VpnAppRoutingPlan(listOf("com.example.mail"), emptyList()),
            plan(listOf("com.example.mail", "com.example.mail", "com.solvonex.app", "com.example.absent"), emptyList()),
        )
        // Giving both lists throws IllegalArgumentException. An allowed list that is empty after
        // filtering throws IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { plan(listOf("com.example.mail"), listOf("com.example.chat")) }
        assertThrows(IllegalStateException::class.java) { plan(listOf("com.solvonex.app", "com.example.absent"), emptyList()) }
    }
}

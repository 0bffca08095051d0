package com.solvonex.app

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 * Holds the bound [MethodChannel] to the Dart side and reports tunnel
 * lifecycle events over it via [notifyStarted] / [notifyStopped], which are
 * invoked by [VoipVpnService]. Events are dropped while no channel is bound.
 */
object VpnControlBridge {
    private const val TAG = "VpnControlBridge"

    const val CHANNEL_NAME = "vpn.voip8.app/control"

    /**
     * Volatile, so a bind or unbind on one thread is seen by notify calls made from the service.
     */
    @Volatile
    private var channel: MethodChannel? = null

    fun bind(channel: MethodChannel) {
        this.channel = channel
    }

    fun unbind() {
        this.channel = null
    }

    /**
     * Notify Dart that the VPN tunnel just established, passing the TUN fd
     * as ``fd``.
     */
    fun notifyStarted(fd: Int) {
        // Read once, so an unbind after the null check cannot break the call.
        val ch = channel
        if (ch == null) {
            Log.w(TAG, "notifyStarted dropped (channel not bound)")
            return
        }
        // Dart receives the fd under the key "fd". Events dropped while unbound are not replayed
        // after a later bind.
        ch.invokeMethod("onTunnelStarted", mapOf("fd" to fd))
    }

    /**
     * Notify Dart that the VPN tunnel tore down ([reason] examples:
     * ``user_stop``, ``revoked``).
     */
    fun notifyStopped(reason: String) {
        val ch = channel
        if (ch == null) {
            Log.w(TAG, "notifyStopped dropped (channel not bound)")
            return
        }
        ch.invokeMethod("onTunnelStopped", mapOf("reason" to reason))
    }

    /**
     * Fails a channel method call with the given error code and message.
     */
    fun fail(
        result: MethodChannel.Result,
        code: String,
        message: String,
        details: Any? = null,
    ) {
        result.error(code, message, details)
    }
}

package com.solvonex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat

class VoipVpnService : VpnService() {

    companion object {
        private const val TAG = "VoipVpnService"

        const val ACTION_START = "com.solvonex.app.VPN_START"
        const val ACTION_STOP = "com.solvonex.app.VPN_STOP"

        const val EXTRA_NODE_NAME = "node_name"  // display hint for the notification body
        const val EXTRA_MTU = "mtu"
        const val EXTRA_ENABLE_IPV6 = "enable_ipv6"
        const val EXTRA_DISALLOWED_PACKAGES = "disallowed_packages"
        const val EXTRA_ALLOWED_PACKAGES = "allowed_packages"

        private const val NOTIFICATION_ID = 4801
        private const val NOTIFICATION_CHANNEL_ID = "voip8.vpn"

        private const val TUN_IPV4_ADDRESS = "172.19.0.1"
        private const val TUN_IPV4_PREFIX = 30
        private const val TUN_DNS_ADDRESS = "172.19.0.2"
        private const val TUN_IPV6_ADDRESS = "fdfe:dcba:9876::1"
        private const val TUN_IPV6_PREFIX = 126

        // fd of the active TUN tunnel, -1 when there is none.
        @Volatile
        var currentFd: Int = -1
            private set

        // The service instance that owns the active tunnel.
        @Volatile
        private var current: VoipVpnService? = null

        /// Whether the VPN tunnel is currently considered up: a tunnel has
        /// been established and no stop has been processed since.
        fun isRunning(): Boolean {
            return current != null && currentFd > 0
        }
    }

    private var pfd: ParcelFileDescriptor? = null
    private var networkMonitor: VpnNetworkMonitor? = null
    private val stopCoordinator = VpnStopCoordinator()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or unknown action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        val action = intent?.action ?: return START_NOT_STICKY
        when (action) {
            ACTION_START -> {
                val disallowed = intent.getStringArrayListExtra(EXTRA_DISALLOWED_PACKAGES)
                    ?: emptyList<String>()
                val allowed = intent.getStringArrayListExtra(EXTRA_ALLOWED_PACKAGES)
                // MTU defaults to 1500 and IPv6 defaults to on when the caller omits them.
                val mtu = intent.getIntExtra(EXTRA_MTU, 1500)
                val enableIpv6 = intent.getBooleanExtra(EXTRA_ENABLE_IPV6, true)
                val nodeName = intent.getStringExtra(EXTRA_NODE_NAME)
                // Foreground is entered before the tunnel is built, so the failure path below
                // always has a notification to remove.
                startForeground(NOTIFICATION_ID, buildNotification(nodeName))
                try {
                    establishTunnel(disallowed, allowed, mtu, enableIpv6)
                } catch (e: Exception) {
                    Log.e(TAG, "establishTunnel failed", e)
                    // Any failure, including a rejected app policy, reaches Dart as
                    // "establish_failed: <message>" and stops only this start request: a tunnel
                    // from an earlier start keeps running, with its notification and the service.
                    VpnControlBridge.notifyStopped("establish_failed: ${e.message}")
                    if (current !== this) {
                        stopForegroundCompat()
                        stopSelf(startId)
                    }
                }
            }
            ACTION_STOP -> {
                stopTunnel {
                    // A start that set up a new tunnel before this completion ran sets current
                    // again, which keeps the service alive.
                    if (current == null) {
                        stopForegroundCompat()
                        stopSelf(startId)
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun establishTunnel(
        disallowed: List<String>,
        allowed: List<String>?,
        mtu: Int,
        enableIpv6: Boolean,
    ) {
        Log.i(TAG, "establishTunnel: mtu=$mtu, ipv6=$enableIpv6, disallowed=${disallowed.size}")
        val builder = Builder()
            .setSession("Wisp")
            .setMtu(mtu)
            .addAddress(TUN_IPV4_ADDRESS, TUN_IPV4_PREFIX)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(TUN_DNS_ADDRESS)
            .setBlocking(true)

        if (enableIpv6) {
            // Without this the tunnel has no IPv6 address or route.
            builder.addAddress(TUN_IPV6_ADDRESS, TUN_IPV6_PREFIX).addRoute("::", 0)
        }

        // Apply Android per-app VPN policy; packages that are not installed
        // are skipped.
        val plan = VpnAppRoutingPlan.create(packageName, allowed, disallowed) { packageName ->
            try {
                packageManager.getApplicationInfo(packageName, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
        // The builder takes only one of the two policies, and the plan keeps disallowed empty
        // whenever allowed is set.
        plan.allowed?.forEach { builder.addAllowedApplication(it) }
        plan.disallowed.forEach { builder.addDisallowedApplication(it) }

        // establish() returns null when the app is not prepared as the VPN, e.g. permission not
        // granted.
        val pfdObj = builder.establish()
            ?: throw IllegalStateException("VpnService.Builder.establish() returned null")
        // A tunnel from an earlier start is replaced, so its descriptor is closed.
        try {
            pfd?.close()
        } catch (e: Exception) {
            Log.w(TAG, "pfd close failed", e)
        }
        pfd = pfdObj

        // Detach a dup'd fd so its owner is independent of the
        // ParcelFileDescriptor lifecycle. We hold pfd separately for
        // eventual close.
        currentFd = ParcelFileDescriptor.dup(pfdObj.fileDescriptor).detachFd()
        current = this

        // Tear down any previous network monitor before binding the new one.
        networkMonitor?.let { prev ->
            prev.cancelPendingRecovery()
            stopCoordinator.stop({ prev.stop() }, {})
        }
        val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val monitor = VpnNetworkMonitor(
            connManager,
            {
                // setUnderlyingNetworks(null) tells Android the VPN follows
                // whichever underlying network is "default".
                if (current === this) {
                    setUnderlyingNetworks(null)
                }
            },
            {
                // Teardown is posted to the main thread, where onStartCommand also runs, and it
                // checks again that this instance still owns the tunnel.
                Handler(Looper.getMainLooper()).post {
                    if (current === this) {
                        stopTunnel()
                        stopForegroundCompat()
                        stopSelf()
                    }
                }
            },
        )
        monitor.start()
        networkMonitor = monitor

        VpnControlBridge.notifyStarted(currentFd)
        Log.i(TAG, "Tunnel established, fd=$currentFd")
    }

    private fun stopTunnel(completion: () -> Unit = {}) {
        // Always cancel any pending recovery timer — a fresh stop trigger
        // (user intent, OS revoke) supersedes the in-flight recovery
        // countdown.
        val monitor = networkMonitor
        monitor?.cancelPendingRecovery()
        networkMonitor = null

        // Read before currentFd is reset below.
        val hadTunnel = currentFd != -1
        val hadMonitor = monitor != null
        // A repeated stop lands here and runs completion at once, synchronously, unlike the posted
        // completion below.
        if (pfd == null && !hadMonitor) {
            // Nothing to tear down.
            completion()
            return
        }

        val localPfd = pfd
        pfd = null
        currentFd = -1
        // Another instance that owns the tunnel keeps its claim.
        if (current === this) current = null

        // Notify synchronously, before the asynchronous teardown below.
        if (hadTunnel) {
            VpnControlBridge.notifyStopped("user_stop")
        }

        // Async cleanup. Order:
        // 1) close pfd → TUN tears down
        // 2) stop monitor
        stopCoordinator.stop(
            {
                if (localPfd != null) {
                    try {
                        localPfd.close()
                    } catch (e: Exception) {
                        Log.w(TAG, "pfd close failed", e)
                    }
                }
                monitor?.stop()
            },
            {
                // On this path completion always runs on the main thread.
                Handler(Looper.getMainLooper()).post { completion() }
            },
        )
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /// System revoked our VPN — emit lifecycle event and clean up.
    override fun onRevoke() {
        Log.i(TAG, "onRevoke")
        // Dart sees "revoked" first; stopTunnel then also reports "user_stop" if a tunnel fd was
        // still set.
        VpnControlBridge.notifyStopped("revoked")
        stopTunnel()
        stopForegroundCompat()
        super.onRevoke()
        stopSelf()
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        stopTunnel()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only create the channel if it doesn't already exist.
        if (mgr.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Wisp VPN",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Wisp VPN 连接状态"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
            }
            mgr.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(nodeNameRaw: String?): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct. FLAG_IMMUTABLE is
        // required from Android 12.
        val pendingOpen = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, VoipVpnService::class.java).apply {
            action = ACTION_STOP
        }
        val pendingStop = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A null or empty node name falls back to the generic connected text.
        val desc = if (nodeNameRaw.isNullOrEmpty()) "VPN 隧道已建立" else nodeNameRaw
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_status)
            .setContentTitle("Wisp 已连接")
            .setContentText(desc)
            .setOngoing(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingOpen)
            .addAction(0, "断开", pendingStop)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}

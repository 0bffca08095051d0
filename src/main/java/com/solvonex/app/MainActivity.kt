/*
 * Registers five method channels on the Flutter engine's binary messenger and routes each call, by
 * method name, to a handler that replies through its Result. VPN consent is the one reply that can
 * come later: it is sent from onActivityResult through a stored Result. VPN start and stop reach
 * VoipVpnService as intents, while its running state and tunnel descriptor are read straight from
 * the service's companion values. App queries go through PackageManager and turn each app into a
 * map with a transliterated sort key, a section letter and PNG icon bytes. Update installs compare
 * the APK's version with the installed one before handing a FileProvider URI to the system
 * installer, and onDestroy closes the probe client created here.
 */
package com.solvonex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.icu.text.Transliterator
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Dart ⇄ Kotlin bridge.
 *
 * Channels:
 *  - vpn.voip8.app/control       : prepare / start / stop / isRunning /
 *                                  getTunFd
 *  - apps.voip8.app/node_probe   : native node probing / diagnostics
 *  - apps.voip8.app/installed    : list launcher-visible installed apps
 *  - apps.voip8.app/update       : install a downloaded update APK
 *  - apps.voip8.app/browser      : open web links in external browser
 */
class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Request code that onActivityResult checks, so only the VPN consent dialog's outcome
         * settles a pending prepare.
         */
        private const val VPN_PREPARE_REQUEST = 1001
        private const val APPS_CHANNEL_NAME = "apps.voip8.app/installed"
        private const val UPDATE_CHANNEL_NAME = "apps.voip8.app/update"
        private const val BROWSER_CHANNEL_NAME = "apps.voip8.app/browser"
    }

    /**
     * Result of the one prepare call waiting on the consent dialog. It is set just before the
     * dialog launches and cleared when the launch fails or when onActivityResult replies, so a
     * second prepare in the meantime is refused.
     */
    private var pendingPrepareResult: MethodChannel.Result? = null
    /**
     * Built only on first use, because appSortKey skips it below API 29. The compound ID first
     * turns Han characters into Latin and then reduces the result to plain ASCII.
     */
    private val hanLatinTransliterator: Transliterator by lazy {
        Transliterator.getInstance("Han-Latin; Latin-ASCII")
    }
    /**
     * Kept so onDestroy can close the client that configureFlutterEngine creates.
     */
    private var probeClient: NodeProbeClient? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The VPN control channel is passed to VpnControlBridge.bind before its own call handler
        // is set further down.
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            VpnControlBridge.CHANNEL_NAME,
        )
        VpnControlBridge.bind(channel)
        // Node probe uses its own channel.
        val probeClient = NodeProbeClient(applicationContext)
        this.probeClient = probeClient
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "apps.voip8.app/node_probe",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "test" -> {
                    // Missing or wrongly typed arguments become an empty id and an empty request
                    // string instead of an error, so the probe client never receives null here.
                    val arguments = call.arguments as? Map<String, Any?>
                    val requestId = arguments?.get("id") as? String ?: ""
                    val request = arguments?.get("request") as? String
                    probeClient.test(requestId, request.orEmpty(), result)
                }
                "cancel" -> {
                    // The argument is the bare request id; a non-string argument becomes an empty
                    // id, and the call is acknowledged with null.
                    probeClient.cancel(call.arguments as? String ?: "")
                    result.success(null)
                }
                "diagnostics" -> result.success(CrashDiagnostics.read(applicationContext))
                else -> result.notImplemented()
            }
        }
        // isRunning and getTunFd reply from VoipVpnService's companion state without sending any
        // intent to the service.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "prepare" -> handlePrepare(result)
                "start" -> handleStart(call.arguments, result)
                "stop" -> handleStop(result)
                "isRunning" -> result.success(VoipVpnService.isRunning())
                "getTunFd" -> result.success(VoipVpnService.currentFd)
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            APPS_CHANNEL_NAME,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "list" -> handleListInstalledApps(call.arguments, result)
                "get" -> handleGetInstalledApp(call.arguments, result)
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            UPDATE_CHANNEL_NAME,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "installApk" -> handleInstallApk(call.arguments, result)
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            BROWSER_CHANNEL_NAME,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "openUrl" -> handleOpenUrl(call.arguments, result)
                else -> result.notImplemented()
            }
        }
    }

    // ---- VPN control ----

    /**
     * Ask the user for VPN consent.
     *
     * Replies:
     *  - `true`  : immediately, when VPN consent is already granted.
     *  - otherwise the system dialog is launched and the reply
     *    (granted or not) is sent from onActivityResult.
     *  - error   : another prepare is pending or the dialog failed to launch.
     */
    private fun handlePrepare(result: MethodChannel.Result) {
        // VpnService.prepare returns null when this app already holds VPN consent; otherwise it
        // returns the intent for the system consent dialog.
        val intent: Intent? = VpnService.prepare(this)
        if (intent == null) {
            // Already prepared.
            result.success(true)
            return
        }
        if (pendingPrepareResult != null) {
            // Only one prepare in flight at a time.
            result.error(
                "PREPARE_IN_PROGRESS",
                "Another prepare() is in flight",
                null,
            )
            return
        }
        // The Result is stored before launching so onActivityResult can answer it. It is reset on
        // failure, or the PREPARE_IN_PROGRESS check would refuse every later prepare.
        pendingPrepareResult = result
        try {
            startActivityForResult(intent, VPN_PREPARE_REQUEST)
        } catch (e: Exception) {
            pendingPrepareResult = null
            Log.e(TAG, "startActivityForResult failed", e)
            result.error("PREPARE_LAUNCH_FAILED", e.message, null)
        }
    }

    private fun handleStart(args: Any?, result: MethodChannel.Result) {
        // Missing keys take defaults: no disallowed packages, no allowed list, MTU 1500, IPv6 on
        // and an empty node name. An MTU that does not arrive as an Int also falls back to 1500.
        val map = (args as? Map<*, *>) ?: emptyMap<Any?, Any?>()
        // filterIsInstance drops entries that are not strings, so ["a", 3, null] becomes ["a"].
        val disallowed = (map["disallowedPackages"] as? List<*>)
            ?.filterIsInstance<String>() ?: emptyList()
        // allowed stays null when the key is absent, and the intent then carries no
        // allowed-packages extra at all rather than an empty list.
        val allowed = (map["allowedPackages"] as? List<*>)
            ?.filterIsInstance<String>()
        val mtu = (map["mtu"] as? Int) ?: 1500
        val enableIpv6 = (map["enableIpv6"] as? Boolean) ?: true
        val nodeName = (map["nodeName"] as? String) ?: ""

        val intent = Intent(this, VoipVpnService::class.java).apply {
            action = VoipVpnService.ACTION_START
            putStringArrayListExtra(
                VoipVpnService.EXTRA_DISALLOWED_PACKAGES,
                ArrayList(disallowed),
            )
            if (allowed != null) {
                putStringArrayListExtra(
                    VoipVpnService.EXTRA_ALLOWED_PACKAGES,
                    ArrayList(allowed),
                )
            }
            putExtra(VoipVpnService.EXTRA_ENABLE_IPV6, enableIpv6)
            putExtra(VoipVpnService.EXTRA_MTU, mtu)
            putExtra(VoipVpnService.EXTRA_NODE_NAME, nodeName)
        }
        try {
            // From Android O, startForegroundService is used, which requires the service to call
            // startForeground promptly. The reply true only means the start request was handed to
            // the system, not that the tunnel is up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "startService failed", e)
            result.error("VPN_START_FAILED", e.message, null)
        }
    }

    private fun handleStop(result: MethodChannel.Result) {
        val intent = Intent(this, VoipVpnService::class.java).apply {
            action = VoipVpnService.ACTION_STOP
        }
        try {
            // Stop is sent as an ACTION_STOP intent through startService rather than stopService,
            // so the service receives the stop in its own command handling.
            startService(intent)
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "stop failed", e)
            result.error("VPN_STOP_FAILED", e.message, null)
        }
    }

    @Deprecated("We only care about the prepare() dialog outcome.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored, so nothing but the consent dialog settles
        // the pending prepare.
        if (requestCode != VPN_PREPARE_REQUEST) return
        val granted = resultCode == Activity.RESULT_OK
        // Only RESULT_OK counts as granted; a dismissed dialog replies false. When no prepare is
        // waiting, the safe call does nothing.
        pendingPrepareResult?.success(granted)
        pendingPrepareResult = null
    }

    // ---- Installed apps listing ----

    private fun handleListInstalledApps(args: Any?, result: MethodChannel.Result) {
        val argMap = (args as? Map<*, *>) ?: emptyMap<Any?, Any?>()
        val includeSystem = (argMap["includeSystem"] as? Boolean) ?: false
        try {
            val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            // Only apps with a launcher activity appear. A package with several launcher
            // activities collapses to one entry through distinctBy, and system or updated-system
            // apps are dropped unless includeSystem is true.
            val applications = packageManager
                .queryIntentActivities(launcherIntent, 0)
                .mapNotNull { it.activityInfo?.applicationInfo }
                .distinctBy { it.packageName }
                .filter { includeSystem || !isSystemApp(it) }
                .map { app -> appToMap(packageManager, app) }
            result.success(applications)
        } catch (e: Exception) {
            Log.e(TAG, "list installed apps failed", e)
            result.error("LIST_APPS_FAILED", e.message, null)
        }
    }

    private fun handleGetInstalledApp(args: Any?, result: MethodChannel.Result) {
        val argMap = (args as? Map<*, *>) ?: emptyMap<Any?, Any?>()
        val packageName = argMap["packageName"] as? String
        // A blank or missing package name gets null rather than an error, the same reply as for an
        // unknown package.
        if (packageName.isNullOrBlank()) {
            result.success(null)
            return
        }
        try {
            // An app without a launch intent is reported as absent, keeping this lookup in line
            // with the launcher-only list call.
            if (packageManager.getLaunchIntentForPackage(packageName) == null) {
                result.success(null)
                return
            }
            val app = packageManager.getApplicationInfo(packageName, 0)
            result.success(appToMap(packageManager, app))
        } catch (e: PackageManager.NameNotFoundException) {
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "get installed app failed", e)
            result.error("GET_APP_FAILED", e.message, null)
        }
    }

    private fun appToMap(
        packageManager: PackageManager,
        app: ApplicationInfo,
    ): Map<String, Any?> {
        val label = packageManager.getApplicationLabel(app).toString()
        // The sort key is derived from the label, and the section letter is then taken from the
        // sort key, so both always agree.
        val sortKey = appSortKey(label, app.packageName)
        return mapOf(
            "packageName" to app.packageName,
            "label" to label,
            "section" to appSection(sortKey),
            "sortKey" to sortKey,
            "iconBytes" to drawableToPngBytes(packageManager.getApplicationIcon(app)),
            "isSystem" to isSystemApp(app),
        )
    }

    private fun appSortKey(label: String, packageName: String): String {
        // A blank label falls back to the package name as the text to sort by.
        val source = label.ifBlank { packageName }
        // android.icu.text.Transliterator exists from API 29 on; older devices keep the label.
        val transliterated = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) source else try {
            hanLatinTransliterator.transliterate(source)
        } catch (e: Exception) {
            Log.w(TAG, "transliterate app label failed: $source", e)
            source
        }
        // The text is lowercased, and every run of characters other than a-z and 0-9 collapses to
        // one space, so "My-App  2!" becomes "my app 2". If nothing alphanumeric is left, the
        // lowercased source is used without transliteration.
        return transliterated
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .ifBlank { source.lowercase() }
    }

    private fun appSection(sortKey: String): String {
        // Uses the first letter or digit of the key. A leading digit, a non-Latin letter from the
        // fallback key, or no such character at all gives "#", because only A to Z form sections.
        val first = sortKey.firstOrNull { it.isLetterOrDigit() }
        val upper = first?.uppercaseChar()
        return if (upper in 'A'..'Z') upper.toString() else "#"
    }

    private fun isSystemApp(app: ApplicationInfo): Boolean =
        (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
            (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    private fun drawableToPngBytes(drawable: Drawable): ByteArray? {
        return try {
            // A BitmapDrawable's own bitmap is compressed directly. Other drawables are drawn onto
            // a new ARGB bitmap at their intrinsic size, with 96 used for any side that reports no
            // size, so an intrinsic size of -1 by -1 gives 96 by 96.
            val bitmap = if (
                drawable is BitmapDrawable &&
                drawable.bitmap != null
            ) {
                drawable.bitmap
            } else {
                val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 96
                val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 96
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }
            }
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
        } catch (e: Exception) {
            Log.w(TAG, "convert app icon failed", e)
            null
        }
    }

    // ---- In-app APK update ----

    private fun handleInstallApk(args: Any?, result: MethodChannel.Result) {
        val argMap = (args as? Map<*, *>) ?: emptyMap<Any?, Any?>()
        val path = argMap["apkPath"] as? String
        if (path.isNullOrBlank()) {
            result.error("APK_PATH_EMPTY", "apkPath is empty", null)
            return
        }

        val apkFile = File(path)
        // isFile rejects both missing paths and directories.
        if (!apkFile.isFile) {
            result.error("APK_NOT_FOUND", "APK not found: $path", null)
            return
        }

        try {
            // The file is relocated first, so the version check reads the same file that is later
            // shared with the installer.
            val installableApk = prepareApkForFileProvider(apkFile)
            @Suppress("DEPRECATION")
            val apkInfo = packageManager.getPackageArchiveInfo(installableApk.path, 0)
            if (apkInfo == null) {
                result.error("APK_INVALID", "Cannot read APK package information", null)
                return
            }
            // packageName here is this activity's own package, so the candidate is compared with
            // the currently installed build of this app.
            val installedInfo = packageManager.getPackageInfo(packageName, 0)
            val candidate = apkInfo.updateVersion()
            val installed = installedInfo.updateVersion()
            val expectedVersion = argMap["expectedVersion"] as? String ?: ""
            // The build number accepts any Number from Dart, whether Int or Long, and defaults to
            // 0; the expected version defaults to an empty string.
            val expectedBuildNumber = (argMap["expectedBuildNumber"] as? Number)?.toLong() ?: 0L
            val rejection = ApkUpdateValidator.rejection(
                candidate,
                installed,
                expectedVersion,
                expectedBuildNumber,
            )
            Log.i(
                TAG,
                "APK update installed=$installed " +
                    "candidate=$candidate rejection=$rejection",
            )
            // A non-null rejection is used as both the error code and the message. Both versions
            // go into the details so Dart can show what was found.
            if (rejection != null) {
                result.error(
                    rejection,
                    rejection,
                    mapOf(
                        "installedVersion" to installed.versionName,
                        "installedBuildNumber" to installed.versionCode,
                        "apkVersion" to candidate.versionName,
                        "apkBuildNumber" to candidate.versionCode,
                    ),
                )
                return
            }

            // getUriForFile throws when no provider with this authority covers the file, and that
            // error is reported as APK_INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                installableApk,
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The URI is also placed in ClipData, so the read grant set below travels with the
                // clip as well as with the data field.
                clipData = ClipData.newRawUri("Wisp update", uri)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Success is replied as soon as the installer activity is started, not once the
            // install finishes.
            startActivity(installIntent)
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "install apk failed", e)
            result.error("APK_INSTALL_FAILED", e.message, null)
        }
    }

    /**
     * PackageInfoCompat gives the full long version code on every API level, and a null
     * versionName becomes an empty string.
     */
    private fun PackageInfo.updateVersion() = ApkVersion(
        packageName = packageName,
        versionName = versionName.orEmpty(),
        versionCode = PackageInfoCompat.getLongVersionCode(this),
    )

    // Returns the APK itself when it already lies in an app-owned directory,
    // otherwise a copy placed in the cache so FileProvider can share it.
    private fun prepareApkForFileProvider(source: File): File {
        // Resolving canonical paths before the prefix test removes ".." segments and symlinks, so
        // a path that only looks like it is inside filesDir is not accepted as such.
        val sourceCanonical = source.canonicalFile
        val allowedRoots = listOfNotNull(
            filesDir,
            cacheDir,
            getExternalFilesDir(null),
            externalCacheDir,
        ).map { root -> root.canonicalFile.toPath() }
        // Path.startsWith compares whole path segments, so a directory named files2 does not count
        // as inside files.
        val allowed = allowedRoots.any { root ->
            sourceCanonical.toPath().startsWith(root)
        }
        if (allowed) return sourceCanonical

        val updateDir = File(cacheDir, "updates")
        // mkdirs can return false when another caller creates the directory first, so the exists
        // check must come first.
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            throw IllegalStateException("Failed to create APK update cache directory")
        }
        // createTempFile gives each copy a unique name in cache/updates, so one update's copy
        // never overwrites another's.
        val copy = File.createTempFile("wisp-update-", ".apk", updateDir)
        sourceCanonical.copyTo(copy, overwrite = true)
        return copy
    }

    // ---- Browser link opener ----

    private fun handleOpenUrl(args: Any?, result: MethodChannel.Result) {
        val argMap = (args as? Map<*, *>) ?: emptyMap<Any?, Any?>()
        val url = argMap["url"] as? String
        if (url.isNullOrBlank()) {
            result.error("URL_EMPTY", "url is empty", null)
            return
        }

        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") {
            result.error("URL_UNSUPPORTED", "Only http/https URLs are supported", null)
            return
        }

        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                // CATEGORY_BROWSABLE limits the targets to activities that accept browsable links.
                // If none exists, startActivity throws, and that is reported as OPEN_URL_FAILED.
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            startActivity(browserIntent)
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "open url failed: $url", e)
            result.error("OPEN_URL_FAILED", e.message, null)
        }
    }

    override fun onDestroy() {
        // Releases the probe client created in configureFlutterEngine and unbinds the VPN channel
        // before the activity goes away. The field is nulled so a later call finds no client to
        // close.
        probeClient?.close()
        probeClient = null
        VpnControlBridge.unbind()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "VOIP8 MainActivity onCreate")
    }
}

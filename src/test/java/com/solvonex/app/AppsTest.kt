/*
 * Tests the installed-apps, update and browser channels by calling them through DartApp, which
 * launches the app under Robolectric and returns each answer as a Reply whose text, value and
 * details are asserted. install() seeds Robolectric's package manager with packages and launcher
 * activities, so list and get have apps to report. apk() builds a real APK with the aapt tool, so
 * installApk has a file to parse and check. ApkUpdateValidator's accept and reject rules are also
 * checked directly, without the channel.
 */
package com.solvonex.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import host.DartApp
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppsTest {

    private val app = DartApp()

    /**
     * Registers the package with its label and ApplicationInfo flags, then adds launcher
     * activities named Launcher0, Launcher1 and so on, each with a MAIN/LAUNCHER intent filter.
     * launchers = 0 gives a package that a launcher query never finds; launchers = 2 gives one
     * package two entries.
     */
    private fun install(packageName: String, label: String, flags: Int = 0, launchers: Int = 1) {
        val packageManager = shadowOf(app.application.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                // ApplicationInfo.loadLabel returns nonLocalizedLabel when it is set, so the label
                // needs no string resource.
                nonLocalizedLabel = label
                this.flags = flags
            }
        })
        repeat(launchers) {
            val component = ComponentName(packageName, "$packageName.Launcher$it")
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(
                component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }

    private fun apps(method: String, arguments: Any?) = app.call("apps.voip8.app/installed", method, arguments)

    @Test
    fun listShowsLauncherApps() {
        // The four packages cover a non-Latin label, a blank label, a label that starts with a
        // digit and a FLAG_SYSTEM app.
        install("com.tencent.mm", "微信", launchers = 2)
        install("com.example.blank", " ")
        install("com.example.game", "2048 Game")
        install("com.example.settings", "Settings", ApplicationInfo.FLAG_SYSTEM)

        @Suppress("UNCHECKED_CAST")
        val listed = (apps("list", mapOf("includeSystem" to false)).value as List<Map<String, Any?>>)
            .associateBy { it["packageName"] }
        // The app's own package is listed without install(), because the app has the launcher
        // activity that DartApp starts MainActivity from. The system app is left out because
        // includeSystem is false, and the blank-labelled app is still listed.
        assertEquals(setOf("com.solvonex.app", "com.tencent.mm", "com.example.blank", "com.example.game"), listed.keys)
        val chat = listed.getValue("com.tencent.mm")
        assertEquals("微信", chat["label"])
        // At the SDK this test starts on, the label is transliterated: sortKey is "wei xin" and
        // section is its first letter in upper case, "W".
        assertEquals("wei xin", chat["sortKey"])
        assertEquals("W", chat["section"])
        assertEquals(false, chat["isSystem"])
        // The icon is sent as encoded image bytes. Only the first four bytes are compared, which
        // is the start of the PNG signature, so the exact image does not matter.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()),
            (chat["iconBytes"] as ByteArray).copyOf(4))
        // A blank label falls back to the package name with its dots turned into spaces:
        // "com.example.blank" becomes "com example blank".
        assertEquals("com example blank", listed.getValue("com.example.blank")["sortKey"])
        // A label that starts with a digit, "2048 Game", goes in the "#" section.
        assertEquals("#", listed.getValue("com.example.game")["section"])
        // The app's own entry carries its real label, since install() never set it.
        assertEquals("Wisp", listed.getValue("com.solvonex.app")["label"])

        @Suppress("UNCHECKED_CAST")
        val all = apps("list", mapOf("includeSystem" to true)).value as List<Map<String, Any?>>
        // With includeSystem = true, FLAG_SYSTEM apps are added and reported with isSystem true.
        assertEquals(true, all.single { it["packageName"] == "com.example.settings" }["isSystem"])

        // Below API 29 there is no Transliterator, so the label keeps its own letters.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // Only the SDK_INT that the app reads is changed. get then answers the label itself as
        // sortKey and "#" as section, the same section that a digit-led label gets.
        val older = apps("get", mapOf("packageName" to "com.tencent.mm")).value as Map<*, *>
        assertEquals(listOf("微信", "#"), listOf(older["sortKey"], older["section"]))
    }

    @Test
    fun getAnswersLauncherAppsOnly() {
        install("com.tencent.mm", "微信")
        // This package is installed but has no launcher activity.
        install("com.example.service", "Service", launchers = 0)
        assertEquals("微信", (apps("get", mapOf("packageName" to "com.tencent.mm")).value as Map<*, *>)["label"])
        // get answers success with null, not an error, in three cases: a package without a
        // launcher, an unknown package and a blank name.
        assertEquals("ok null", apps("get", mapOf("packageName" to "com.example.service")).text)
        assertEquals("ok null", apps("get", mapOf("packageName" to "com.example.none")).text)
        assertEquals("ok null", apps("get", mapOf("packageName" to " ")).text)
    }

    /** An APK that aapt makes, for this app's package at [versionName] and [versionCode]. */
    private fun apk(versionName: String, versionCode: Int): File {
        // Each versionCode gets its own temp directory, so APKs of different versions never share
        // a file; mkdirs leaves an existing directory in place.
        val dir = File(System.getProperty("java.io.tmpdir"), "apk-$versionCode").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.solvonex.app"
               android:versionCode="$versionCode" android:versionName="$versionName"/>""",
        )
        // Runs aapt from PATH against framework-res.apk at a fixed path. Both must be present on
        // the machine, or start throws or aapt exits non-zero and the next assertion fails.
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/update.apk",
        ).inheritIO().start()
        // waitFor blocks until aapt exits, so the APK is complete before it is returned.
        assertEquals(0, aapt.waitFor())
        return File(dir, "update.apk")
    }

    @Test
    fun installApkHandsTheCheckedCopyToTheInstaller() {
        val apk = apk("1.0.463", 1002463)
        val arguments = mapOf("apkPath" to apk.path, "expectedVersion" to "1.0.463", "expectedBuildNumber" to 1002463)
        // installApk answers null once it has handed the APK to the installer.
        assertEquals("ok null", app.call("apps.voip8.app/update", "installApk", arguments).text)

        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a content URI served by the app's FileProvider under cache/updates,
        // which points at the copy in the cache, not at the original path.
        assertTrue(intent.data.toString(), intent.data.toString().startsWith("content://com.solvonex.app.fileprovider/cache/updates/"))
        // The same URI is also placed in clipData, so the read grant from
        // FLAG_GRANT_READ_URI_PERMISSION covers it there too.
        assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // One successful install leaves exactly one copy in cacheDir/updates.
        assertEquals(1, File(app.application.cacheDir, "updates").listFiles()!!.size)

        // This is the same APK with an expectedVersion one step above its own, so the check fails
        // with APK_VERSION_MISMATCH.
        val mismatch = app.call("apps.voip8.app/update", "installApk", arguments + ("expectedVersion" to "1.0.464"))
        assertEquals("error APK_VERSION_MISMATCH APK_VERSION_MISMATCH", mismatch.text!!.substringBefore(" {"))
        // The details report both sides: the installed app at 1.0.462 and the APK as parsed at
        // 1.0.463. Build numbers come back as Long.
        assertEquals(
            mapOf(
                "installedVersion" to "1.0.462",
                "installedBuildNumber" to 1002462L,
                "apkVersion" to "1.0.463",
                "apkBuildNumber" to 1002463L,
            ),
            mismatch.details,
        )
        val notApk = File(apk.parentFile, "AndroidManifest.xml").path
        // A manifest file is not an APK, so parsing fails with APK_INVALID.
        assertTrue(app.call("apps.voip8.app/update", "installApk", mapOf("apkPath" to notApk)).text!!.startsWith("error APK_INVALID"))
        // A path that does not exist gives APK_NOT_FOUND, and a call with no apkPath at all gives
        // APK_PATH_EMPTY.
        assertTrue(app.call("apps.voip8.app/update", "installApk", mapOf("apkPath" to "/none.apk")).text!!.startsWith("error APK_NOT_FOUND"))
        assertTrue(app.call("apps.voip8.app/update", "installApk", emptyMap<String, Any>()).text!!.startsWith("error APK_PATH_EMPTY"))
    }

    @Test
    fun updateValidatorRules() {
        // The installed app is fixed at 1.0.462 / 1002462. rejection returns null to accept an
        // APK, or the error code to refuse it. Its last two arguments are the version name and
        // build number the caller expects; here they default to the APK's own values.
        val installed = ApkVersion("com.solvonex.app", "1.0.462", 1002462)
        fun rejection(apk: ApkVersion, name: String = apk.versionName, code: Long = apk.versionCode) =
            ApkUpdateValidator.rejection(apk, installed, name, code)
        val newer = ApkVersion("com.solvonex.app", "1.0.463", 1002463)
        assertNull(rejection(newer))
        // Any package other than the app's own gives APK_WRONG_PACKAGE.
        assertEquals("APK_WRONG_PACKAGE", rejection(newer.copy(packageName = "com.example.other")))
        // A blank expected name, a zero expected code or an expected code one above the APK's
        // (1002464 against 1002463) all give APK_VERSION_MISMATCH.
        assertEquals("APK_VERSION_MISMATCH", rejection(newer, name = " "))
        assertEquals("APK_VERSION_MISMATCH", rejection(newer, code = 0))
        assertEquals("APK_VERSION_MISMATCH", rejection(newer, code = 1002464))
        // An APK equal to the installed version is APK_ALREADY_INSTALLED. One lower, 1002461
        // against 1002462, is APK_DOWNGRADE.
        assertEquals("APK_ALREADY_INSTALLED", rejection(installed))
        assertEquals("APK_DOWNGRADE", rejection(ApkVersion("com.solvonex.app", "1.0.461", 1002461)))
    }

    @Test
    fun openUrlOpensHttpLinksInABrowser() {
        val browser = "apps.voip8.app/browser"
        // openUrl answers true after starting an ACTION_VIEW intent in the browsable category.
        assertEquals("ok true", app.call(browser, "openUrl", mapOf("url" to "https://example.org/")).text)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // Schemes other than http and https are refused with URL_UNSUPPORTED, and an empty url
        // with URL_EMPTY; both errors carry null details.
        assertEquals(
            "error URL_UNSUPPORTED Only http/https URLs are supported null",
            app.call(browser, "openUrl", mapOf("url" to "ftp://example.org/")).text,
        )
        assertEquals("error URL_EMPTY url is empty null", app.call(browser, "openUrl", mapOf("url" to "")).text)
    }
}

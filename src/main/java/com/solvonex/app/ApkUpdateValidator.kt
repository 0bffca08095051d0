/*
 * Returns the first failing check as a code, or null to accept: the package must match, the
 * version must equal the nonblank expected pair, and the build must exceed the installed one.
 */
package com.solvonex.app

object ApkUpdateValidator {
  fun rejection(
    apk: ApkVersion,
    installed: ApkVersion,
    expectedVersion: String,
    expectedBuildNumber: Long
  ): String? = when {
    apk.packageName != installed.packageName -> "APK_WRONG_PACKAGE"
    expectedVersion.isBlank() || expectedBuildNumber <= 0L ||
      apk.versionName != expectedVersion || apk.versionCode != expectedBuildNumber ->
        "APK_VERSION_MISMATCH"
    apk.versionCode == installed.versionCode -> "APK_ALREADY_INSTALLED"
    apk.versionCode < installed.versionCode -> "APK_DOWNGRADE"
    else -> null
  }
}

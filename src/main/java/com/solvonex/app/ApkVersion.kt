/*
 * Holds an APK's package name, version name and numeric version code.
 */
package com.solvonex.app

data class ApkVersion(
  val packageName: String,
  val versionName: String,
  val versionCode: Long
)

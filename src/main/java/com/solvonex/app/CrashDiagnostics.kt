/*
 * Keeps a per-process JSON-lines log of lifecycle events in app storage, and builds a text report
 * from both logs plus the system's recorded process exits. record picks its file by the current
 * process name, so the probe process writes its own log, while read always reads both files. Both
 * methods swallow exceptions.
 */
package com.solvonex.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

import java.io.File

import org.json.JSONObject

object CrashDiagnostics {
  /**
   * On API 28 and later the name comes from Application; older versions look up this pid among the
   * running processes and fall back to the package name.
   */
  private fun process(context: Context): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
    else (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
      .runningAppProcesses?.find { it.pid == Process.myPid() }?.processName ?: context.packageName

  private fun file(context: Context): File =
    File(context.filesDir, if (process(context).endsWith(":node_probe")) "probe-exits.log" else "app-exits.log")

  @Synchronized
  fun record(context: Context, event: String, stack: String? = null) {
    try {
      val log = file(context)
      // Once the file passes 65,536 bytes it is cut to its last 32,768 characters, and the partial
      // first line is dropped so each kept line stays whole JSON.
      if (log.length() > 65_536) log.writeText(log.readText().takeLast(32_768).substringAfter('\n'))
      log.appendText(JSONObject().apply {
        put("time", System.currentTimeMillis())
        put("pid", Process.myPid())
        put("process", process(context))
        put("event", event)
        put("version", "1.0.462")
        put("build", 1002462)
        stack?.let { put("stack", it) }
      }.toString() + "\n")
    } catch (_: Exception) {}
  }

  fun read(context: Context): String {
    val records = listOf("app-exits.log", "probe-exits.log").joinToString("\n") { name ->
      try { File(context.filesDir, name).takeIf(File::isFile)?.readText().orEmpty() }
      catch (_: Exception) { "" }
    }
    val system = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      "System exit history requires Android 11 or newer."
    } else try {
      val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Asks for up to 20 of the most recent exit records for this package; pid 0 means any of its
      // processes.
      manager.getHistoricalProcessExitReasons(context.packageName, 0, 20).joinToString("\n") {
        JSONObject().apply {
          put("time", it.timestamp)
          put("process", it.processName)
          put("pid", it.pid)
          put("reason", it.reason)
          put("status", it.status)
          put("pssKb", it.pss)
          put("rssKb", it.rss)
        }.toString()
      }
    } catch (_: Exception) { "" }
    return (records + "\n" + system).takeLast(100_000)
  }
}

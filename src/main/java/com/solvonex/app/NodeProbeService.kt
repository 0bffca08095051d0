/*
 * Runs node checks one at a time on a single worker thread, receiving TEST and CANCEL messages and
 * answering with RESULT messages that carry a JSON string. activeId marks the running check, and a
 * busy or oversized request gets an immediate unavailable reply. The process is killed in three
 * cases: when the running check is cancelled, when the 20-second watchdog fires, or when the
 * service is destroyed mid-check.
 */
package com.solvonex.app

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException

import java.util.concurrent.Executors

class NodeProbeService : Service() {
  companion object {
    const val TEST = 1
    const val CANCEL = 2
    const val RESULT = 3
  }

  private val watchdogHandler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  @Volatile private var activeId: String? = null
  private val watchdog = Runnable {
    if (activeId != null) {
      // A check that is still running at the deadline ends the probe process.
      CrashDiagnostics.record(this, "probe_watchdog_timeout")
      Process.killProcess(Process.myPid())
    }
  }
  private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(message: Message) {
      val id = message.data.getString("id") ?: return
      if (message.what == CANCEL) {
        if (activeId == id) {
          CrashDiagnostics.record(this@NodeProbeService, "probe_cancelled")
          Process.killProcess(Process.myPid())
        }
        return
      }
      if (message.what != TEST) return
      val request = message.data.getString("request") ?: return
      val replyTo = message.replyTo ?: return
      if (request.length > 65_536 || activeId != null) {
        return reply(replyTo, id, "{\"ok\":false,\"unavailable\":true,\"error\":\"Check capacity exceeded\"}")
      }
      activeId = id
      // The 20-second watchdog fires before the client's 25-second deadline, so a hung check ends
      // the process and the client sees a disconnect rather than a timeout.
      watchdogHandler.postDelayed(watchdog, 20_000)
      worker.execute {
        CrashDiagnostics.record(this@NodeProbeService, "probe_started")
        val response = try {
          // Any Throwable from the native call, including a failure to load the library, becomes
          // an unavailable JSON reply.
          String(NodeProbeNative.testNode(request.toByteArray()))
        } catch (_: Throwable) { "{\"ok\":false,\"unavailable\":true,\"error\":\"Native check unavailable\"}" }
        // activeId is cleared on the worker thread, which is why it is @Volatile. It is cleared
        // before the reply is sent, so the client's next TEST is not rejected as busy.
        activeId = null
        watchdogHandler.removeCallbacks(watchdog)
        reply(replyTo, id, response)
        CrashDiagnostics.record(this@NodeProbeService, "probe_finished")
      }
    }
  })

  private fun reply(recipient: Messenger, id: String, result: String) {
    try { recipient.send(Message.obtain(null, RESULT).apply {
      data = Bundle().apply { putString("id", id); putString("result", result) }
    }) } catch (_: RemoteException) {}
  }

  override fun onBind(intent: Intent): IBinder = messenger.binder

  override fun onDestroy() {
    watchdogHandler.removeCallbacks(watchdog)
    worker.shutdownNow()
    super.onDestroy()
    // A check still running when the service goes away ends the probe process.
    if (activeId != null) {
      CrashDiagnostics.record(this, "probe_service_destroyed")
      Process.killProcess(Process.myPid())
    }
  }
}

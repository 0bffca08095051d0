/*
 * Runs one node check at a time in NodeProbeService over a Messenger binding and completes the
 * matching Flutter MethodChannel result. test stores the job and arms a 25-second deadline, then
 * either sends the job at once or binds the service; the connection callback sends every pending
 * job. Replies are matched by id. Any timeout, disconnect, bind failure or close goes through
 * fail, which unbinds and errors all pending jobs.
 */
package com.solvonex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import io.flutter.plugin.common.MethodChannel

class NodeProbeClient(private val context: Context) : ServiceConnection {
  private data class Job(val id: String, val request: String, val result: MethodChannel.Result)

  private val handler = Handler(Looper.getMainLooper())
  private val jobs = mutableMapOf<String, Job>()
  private var service: Messenger? = null
  private var bound = false
  private var closed = false
  private val replies = Messenger(object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(message: Message) {
      if (message.what != NodeProbeService.RESULT) return
      val id = message.data.getString("id") ?: return
      jobs.remove(id)?.also {
        handler.removeCallbacks(deadline)
        it.result.success(message.data.getString("result"))
      }
    }
  })
  private val deadline = Runnable { fail("CHECK_SERVICE_TIMEOUT") }

  fun test(id: String, request: String, result: MethodChannel.Result) {
    // Only one job may be pending, because there is a single deadline runnable and the service
    // also accepts one check at a time, so a second call is refused rather than queued.
    if (closed || id.isBlank() || request.length > 65_536 || jobs.isNotEmpty()) {
      result.error("CHECK_UNAVAILABLE", "Check service unavailable", null)
      return
    }
    jobs[id] = Job(id, request, result)
    handler.postDelayed(deadline, 25_000)
    // With a live connection the job is sent now; otherwise onServiceConnected sends it once
    // binding completes.
    service?.also { send(jobs.getValue(id)); return }
    if (!bound) {
      try {
        bound = context.bindService(Intent(context, NodeProbeService::class.java), this, Context.BIND_AUTO_CREATE)
        if (!bound) { fail("CHECK_BIND_FAILED"); return }
      } catch (_: RuntimeException) { fail("CHECK_BIND_FAILED"); return }
    }
  }

  private fun send(job: Job) {
    try {
      service?.send(Message.obtain(null, NodeProbeService.TEST).apply {
        replyTo = replies
        data = Bundle().apply { putString("id", job.id); putString("request", job.request) }
      })
    } catch (_: RemoteException) { fail("CHECK_SERVICE_EXITED") }
  }

  fun cancel(id: String) {
    if (!jobs.containsKey(id)) return
    // Without a connection the job fails locally. With one, the service ends its process only if
    // this id is running, and that comes back here as a disconnect.
    val target = service ?: return fail("CHECK_CANCELLED")
    try {
      target.send(Message.obtain(null, NodeProbeService.CANCEL).apply {
        data = Bundle().apply { putString("id", id) }
      })
    } catch (_: RemoteException) { fail("CHECK_CANCELLED") }
  }

  override fun onServiceConnected(name: ComponentName, binder: IBinder) {
    if (closed) return
    service = Messenger(binder)
    jobs.values.toList().forEach(::send)
  }

  override fun onServiceDisconnected(name: ComponentName) { fail("CHECK_SERVICE_EXITED") }
  override fun onBindingDied(name: ComponentName) { fail("CHECK_SERVICE_EXITED") }
  override fun onNullBinding(name: ComponentName) { fail("CHECK_BIND_FAILED") }

  /**
   * Drops the binding as well as the jobs, so the next test binds again. Only CHECK_SERVICE_EXITED
   * is logged as a diagnostics event.
   */
  private fun fail(code: String) {
    handler.removeCallbacks(deadline)
    service = null
    if (bound) {
      bound = false
      try { context.unbindService(this) } catch (_: IllegalArgumentException) {}
    }
    val pending = jobs.values.toList(); jobs.clear()
    pending.forEach { it.result.error(code, "Node check process stopped", null) }
    if (code == "CHECK_SERVICE_EXITED") CrashDiagnostics.record(context, "probe_process_exited")
  }

  fun close() { closed = true; fail("CHECK_CLOSED") }
}

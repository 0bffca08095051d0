/*
 * Records a process-start marker, then chains an uncaught-exception handler that records the error
 * type and its first 16 stack frames before passing the error to the previous handler.
 */
package com.solvonex.app

import android.app.Application

class WispApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashDiagnostics.record(this, "process_started")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            CrashDiagnostics.record(
                this,
                "uncaught_${error.javaClass.simpleName}",
                error.stackTrace.take(16).joinToString("\n"),
            )
            previous?.uncaughtException(thread, error)
        }
    }
}

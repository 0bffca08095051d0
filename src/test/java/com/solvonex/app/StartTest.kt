/*
 * Launches the app the way DartApp does and checks its start-up wiring. WispApplication must be
 * the application class, and a process_started record must be written. Every channel must answer
 * an unknown method with notImplemented. An uncaught exception must be recorded first and then
 * handed on to the handler that was set before the app's.
 */
package com.solvonex.app

import host.DartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAsAndroidStartsItAndEachChannelAnswers() {
        val app = DartApp()
        assertTrue(app.application is WispApplication)
        assertTrue(CrashDiagnostics.read(app.application).contains("\"event\":\"process_started\""))
        for (channel in listOf(
            "vpn.voip8.app/control",
            "apps.voip8.app/node_probe",
            "apps.voip8.app/installed",
            "apps.voip8.app/update",
            "apps.voip8.app/browser",
        )) {
            assertEquals(channel, "notImplemented", app.call(channel, "unknown").text)
        }
        assertEquals("ok false", app.call("vpn.voip8.app/control", "isRunning").text)
        assertEquals("error URL_EMPTY url is empty null", app.call("apps.voip8.app/browser", "openUrl", mapOf("url" to "")).text)
    }

    @Test
    fun uncaughtExceptionIsRecordedThenHandedOn() {
        val application = DartApp().application
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
        try {
            // onCreate runs again after the test's handler is set, so the app wraps that handler
            // instead of the runner's.
            application.onCreate()
            val error = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
            assertEquals(listOf(error), handedOn)
            val record = CrashDiagnostics.read(application).lines().single { it.contains("uncaught_") }
            assertTrue(record, record.contains("\"event\":\"uncaught_IllegalStateException\""))
            // The record includes the stack trace, which names this test method.
            assertTrue(record, record.contains("StartTest.uncaughtExceptionIsRecordedThenHandedOn"))
        } finally {
            // The runner's handler is put back even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}

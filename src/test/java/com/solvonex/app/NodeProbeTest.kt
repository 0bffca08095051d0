/*
 * Tests the node probe channel. Its test method checks a node given as JSON with a server and a
 * port, and answers with a JSON string. Its cancel and diagnostics methods stop a check and read
 * the crash log. Replies to test can arrive after call returns, so the tests use awaitReplies to
 * poll until every Reply has text. NodeProbeClient is also driven directly to check its cancel,
 * unavailable, timeout and close answers.
 */
package com.solvonex.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.os.Binder
import android.os.Looper
import android.os.Process
import host.DartApp
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class NodeProbeTest {

    private val app = DartApp()

    private fun test(id: String, request: String) =
        app.call("apps.voip8.app/node_probe", "test", mapOf("id" to id, "request" to request))

    private fun node(port: Int) = "{\"server\":\"127.0.0.1\",\"port\":$port}"

    @Test
    fun checkReachesTheNodeThroughTheProbeService() {
        ServerSocket(0).use { listener ->
            val reply = test("a", node(listener.localPort))
            app.awaitReplies(10_000)
            assertTrue(reply.text, reply.text!!.startsWith("ok \"{\\\"ok\\\":true,\\\"delay\\\":"))
        }
        // use closes the socket before the check runs, so nothing listens on that port and the
        // connection is refused. The reply is still a success, carrying ok false and the error
        // inside its JSON.
        val refused = test("b", node(ServerSocket(0).use { it.localPort }))
        app.awaitReplies(10_000)
        assertEquals("{\"ok\":false,\"error\":\"Connection refused\"}", refused.value)
    }

    @Test
    fun cancel() {
        // This client is built straight on the application, apart from DartApp's channel handler.
        val client = NodeProbeClient(app.application)
        val pending = app.Reply()
        client.test("c", "{}", pending)
        // Cancelling a pending check answers it immediately with CHECK_CANCELLED.
        client.cancel("c")
        assertEquals("error CHECK_CANCELLED Node check process stopped null", pending.text)

        // The worker can't record probe_started while the test holds the log's lock.
        synchronized(CrashDiagnostics) {
            test("a", node(9))
            assertEquals("ok null", app.call("apps.voip8.app/node_probe", "cancel", "a").text)
            // Cancel records probe_cancelled and kills the probe's process. ShadowProcess only
            // records the kill, so the test JVM keeps running.
            assertTrue(CrashDiagnostics.read(app.application).contains("\"event\":\"probe_cancelled\""))
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        }
        // Once the lock is released, this waits up to 10 s for the reply to check a.
        app.awaitReplies(10_000)
    }

    @Test
    fun clientRules() {
        // A service that never answers.
        shadowOf(app.application).setComponentNameAndServiceForBindService(
            ComponentName(app.application, NodeProbeService::class.java),
            Binder(),
        )
        val unavailable = "error CHECK_UNAVAILABLE Check service unavailable null"
        // A blank id and a request of 65,537 characters are both refused at once as unavailable.
        assertEquals(unavailable, test(" ", "{}").text)
        assertEquals(unavailable, test("a", "x".repeat(65_537)).text)
        val first = test("a", "{}")
        // The bound binder never answers, so the first check stays pending with null text. A
        // second check made while it is pending is refused as unavailable.
        assertNull(first.text)
        assertEquals(unavailable, test("b", "{}").text)
        // Advancing the main looper by 25 s passes the client's service timeout, which answers the
        // pending check with CHECK_SERVICE_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals("error CHECK_SERVICE_TIMEOUT Node check process stopped null", first.text)

        val last = test("c", "{}")
        // close destroys the activity, and the check still pending is answered with CHECK_CLOSED.
        app.close()
        assertEquals("error CHECK_CLOSED Node check process stopped null", last.text)
    }

    @Test
    fun diagnosticsHoldTheRecordsAndTheExitHistory() {
        val manager = app.application.getSystemService(ActivityManager::class.java)
        // Adds a fake exit record for the probe process, which was ended by a signal.
        shadowOf(manager).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("com.solvonex.app:node_probe")
                .setReason(ApplicationExitInfo.REASON_SIGNALED)
                .build(),
        )
        test("a", node(9))
        app.awaitReplies(10_000)
        val text = app.call("apps.voip8.app/node_probe", "diagnostics").value as String
        for (event in listOf("process_started", "probe_started", "probe_finished")) {
            assertTrue(event, text.contains("\"event\":\"$event\""))
        }
        // The exit record appears with its process name, pid 0 (never set on the builder) and
        // reason 2, the numeric value of REASON_SIGNALED.
        assertTrue(text.contains("\"process\":\"com.solvonex.app:node_probe\",\"pid\":0,\"reason\":2"))

        // Past 64 KiB the log keeps whole lines.
        repeat(700) { CrashDiagnostics.record(app.application, "filler", "x".repeat(100)) }
        val log = File(app.application.filesDir, "app-exits.log")
        // 700 records with 100-character messages add up to more than 70,000 characters, which is
        // past the 65,536 limit, so the log must have been trimmed. The bound allows about one
        // line of slack, and parsing every line as JSON shows that no line was cut in half.
        assertTrue(log.length() < 65_536 + 200)
        log.readLines().forEach { JSONObject(it) }
    }
}

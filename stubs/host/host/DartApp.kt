// Stand-in for the Dart app (not here) and for the part of Android that Robolectric leaves to its
// caller. It launches the app as Android does (WispApplication, then MainActivity from its
// launcher intent) and calls the channels that MainActivity registers. Between calls it runs what
// was posted to the main looper, creates each service that the app starts and gives it
// onStartCommand, and connects a bindService to NodeProbeService with that real service's binder.
// Used by the start (DartConsole) and the tests.
package host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.solvonex.app.MainActivity
import com.solvonex.app.NodeProbeService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class DartApp(private val print: (String) -> Unit = {}) : BinaryMessenger.DartReceiver {

    /** One call's answer; text is the line the start prints, null until it arrives. */
    inner class Reply : MethodChannel.Result {
        var text: String? = null
        var value: Any? = null
        var details: Any? = null

        override fun success(result: Any?) = answer("ok ${json(result)}", result)

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            details = errorDetails
            answer("error $errorCode $errorMessage ${json(errorDetails)}", null)
        }

        override fun notImplemented() = answer("notImplemented", null)

        private fun answer(line: String, result: Any?) {
            text = line
            value = result
            print(line)
        }
    }

    val application: Application = RuntimeEnvironment.getApplication()
    private val activityController = Robolectric.buildActivity(
        MainActivity::class.java,
        application.packageManager.getLaunchIntentForPackage(application.packageName),
    )
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private val replies = mutableListOf<Reply>()
    private var startId = 0

    /** What the app invoked on Dart, as the start prints it: `onTunnelStarted {"fd":5}`. */
    val events = mutableListOf<String>()

    init {
        val probe = Robolectric.buildService(NodeProbeService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, NodeProbeService::class.java),
            probe.onBind(Intent(application, NodeProbeService::class.java)),
        )
        activityController.setup()
        activity.flutterEngine.dartExecutor.binaryMessenger.setDartReceiver(this)
    }

    val activity: MainActivity get() = activityController.get()

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        replies += reply
        val handler = activity.flutterEngine.dartExecutor.binaryMessenger.handler(channel)
        // A channel with no handler gives an error reply coded MissingPluginException here,
        // whereas Flutter throws a MissingPluginException on the Dart side instead of delivering a
        // reply.
        if (handler == null) reply.error("MissingPluginException", "No handler on channel $channel", null)
        else handler.onMethodCall(MethodCall(method, arguments), reply)
        runHost()
        return reply
    }

    override fun onPlatformCall(channel: String, call: MethodCall) {
        val line = "${call.method} ${json(call.arguments)}"
        events += line
        print(line)
    }

    /** Runs the main looper and starts the services that the app asked for, until both are done. */
    fun runHost() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(application).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
                .withIntent(intent)
                .startCommand(0, ++startId)
        }
    }

    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type]?.get())

    /** Waits, up to timeoutMillis, for the replies still due. */
    fun awaitReplies(timeoutMillis: Long) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (replies.any { it.text == null } && System.currentTimeMillis() < end) {
            runHost()
            Thread.sleep(20)
        }
    }

    fun close() {
        activityController.pause().stop().destroy()
    }

    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is ByteArray -> value.size.toString()
        is String -> JSONObject.quote(value)
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote("${it.key}") + ":" + json(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { json(it) }
        else -> value.toString()
    }
}

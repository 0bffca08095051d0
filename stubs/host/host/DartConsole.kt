// The start (README): the app under Robolectric, its Android host, and a console in place of the
// Dart app. It reads standard input, one call a line, `<channel> <method> [JSON arguments]`, and
// prints each reply and each call that the app makes to Dart as it arrives.
package host

import android.app.Activity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class DartConsole {

    @Test
    fun run() {
        val app = DartApp(::println)
        System.`in`.bufferedReader().forEachLine { line ->
            val (channel, method, arguments) = (line.trim().split(Regex("\\s+"), 3) + listOf("", "")).take(3)
            if (channel.isEmpty()) return@forEachLine
            try {
                app.call(channel, method, if (arguments.isEmpty()) null else dart(JSONTokener(arguments).nextValue()))
            } catch (e: JSONException) {
                println("bad arguments: ${e.message}")
            }
            // The user grants the VPN consent dialog; from then on prepare needs none.
            shadowOf(app.activity).nextStartedActivityForResult?.let {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(app.activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
            // As the Dart app awaits each call, the next line waits (bounded) for this one's reply.
            app.awaitReplies(30_000)
        }
        app.close()
    }

    /** JSON as Dart's codec hands it over: maps, lists, strings, numbers, booleans, null. */
    private fun dart(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { dart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { dart(value.get(it)) }
        else -> value
    }
}

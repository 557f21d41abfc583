package ai.selrira.chief.thread

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** What a browser page does that Robolectric's WebView does not: runs script. A Node process holds the page (with
 *  the browser's atob, btoa, crypto and text codecs), so the app's WebViews get their scripts' results, and a test
 *  can run the draft engine as another device's browser would. */
internal class ScriptPage : AutoCloseable {
    private val node = ProcessBuilder("node", "-e", """
        const vm = require("vm"), page = vm.createContext({ atob, btoa, crypto, TextEncoder, TextDecoder });
        require("readline").createInterface({ input: process.stdin }).on("line", (line) => {
          let result = null;
          try { result = vm.runInContext(JSON.parse(line), page); } catch (error) {}
          process.stdout.write(JSON.stringify(JSON.stringify(result) ?? "null") + "\n");
        });
    """.trimIndent()).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val input = node.outputStream.bufferedWriter()
    private val output = node.inputStream.bufferedReader()

    /** [script]'s result, encoded as evaluateJavascript hands it on. */
    fun run(script: String): String {
        input.write(JsonPrimitive(script).toString() + "\n")
        input.flush()
        return Json.parseToJsonElement(output.readLine()).jsonPrimitive.content
    }

    /** Another device's draft holding [text]: the base64 update its engine makes. */
    fun draft(generation: String, text: String): String {
        run(File("src/main/assets/chief-draft.js").readText())
        val request = buildJsonObject { put("op", "create"); put("generation", generation); put("text", text) }
        val made = run("ChiefDraft.call(${JsonPrimitive(request.toString())})")
        val reply = Json.parseToJsonElement(Json.parseToJsonElement(made).jsonPrimitive.content)
        return reply.jsonObject.getValue("state").jsonObject.getValue("update").jsonPrimitive.content
    }

    /** Runs the scripts the app handed its WebViews since, and gives the app their results. */
    fun serve(rule: AndroidComposeTestRule<*, *>) = rule.runOnUiThread {
        while (true) {
            val (script, callback) = ScriptedWebView.handed.poll() ?: break
            callback?.onReceiveValue(run(script))
        }
    }

    override fun close() = node.destroy()
}

/** Robolectric's WebView, keeping each script it is handed for a [ScriptPage] to run (a test's @Config names it). */
@Implements(WebView::class)
class ScriptedWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        handed += script to callback
    }

    companion object {
        val handed = ConcurrentLinkedQueue<Pair<String, ValueCallback<String>?>>()
    }
}

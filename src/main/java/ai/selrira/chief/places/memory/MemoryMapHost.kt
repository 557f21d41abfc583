package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryMapRead
import ai.selrira.chief.places.world.PageHost
import ai.selrira.chief.places.world.WorldHostInfo
import ai.selrira.chief.places.world.WorldInsets
import ai.selrira.chief.places.world.WorldTheme
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject

/**
 * The memory map page (the server's [PATH]) in a WebView, spoken to through [MemoryMapBridge]:
 * the app delivers the map, the page says when it is ready, drawn, seen, and what it wants.
 */
class MemoryMapHost(context: Context, origin: String) :
    PageHost(context, origin.trimEnd('/') + PATH, "chiefMemoryHost") {

    enum class Stage { LOADING, READY, DRAWN, UNAVAILABLE }

    var stage: Stage by mutableStateOf(Stage.LOADING)
        private set
    var canGoBack: Boolean by mutableStateOf(false)
        private set

    /** Where the page's messages go. */
    var onPage: ((MemoryPageMessage) -> Unit)? = null

    /** The insets last sent, pushed again when the page says it is ready. */
    var lastInsets: WorldInsets = WorldInsets.of(0.0, 0.0, 0.0, 0.0, 0.0)
        private set

    /** The page draws the overview and the actors of decisions. */
    val overview = true
    val decisionActors = true

    private val writer = MemoryMapBridge.Writer()
    private var shown: String? = null
    private var seen: String? = null

    /** The page said it is ready and still stands. */
    val isReady: Boolean get() = stage == Stage.READY || stage == Stage.DRAWN

    /** A map is on the page. */
    val hasScene: Boolean get() = shown != null

    fun deliver(read: MemoryMapRead, selected: String?, info: WorldHostInfo) {
        if (!isReady) return
        shown = read.revision
        send(writer.scene(read.wire, selected, info)?.let(MemoryMapBridge::script))
    }

    fun withhold(reason: String, words: String) {
        shown = null
        send(writer.withheld(reason, words)?.let(MemoryMapBridge::script))
    }

    fun decisions(request: MemoryPageMessage.Decisions, details: JsonObject?) {
        send(writer.decisions(request, details)?.let(MemoryMapBridge::script))
    }

    fun theme(theme: WorldTheme) = send(writer.theme(theme)?.let(MemoryMapBridge::script))

    fun insets(insets: WorldInsets) {
        lastInsets = insets
        send(writer.insets(insets)?.let(MemoryMapBridge::script))
    }

    fun back() = send(writer.back()?.let(MemoryMapBridge::script))

    /** The page still shows [revision]. */
    fun shows(revision: String): Boolean = shown == revision

    /** True once for each shown revision the page says was seen. */
    fun takeSeen(revision: String): Boolean {
        if (shown != revision || seen == revision) return false
        seen = revision
        return true
    }

    fun unavailable(reason: String) {
        if (stage != Stage.UNAVAILABLE) stage = Stage.UNAVAILABLE
    }

    override fun received(text: String) {
        when (val read = MemoryMapBridge.read(text)) {
            is MemoryPageRead.Admitted -> {
                when (val message = read.message) {
                    is MemoryPageMessage.Ready -> if (stage == Stage.LOADING) stage = Stage.READY
                    is MemoryPageMessage.Drawn -> if (message.revision == shown) stage = Stage.DRAWN
                    is MemoryPageMessage.Failed -> unavailable(message.words)
                    is MemoryPageMessage.BackState -> canGoBack = message.canGoBack
                    else -> Unit
                }
                onPage?.invoke(read.message)
            }
            MemoryPageRead.ProtocolMismatch -> unavailable("another protocol")
            is MemoryPageRead.Rejected -> Unit
        }
    }

    override fun release() {
        onPage = null
        super.release()
    }

    companion object {
        /** The map page on the server. */
        const val PATH = "/memory/map"
    }
}

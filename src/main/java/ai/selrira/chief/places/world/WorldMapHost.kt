package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldFocus
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject

/**
 * The world map page (the server's [PATH]) in a WebView, spoken to through [WorldBridge]: the app
 * delivers the model's edition, the page says when it is ready, drawn, seen, and what it wants.
 */
class WorldMapHost(context: Context, origin: String) :
    PageHost(context, origin.trimEnd('/') + PATH, "chiefWorldHost") {

    enum class Stage { LOADING, READY, DRAWN, UNAVAILABLE }

    var stage: Stage by mutableStateOf(Stage.LOADING)
        private set
    var canGoBack: Boolean by mutableStateOf(false)
        private set

    /** Where the page's messages go. */
    var onMessage: ((WorldPageMessage) -> Unit)? = null

    /** The insets last sent, pushed again when the page says it is ready. */
    var lastInsets: WorldInsets = WorldInsets.of(0.0, 0.0, 0.0, 0.0, 0.0)
        private set

    /** Steps the page back. */
    val pageBackForward: (Int) -> Unit = { back() }

    private val writer = WorldBridge.Writer()
    private var shown: String? = null
    private var seen: String? = null
    private val kept = HashMap<String, WorldFocus>()

    private val ready: Boolean get() = stage == Stage.READY || stage == Stage.DRAWN

    /** Sends the model's edition, or why there is none, once the page is ready. */
    fun deliver(model: WorldModel, info: WorldHostInfo) {
        if (!ready) return
        val edition = model.edition
        val text = model.editionText
        if (edition == null || text == null) {
            shown = null
            model.mapHold?.let { send(writer.withheld(it.reason, it.words)?.let(WorldBridge::script)) }
            return
        }
        if (edition.revision == shown) {
            send(writer.unchanged(edition.revision, edition.observedAt, edition.expiresAt)?.let(WorldBridge::script))
            return
        }
        shown = edition.revision
        val state = WorldSceneState(model.mode, model.mapSelection, model.query.take(500), null)
        send(writer.scene(edition.wire, text, model.land, state, info)?.let(WorldBridge::script))
    }

    fun select(subject: String?) {
        if (ready) send(writer.select(subject)?.let(WorldBridge::script))
    }

    fun theme(theme: WorldTheme) = send(writer.theme(theme)?.let(WorldBridge::script))

    fun insets(insets: WorldInsets) {
        lastInsets = insets
        send(writer.insets(insets)?.let(WorldBridge::script))
    }

    fun back() = send(writer.back()?.let(WorldBridge::script))

    fun focusAnswer(requestId: String, focus: JsonObject, about: String?) =
        send(writer.focusAnswer(requestId, focus, about)?.let(WorldBridge::script))

    fun focusError(requestId: String, code: String, words: String, retryable: Boolean) =
        send(writer.focusError(requestId, code, words, retryable)?.let(WorldBridge::script))

    /** Keeps a first-level focus answer, so the sheet can show it without reading it again. */
    fun keep(focus: WorldFocus) {
        kept[focus.subject] = focus
    }

    /** The focus kept for [subject], if any. */
    fun about(subject: String): WorldFocus? = kept[subject]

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
        when (val read = WorldBridge.read(text)) {
            is WorldPageRead.Admitted -> {
                when (val message = read.message) {
                    is WorldPageMessage.Ready -> if (stage == Stage.LOADING) stage = Stage.READY
                    is WorldPageMessage.Drawn -> if (message.revision == shown) stage = Stage.DRAWN
                    is WorldPageMessage.Failed -> unavailable(message.words)
                    is WorldPageMessage.BackState -> canGoBack = message.canGoBack
                    else -> Unit
                }
                onMessage?.invoke(read.message)
            }
            WorldPageRead.ProtocolMismatch -> unavailable("another protocol")
            is WorldPageRead.Rejected -> Unit
        }
    }

    override fun release() {
        onMessage = null
        super.release()
    }

    companion object {
        /** The map page on the server. */
        const val PATH = "/world/map"
    }
}

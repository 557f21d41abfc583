package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.AskBefore
import ai.selrira.chief.client.places.CapChange
import ai.selrira.chief.client.places.CapGallery
import ai.selrira.chief.client.places.CapLifetime
import ai.selrira.chief.client.places.KeyService
import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.client.places.TemplateConversation
import ai.selrira.chief.client.places.TemplateDraft
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * The template gallery's state.
 * Browsing lists what exists; a card opens its conversation; the
 * conversation either asks, hands off to connect, or is ready to make.
 * Adapting runs through [chat]: it can be stopped and picked up again.
 *
 * Asks are serial, so one job answers for all of them; the chat runs on
 * the given scope.
 */
class CapGalleryModel(
    private val api: ChiefApi,
    scope: CoroutineScope,
) {
    /** Where the attempt stands. */
    sealed class Phase {
        object Browsing : Phase()

        data class Conversing(val templateId: String) : Phase()

        /** Made, with what to say about it. */
        data class Made(val words: String, val title: String) : Phase()
    }

    var gallery by mutableStateOf<CapGallery?>(null)
    var query by mutableStateOf("")
    var category by mutableStateOf<String?>(null)
    var byKind by mutableStateOf(false)

    /** The full set size, from a search with no text and no category. */
    var everyExample by mutableStateOf<Int?>(null)
    var phase by mutableStateOf<Phase>(Phase.Browsing)
    var conversation by mutableStateOf<TemplateConversation?>(null)
    var working by mutableStateOf(false)

    /** The chat that adapts a template through its handoff. */
    val chat = BuilderChat("template-handoff", scope)

    /** A message for the user, if any. */
    var notice by mutableStateOf<String?>(null)

    /** Chief is adapting. */
    val adapting: Boolean get() = chat.running

    init {
        checkInvariant()
    }

    /** Run one async unit, settling worry and busyness. */
    suspend fun work(block: suspend () -> Unit) {
        // A second call while one runs is dropped: its block never runs and it returns at once, so
        // callers that read state afterwards see the earlier result.
        if (working) return
        working = true
        notice = null
        try {
            // Captured before the block runs, so the isActive checks below ask about the caller's
            // job.
            val context = coroutineContext
            try {
                try {
                    block()
                } catch (error: Throwable) {
                    // A failure the boundary owns gets a plain notice before it goes on.
                    if (Boundary.fails(error)) {
                        try {
                            if (context.isActive) notice = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            // If setting the notice fails in a way Boundary.contains accepts, that
                            // failure is dropped and the original error is rethrown.
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw error
                }
            } catch (error: CancellationException) {
                // Cancelled while still active means the step itself gave up.
                try {
                    // A CancellationException that arrives while the caller is still active came
                    // from the block, so it gets a notice too.
                    if (context.isActive) notice = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
                throw error
            }
        } catch (error: ChiefError) {
            // Only ChiefError ends here as a notice; any other error propagates after working is
            // reset.
            notice = error.message
        } finally {
            working = false
        }
        // Reached only when the block finished or ended in a ChiefError.
        checkInvariant()
    }

    suspend fun search(
        text: String = query,
        inCategory: String? = category,
        all: Boolean = false,
        kinds: Boolean = false,
    ) {
        pre(!kinds || all) { "every example by kind shows them all" }
        // Capped at 200 characters; blank text is sent as no filter.
        val trimmed = text.trim().take(200)
        work {
            val fetched = api.library.gallery(trimmed.ifEmpty { null }, inCategory, all)
            // State is set only after the fetch succeeds, so a failed search keeps the previous
            // query and category.
            gallery = fetched
            category = inCategory
            query = trimmed
            byKind = kinds
            // Only an unfiltered search knows the full set size; filtered ones leave it alone.
            if (trimmed.isEmpty() && inCategory == null) everyExample = fetched.total
        }
    }

    suspend fun open(templateId: String) {
        pre(templateId.isNotEmpty()) { "a template, by its id" }
        // The phase changes before the fetch, so the invariant holds once the conversation
        // arrives.
        phase = Phase.Conversing(templateId)
        conversation = null
        notice = null
        work { conversation = api.library.template(templateId = templateId, conversationId = null) }
    }

    fun back() {
        pre(!working) { "nothing is left half done" }
        phase = Phase.Browsing
        conversation = null
        notice = null
        checkInvariant()
    }

    /** Answer — or connect, or just look again. */
    suspend fun act(act: TemplateAct) {
        // Outside a conversation there is nothing to answer.
        val open = phase as? Phase.Conversing ?: return
        val id = conversation?.conversationId
        work {
            conversation =
                api.library.template(
                    templateId = if (id == null) open.templateId else null,
                    conversationId = id,
                    act = act,
                )
        }
        val after = conversation
        // A connect goes out to its page; only a key typed here adapts in place.
        if (after?.handoff != null &&
            after.model &&
            after.handoff?.keyService == null &&
            after.done == null &&
            notice == null
        ) {
            adapt()
        }
    }

    /** Look at it again, read fresh. */
    suspend fun reread() {
        val open = phase as? Phase.Conversing ?: return
        val id = conversation?.conversationId
        work {
            conversation =
                api.library.template(
                    templateId = if (id == null) open.templateId else null,
                    conversationId = id,
                )
        }
    }

    /** Adds a key for the account; returns a page to open when the service wants one. */
    suspend fun signIn(
        account: String,
        keyId: String?,
        extras: List<String>,
    ): String? {
        val service = KeyService.ofAccount(account)
        if (service == null) {
            // Accounts with no known key service are never sent to the api.
            notice = "This Chief connects $account on its page."
            return null
        }
        var page: String? = null
        work {
            val connected = api.keys.add(service, keyId, extras)
            page = connected.openUrl
            // When the service gives a page, the conversation is refreshed later, not here.
            if (page != null) return@work
            val id = conversation?.conversationId ?: return@work
            // A null refresh keeps the conversation that was there.
            conversation = api.library.template(templateId = null, conversationId = id) ?: conversation
        }
        return page
    }

    /** Sends the handoff to Chief to adapt the template, then settles the outcome. */
    suspend fun adapt() {
        val letter = conversation ?: return
        val handoff = letter.handoff ?: return
        val id = letter.conversationId ?: return
        // Only one adaptation at a time, and never alongside another step.
        if (working || chat.running) return
        chat.reset()
        settle(chat.send(
            handoff.words,
            null,
            api.caps.runs,
        ) { api.library.adapt(handoff.words, letter.title, letter.templateId, id) }, id)
    }

    /** Stops the adapting run. */
    suspend fun stopAdapting() {
        chat.stop(api.caps.runs)
    }

    /** Reattach to an adaptation already in flight. */
    suspend fun pickUpAdapting() {
        val letter = conversation ?: return
        val id = letter.conversationId ?: return
        settle(chat.pickUp(api.caps.runs), id)
    }

    suspend fun settle(
        finished: Boolean,
        conversationId: String,
    ) {
        if (!finished) {
            // A null failure clears any earlier notice.
            notice = chat.failure?.message
            return
        }
        work { conversation = api.library.template(templateId = null, conversationId = conversationId) }
        // Not done and nothing said yet: Chief's question or message, else a plain hint.
        val answer = chat.answer
        if (notice == null && conversation?.done == null) {
            notice =
                ChatJson.text(answer["question"]) ?: ChatJson.text(answer["message"])
                    ?: "Chief didn't change it that way. Go back to your answers, or say it another way."
        }
    }

    /** Makes a cap from the draft, asking first when the draft says so. */
    suspend fun create(
        draft: TemplateDraft,
        lifetime: CapLifetime,
    ) {
        val after = conversation ?: return
        work {
            // Titles are capped at 80 characters.
            val made = api.spaces.makeCap(draft.versionId, after.title.take(80), lifetime.seconds)
            val capId = made.capId
            // What made it may say what waits before anything happens.
            if (capId != null && draft.askBefore != null && draft.askBefore != AskBefore.NEVER) {
                api.caps.update(capId, CapChange.Ask(draft.askBefore))
            }
            phase =
                Phase.Made(
                    if (made.status == "shared" || capId != null) {
                        "Made. It's in your caps, ready to hand over."
                    } else {
                        made.message ?: "Chief didn't make it."
                    },
                    after.title,
                )
            // Cleared with the phase change, since a conversation may exist only while conversing.
            conversation = null
        }
    }

    fun checkInvariant() {
        invariant(conversation == null || phase is Phase.Conversing) { "a conversation is an open template's" }
        val current = gallery
        invariant(
            current == null ||
                (current.ready + current.connect).map { it.id }.toSet().size == current.ready.size + current.connect.size,
        ) { "each template once" }
    }
}

package ai.selrira.chief.app

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.push.PushTap
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.shell.CardLink
import ai.selrira.chief.shell.ComposerLink
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.WebLink
import ai.selrira.chief.widget.WaitingWidget
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

// This file shows part 8 of the class ChiefAppModel. This part deals with reporting the owner's
// time zone, opening conversations and pending links, and routing web links.
// Members used here, declared in other parts:
//   val session: SessionClient
//   val authState: AuthState
//   fun setLoadError(s: String)
//   val accountId: String?
//   var place: Place
//   fun handleUrl(url: String, pendingTap: PushTap? = null)
//   fun finishFirstRun(z: Boolean)
//   suspend fun acceptPendingJoin()
class ChiefAppModel(application: Application) : AndroidViewModel(application), AccountScreens {

    private val prefs: SharedPreferences =
        application.getSharedPreferences("chief.settings", Context.MODE_PRIVATE)

    val settings = SettingsStore(prefs)

    val chat: ChatModel = ChatModel(application, prefs)

    /** The connect-time opening still running, so [pauseConversations] can cancel it. */
    private var opening: Job? = null

    /**
     * Starts the opening, or waits for the one already running. Suspends until the opening
     * work is done; links still pending after a wait get an opening of their own.
     */
    suspend fun openConversations() {
        // If an opening is already running, wait for it instead of starting a second connect.
        // Links parked during that wait were not seen by it, so a fresh opening runs for them.
        // Otherwise this returns without opening again.
        opening?.let {
            it.join()
            return if (authState == AuthState.SIGNED_IN &&
                (pendingConversation != null || pendingCardLink != null || pendingComposer != null)
            ) {
                openConversations()
            } else {
                Unit
            }
        }
        if (authState != AuthState.SIGNED_IN) return
        // The work runs in scope rather than in the caller, so pauseConversations can cancel it
        // through the stored job while this call still suspends until it ends.
        scope.launch { performOpening() }.also { job ->
            opening = job
            job.join()
            // Clear the field only if it still holds this job, since pauseConversations or a newer
            // call may have replaced or cleared it meanwhile.
            if (opening === job) opening = null
        }
    }

    /** Stops the running opening and the open conversations. */
    fun pauseConversations() {
        opening?.cancel()
        opening = null
        chat.pause()
        WaitingWidget.appStopped(getApplication<Application>())
    }

    /**
     * Connects the chat, handing it a pending conversation or card link when it belongs to the
     * signed-in account, then fills in a pending composer draft.
     */
    suspend fun performOpening() {
        if (authState != AuthState.SIGNED_IN) return
        val accountId = this.accountId ?: return
        var conversationId: String? = null
        var messageId: String? = null
        var cardId: String? = null
        var discussionId: String? = null
        var tap: PushTap? = null
        val conversationLink = pendingConversation
        if (conversationLink != null) {
            // The link and its tap are consumed even when they belong to another account, so a
            // foreign link is reported once and never retried.
            pendingConversation = null
            tap = pendingTap
            pendingTap = null
            if (conversationLink.matches(accountId, settings.server.origin)) {
                conversationId = conversationLink.conversationId
                messageId = conversationLink.messageId
                discussionId = conversationLink.discussionId
                cardId = conversationLink.cardId
            } else {
                setLoadError("That link belongs to another Chief account.")
            }
        }
        var linkedCardId: String? = null
        var cardOption: String? = null
        val cardLink = pendingCardLink
        if (cardLink != null) {
            pendingCardLink = null
            // A conversation jump wins over a card link.
            if (conversationId == null) {
                if (cardLink.matches(accountId)) {
                    linkedCardId = cardLink.cardId
                    cardOption = cardLink.option
                } else {
                    setLoadError("That link belongs to another Chief account.")
                }
            }
        }
        chat.connect(
            session.places,
            accountId,
            conversationId,
            messageId,
            discussionId,
            if (conversationId != null) cardId else null,
            linkedCardId,
            cardOption,
            if (conversationId != null) tap else null,
        )
        // chat.connect suspends, and the owner may sign out in the meantime. Check again before
        // filling in a draft.
        if (authState != AuthState.SIGNED_IN) return
        val composer = pendingComposer
        if (composer != null) {
            pendingComposer = null
            chat.prefill(composer.target, composer.draft)
        }
    }

    /**
     * A conversation jump parked by a deep link or a push tap, held until the app is signed in
     * and connected.
     */
    private var pendingConversation: ConversationLink? = null

    /** A card link waiting for the next opening. */
    private var pendingCardLink: CardLink? = null

    /** A composer draft waiting to be filled in once the chat is connected. */
    private var pendingComposer: ComposerLink? = null

    /** The push tap that came with [pendingConversation]. */
    private var pendingTap: PushTap? = null

    /** A join link waiting for the owner to be signed in. */
    private var pendingJoin: WebLink.Join? = null

    fun openWebLink(link: WebLink) {
        val server = settings.server
        if (!link.isFor(server.origin)) {
            val target = link.serverOrigin?.substringAfter("://") ?: "another server"
            setLoadError(
                "That link is for $target, and this app uses ${server.host}. " +
                    "Open it in a browser, or change the server in Settings first."
            )
            return
        }
        finishFirstRun(false)
        when (link) {
            is WebLink.Join -> {
                // The join is parked first so that it survives when the owner is not yet signed
                // in.
                pendingJoin = link
                resumePendingJoin()
            }
            is WebLink.Board -> handleUrl(link.app)
            is WebLink.MemoryAsk -> {
                chat.spaces.openAsk(link.space, link.request)
                place = Place.SPACES
            }
            is WebLink.SpaceReview -> {
                scope.launch {
                    if (chat.spaces.openReviewOf(link.draft)) {
                        place = Place.SPACES
                    } else {
                        // On failure, the spaces notice moves to the chat and is cleared there, so
                        // it shows only once.
                        val notice = chat.spaces.notice
                        if (notice != null) {
                            chat.notice = notice
                            chat.spaces.notice = null
                        }
                    }
                }
            }
            is WebLink.AgentReview -> handleUrl("chief://agents/add/review/${link.draft}")
        }
    }

    fun resumePendingJoin() {
        if (pendingJoin == null) return
        when (authState) {
            AuthState.SIGNED_IN -> {
                scope.launch { acceptPendingJoin() }
            }
            AuthState.SIGNED_OUT -> setLoadError(
                "Sign in with the address the join link was sent to, and you'll join the conversation as yourself. " +
                    "New to Chief? Open the link in a browser to choose a password first."
            )
            // While booting, the join stays parked for a later resumePendingJoin call once the
            // auth state settles.
            AuthState.BOOTING -> Unit
        }
    }

    fun reportOwnerZone(zone: TimeZone) {
        if (authState != AuthState.SIGNED_IN) return
        val accountId = this.accountId ?: return
        val key = "chief.ownerZone.${settings.server.origin}|$accountId"
        // The key joins server origin and account, so each pair reports a zone once and again only
        // when the zone id changes.
        if (prefs.getString(key, null) == zone.id) return
        val account = session.places.account

        scope.launch {
            // The zone is stored only after the server accepts it, so a failed report is tried
            // again on the next call.
            runCatching { account.rememberOwnerZone(zone.id) }
                .onSuccess { prefs.edit().putString(key, zone.id).apply() }
        }
    }

    val scope = viewModelScope + Boundary.work
}

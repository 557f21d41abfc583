package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.HandoffLink
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.account.YourPhoto
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.push.PushTap
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.shell.CardLink
import ai.selrira.chief.shell.ComposerLink
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceLink
import ai.selrira.chief.shell.SettingsLink
import ai.selrira.chief.shell.WebLink
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ChiefAppModel(
    application: Application,
) : AndroidViewModel(application), AccountScreens {

    /**
     * Coroutines launched here are cancelled when this view model is cleared, so sign-in and link
     * work stops with it.
     */
    val scope: CoroutineScope = viewModelScope + Boundary.work

    lateinit var settings: SettingsStore
    lateinit var chat: ChatModel

    var pendingTap: PushTap? = null
    var pendingConversation: ConversationLink? = null
    var pendingCardLink: CardLink? = null
    // A composer link waits here until the Conversations place can be opened.
    var pendingComposer: ComposerLink? = null

    lateinit var photo: YourPhoto

    fun handleUrl(url: String, pendingTap: PushTap? = null) {
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            // A string that is not a valid URI is dropped without any error shown.
            return
        }
        // The sign-in return on chief://auth/callback.
        if (uri.scheme == "chief" && uri.host == "auth" &&
            (uri.rawPath ?: "").trimEnd('/') == "/callback"
        ) {
            // Only the first "code" item is used; a missing code is still passed on as null.
            val code =
                PlaceLink.queryItems(uri.rawQuery).firstOrNull { it.first == "code" }?.second
            scope.launch { completeGoogle(code) }
            return
        }
        // Picture import hands back here.
        if (uri.scheme == "chief" && uri.host == "picture") {
            val result =
                PlaceLink.queryItems(uri.rawQuery).firstOrNull { it.first == "result" }?.second
            scope.launch { photo.googleReturned(result) }
            return
        }
        // The desktop handoff is held apart from every other link.
        if (HandoffLink.isHandoffUrl(url)) {
            when (val parsed = HandoffLink.parse(url)) {
                is HandoffLink.Parsed.Link -> receivePhoneHandoff(parsed.link)
                is HandoffLink.Parsed.Rejected -> rejectPhoneSignIn(parsed.rejection)
            }
            return
        }
        // A web URL opens the system browser.
        val web = WebLink.parse(url)
        if (web != null) {
            openWebLink(web)
            return
        }
        // Channel confirmation: confirms a test notification for the signed-in
        // account, then shows the notification settings.
        if (uri.scheme == "chief" && uri.host == "notifications" &&
            authState == AuthState.SIGNED_IN
        ) {
            val identifiers = PlaceLink.queryItems(uri.rawQuery)
            val userId = identifiers.firstOrNull { it.first == "user_id" }?.second
            // A confirmation for another account is ignored entirely; the account match ignores
            // case.
            if (userId != null && !userId.equals(accountId, ignoreCase = true)) return
            val testText = identifiers
                .firstOrNull { it.first == "test" }
                ?.second
            val testId = if (testText != null) {
                try {
                    // A malformed test id counts as absent, so the link only opens notification
                    // settings.
                    UUID.fromString(testText)
                } catch (_: IllegalArgumentException) {
                    null
                }
            } else {
                null
            }
            if (userId != null && testId != null) {
                scope.launch {
                    try {
                        session.places.notifications.confirmTest(testId)
                    } catch (error: ChiefError) {
                        // The account is checked again after the suspend, because the signed-in
                        // account may have changed while the confirmation ran.
                        if (userId.equals(accountId, ignoreCase = true)) {
                            setLoadError(error.message)
                        }
                    }
                    // Settings open after a failed confirmation too, but only for the same
                    // account.
                    if (userId.equals(accountId, ignoreCase = true)) {
                        openSettings("notifications")
                    }
                }
            } else {
                openSettings("notifications")
            }
            return
        }
        // Compose-only links are checked before a catch-all PlaceLink can see
        // the host.
        if (uri.scheme == "chief" && uri.host == "message") {
            // Any message link ends the first run, even one that then turns out invalid.
            finishFirstRun(false)
            val composer = ComposerLink.parse(url)
            if (composer == null) {
                setLoadError(
                    "This message link is invalid. Ask for a link with one " +
                        "exact recipient and an editable draft.",
                )
                return
            }
            // Only the composer request stays pending.
            pendingConversation = null
            pendingCardLink = null
            chat.abandonLink()
            pendingComposer = composer
            // The place is set before the auth check, so a signed-out user lands on Conversations
            // with the composer still pending.
            place = Place.CONVERSATIONS
            if (authState == AuthState.SIGNED_IN) {
                scope.launch { openConversations() }
            }
            return
        }
        ConversationLink.parse(url)?.let { link ->
            pendingCardLink = null
            pendingComposer = null
            finishFirstRun(false)
            place = Place.CONVERSATIONS
            val signedInAccount = accountId
            // While signed out, the link and its push tap are kept so they can be replayed after
            // sign-in.
            if (authState != AuthState.SIGNED_IN || signedInAccount == null) {
                pendingConversation = link
                this.pendingTap = pendingTap
                return
            }
            // A conversation link must match both the account and the configured server origin.
            if (!link.matches(signedInAccount, settings.server.origin)) {
                setLoadError("That link belongs to another Chief account.")
                return
            }
            chat.openLink(
                link.conversationId,
                link.messageId,
                link.discussionId,
                link.cardId,
                tap = pendingTap,
            )
            scope.launch { openConversations() }
            return
        }
        CardLink.parse(url)?.let { link ->
            pendingConversation = null
            pendingComposer = null
            finishFirstRun(false)
            place = Place.CONVERSATIONS
            val signedInAccount = accountId
            if (authState != AuthState.SIGNED_IN || signedInAccount == null) {
                // Unlike a conversation link, a pending card link keeps no push tap.
                pendingCardLink = link
                return
            }
            if (!link.matches(signedInAccount)) {
                setLoadError("That link belongs to another Chief account.")
                return
            }
            chat.openCardLink(link.cardId, link.option)
            scope.launch { openConversations() }
            return
        }
        // A chat link that carries a card it could not parse fails closed
        // instead of falling through to `open`.
        if (uri.scheme == "chief" && uri.host in setOf("chat", "conversation")) {
            val payloadItems = PlaceLink.queryItems(uri.rawQuery)
            if (payloadItems.any { it.first in setOf("card", "card_id") }) {
                setLoadError("This request link does not name one valid conversation and card.")
                return
            }
        }
        // A card link that could not be parsed fails closed.
        if (uri.scheme == "chief" && uri.host == "card") {
            setLoadError("This card link does not name one valid card.")
            return
        }
        SettingsLink.parse(url)?.let { link ->
            // Settings links are account-scoped.
            if (accountId != null && !link.matches(accountId!!)) {
                setLoadError("That link belongs to another Chief account.")
                return
            }
            openSettings(link.at)
            return
        }
        // PlaceLink comes last because it would otherwise accept hosts meant for the more specific
        // parsers above.
        PlaceLink.parse(url)?.let { link ->
            // While the first session waits for consent, a Keys link does not
            // open Keys; it restarts the first session's read when nothing else
            // is showing.
            if (
                link.place == Place.KEYS &&
                chat.firstSession.awaitingConsent
            ) {
                // The Keys link is consumed even when the read is not restarted.
                if (firstRun == null && chat.firstSession.sheet == null) {
                    chat.firstSession.awaitingConsent = false
                    scope.launch { chat.firstSession.read() }
                }
                return
            }
            open(link)
        }
    }
}

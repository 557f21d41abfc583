/*
 * Decides what the app's root shows and wires the signed-in app's actions into composition locals.
 * ChiefRoot provides the signed-in stores, or null when signed out, around RootScreens.
 * RootScreens picks one screen from the saved overlay and the model's auth, first-run and settings
 * state. SignedIn wraps model calls in remembered lambdas, provides them as locals to everything
 * under ChiefShell, and sends space-citation links into the app. agentsLinks and openFromWorld
 * turn ids into in-app routes, and fall back to the agents list or a same-site web page when an id
 * can't be routed.
 */
package ai.selrira.chief.app

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.authority.LocalAuthority
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.contract.pre
import ai.selrira.chief.diagnostics.HeroPerf
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.LocalPeople
import ai.selrira.chief.places.account.LocalYourPhoto
import ai.selrira.chief.places.account.YourPhotoFlow
import ai.selrira.chief.places.agents.AgentsLinks
import ai.selrira.chief.places.caps.LocalCapWriterMemory
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.LocalChangeFeed
import ai.selrira.chief.places.collaboration.LocalOpenRunConversation
import ai.selrira.chief.places.collaboration.LocalOpenSpaceBoard
import ai.selrira.chief.places.collaboration.LocalOpenWorkBoard
import ai.selrira.chief.places.firstsession.openInBrowser
import ai.selrira.chief.places.spaces.KeepNewSpaceOpen
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.world.WorldOpen
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.shell.ChiefShell
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.LocalAddCap
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalMakeAgentFor
import ai.selrira.chief.shell.LocalMakeCapFor
import ai.selrira.chief.shell.LocalNewAgentWithJob
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.shell.LocalOpenAgent
import ai.selrira.chief.shell.LocalOpenAgentReview
import ai.selrira.chief.shell.LocalOpenProjects
import ai.selrira.chief.shell.LocalOpenSitePage
import ai.selrira.chief.shell.LocalOpenSpaceStream
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.LocalSendChief
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceLink
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HeldAllowNotices
import ai.selrira.chief.theme.LocalPictureStore

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler

import java.net.URLEncoder

/**
 * Composes the whole root. Every store it provides is null unless authState is SIGNED_IN, so
 * readers under it must handle null.
 */
@Composable
fun ChiefRoot(
    model: ChiefAppModel,
    openGoogle: (String) -> Unit,
    openPhotoFlow: (String) -> Unit,
    licences: () -> List<Pair<String, String>>,
) {
    val signedIn = model.authState == AuthState.SIGNED_IN
    // The signed-in stores are provided for the whole root; signed out they stay null.
    val application = LocalContext.current.applicationContext as ChiefApplication
    CompositionLocalProvider(
        LocalPictureStore provides if (signedIn) application.pictures else null,
        LocalPeople provides if (signedIn) model.people else null,
        LocalYourPhoto provides if (signedIn) model.photo else null,
        LocalChangeFeed provides if (signedIn) model.chat else null,
        LocalAuthority provides if (signedIn) model.authority else null,
    ) {
        // RootScreens sits inside the provider, so every screen it picks sees the same stores.
        // Only YourPhotoFlow receives openPhotoFlow, and it is composed only while signed in.
        RootScreens(model, openGoogle, licences)
        if (signedIn) YourPhotoFlow(model.photo, openPhotoFlow)
    }
}

@Composable
fun RootScreens(
    model: ChiefAppModel,
    openGoogle: (String) -> Unit,
    licences: () -> List<Pair<String, String>>,
) {
    // Read here because the alert's lambdas below need it.
    val palette = Chief.colors
    // Which overlay screen covers the root; survives rotation.
    var overlay by rememberSaveable { mutableStateOf(Over.NONE) }
    // The computer the sign-in screen is for; survives rotation.
    var signInComputer by rememberSaveable { mutableStateOf("computer") }
    // Keyed on Unit, so the key never changes across recompositions of this screen.
    LaunchedEffect(Unit) { model.boot() }
    when {
        // Branches are tried in order. An open overlay wins over every auth state, so the server
        // screen chosen from sign-in stays up while authState is still SIGNED_OUT. Its back action
        // sets NONE, which falls through to the auth checks.
        overlay == Over.SERVER -> ServerScreen(
            model = model,
            back = { overlay = Over.NONE },
        )
        // signInComputer is set by both openers: settings resets it to "computer" and the shell
        // passes a slug. The screen gets the value of whichever opened it last.
        overlay == Over.COMPUTER -> ComputerSignInScreen(
            model = model,
            computer = signInComputer,
            back = { overlay = Over.NONE },
        )
        // While the session is being checked, the launch screen shows.
        model.authState == AuthState.BOOTING -> {
            // Records the placeholder-launch mark each time the BOOTING branch enters composition.
            LaunchedEffect(Unit) { HeroPerf.mark("placeholder-launch") }
            LaunchScreen(title = "Reconnecting", detail = "Checking your Chief session.")
        }
        model.authState == AuthState.SIGNED_OUT -> SignInScreen(
            model = model,
            openGoogle = openGoogle,
            chooseServer = { overlay = Over.SERVER },
        )
        // firstRun is read again with ?.let because a property of another object can't be
        // smart-cast after the null check. If the second read gives null, the branch shows
        // nothing. Below this branch, settings is checked before the signed-in shell.
        model.firstRun != null -> model.firstRun?.let { firstRun ->
            FirstRunScreen(
                run = firstRun,
                model = model,
                finish = { jumpTo -> model.finishFirstRun(jumpTo) },
            )
        }
        // Settings overlays the signed-in shell.
        model.showingSettings -> SettingsScreen(
            model = model,
            back = { model.showingSettings = false },
            licences = licences,
            signInComputer = {
                signInComputer = "computer"
                overlay = Over.COMPUTER
            },
        )
        else -> SignedIn(
            model = model,
            showComputerSignIn = { slug ->
                signInComputer = slug
                overlay = Over.COMPUTER
            },
        )
    }
    // Composed after whichever branch was chosen, in every auth state.
    PhoneSignInQuestion(model)
    // A load error shows as an alert, except over the server screen.
    model.loadError?.let { message ->
        if (overlay == Over.SERVER) return@let
        // Dismissing sets loadError to null, which removes the dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = { model.loadError = null },
            confirmButton = { RootScreensDoneButton(model, palette) },
            title = { ChiefText("Chief", ChiefType.subheading, palette.text) },
            text = { ChiefText(message, ChiefType.small, palette.text) },
            containerColor = palette.surface,
        )
    }
    // Composed last, in every state, after the optional alert.
    HeldAllowNotices()
}

/**
 * Builds the signed-in shell. Each action is a lambda remembered per model, so its identity stays
 * the same across recompositions, and screens reach it through a local instead of taking the
 * model.
 */
@Composable
fun SignedIn(
    model: ChiefAppModel,
    showComputerSignIn: (String) -> Unit,
) {
    // Opens the conversation list whenever the auth state changes.
    LaunchedEffect(model.authState) {
        model.openConversations()
    }
    // A missing account id becomes the empty string for the work board.
    val accountId = model.accountId ?: ""
    val openSpaces = remember(model) { { model.place = Place.SPACES } }
    // openSpaces is the callback that switches the shell to the SPACES place.
    KeepNewSpaceOpen(model.chat.spaces, openSpaces)
    // Links that cite a space open it in the app; everything else goes to the browser.
    val linkHandler = LocalUriHandler.current
    // Keyed on linkHandler as well, so a new wrapper is built if the outer handler changes. The
    // outer handler is captured before LocalUriHandler is overridden below, so the fallback
    // reaches the outer handler rather than this wrapper.
    val spaceCitations = remember(model, linkHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // A null link means PlaceLink did not read the uri as a space citation for the
                // configured server, and the uri goes to the outer handler.
                val link = PlaceLink.spaceCitation(uri, model.settings.server)
                if (link != null) model.open(link) else linkHandler.openUri(uri)
            }
        }
    }
    val asking = remember(model) { {
        requester: String ->
        model.askChief(requester) }
    }
    val keepTalking = remember(model) { {
        chatKey: String ->
        model.sendToChief(chatKey) }
    }
    val openAccessRaw = remember(model) { { s: String? -> model.openAccess(s) } }
    // The two strings are passed to makeCapFor in the same order.
    val makeCap = remember(model) { { s: String, s1: String -> model.makeCapFor(s, s1) } }
    val addCap = remember(model) { { model.addCap() } }
    val makeAgent = remember(model) { { space: String -> model.makeAgentFor(space) } }
    val openAgentReview = remember(model) {
        { draft: String -> model.handleUrl("chief://agents/add/review/" + draft) }
    }
    val openSiteRaw = remember(model) { { url: String -> model.openSitePage(url) } }
    val newAgentForAJob = remember(model) { { model.newAgentWithJob() } }
    val openAgent = remember(model) { { name: String -> model.openAgent(name) } }
    val openProjects = remember(model) { { model.openProjects() } }
    val openActivity = remember(model) {
        { space: String, name: String -> model.openActivityOfSpace(space, name) }
    }
    val places = model.session.places
    // Re-read only when session.places yields a different object, since places is the key.
    val capWriterAi = remember(places) { model.session.places.capWriterMemory }
    val openBoard = remember(model) { { scope: BoardScope -> model.openBoard(scope) } }
    val openSpaceBoard = remember(model) { { origin: SpaceDiscussionRef -> model.openBoardFrom(origin) } }
    val openRunChat = remember(model) { { chatKey: String -> model.openChat(chatKey) } }
    // Everything inside ChiefShell, including the page slots, sees these values, and the
    // space-citation handler replaces the outer LocalUriHandler there.
    CompositionLocalProvider(
        LocalUriHandler provides spaceCitations,
        LocalAskChief provides asking,
        LocalSendChief provides keepTalking,
        LocalOpenAccess provides openAccessRaw,
        LocalMakeCapFor provides makeCap,
        LocalAddCap provides addCap,
        LocalMakeAgentFor provides makeAgent,
        LocalOpenAgentReview provides openAgentReview,
        LocalOpenSitePage provides openSiteRaw,
        LocalNewAgentWithJob provides newAgentForAJob,
        LocalOpenAgent provides openAgent,
        LocalSpacesModel provides model.chat.spaces,
        LocalOpenProjects provides openProjects,
        LocalOrgChoice provides model.orgs,
        LocalOpenSpaceStream provides openActivity,
        LocalCapWriterMemory provides capWriterAi,
        LocalOpenWorkBoard provides openBoard,
        LocalOpenSpaceBoard provides openSpaceBoard,
        LocalOpenRunConversation provides openRunChat,
    ) {
        // fullScreen is true only while the SPACES place is selected and a new space is open.
        ChiefShell(
            selection = model.place,
            choose = { model.place = it },
            counts = model.counts.counts,
            account = model.shellAccount,
            // Returning to the list clears the focused conversation.
            reselectConversations = { model.chat.focus = ChatModel.Focus.LIST },
            conversationOpen = model.chat.inConversation,
            fullScreen = model.place == Place.SPACES && model.chat.spaces.newSpaceOpen,
            conversations = { SignedInChatContent(model) },
            waiting = { SignedInWaitingContent(model) },
            working = { SignedInWorkBoardContent(model, accountId) },
            manageFacts = model.manageFacts,
            page = { place -> SignedInPlaceContent(model, showComputerSignIn, place) },
        )
    }
}

/** The links the Agents place uses to reach the rest of the app. */
fun agentsLinks(model: ChiefAppModel, connectComputer: (String) -> Unit): AgentsLinks =
    AgentsLinks(
        { key -> model.openChat(key) },
        { spaceId -> model.openSpaceChat(spaceId) },
        { target -> model.openSession(target) },
        { cardId -> model.openCap(cardId) },
        { link -> model.handleUrl(link) },
        { chatKey -> model.openActivityOf(chatKey) },
        connectComputer,
        { model.place = Place.COMPUTERS },
        model.chat,
    )

/**
 * Opens what a Finder world result names: its place in the app when the id is safe to route,
 * otherwise the same-site web page on the server.
 */
fun openFromWorld(model: ChiefAppModel, context: Context, open: WorldOpen) {
    // Matches 1 to 200 letters, digits, underscores or hyphens. It is rebuilt on every call.
    val safeId = Regex("^[A-Za-z0-9_-]{1,200}$")

    // Opens the in-app route that PlaceLink finds for a path. Otherwise it opens the server origin
    // plus the path in the browser.
    fun web(path: String) {
        // A path starting with "//" is rejected because browsers read it as a different host.
        pre(path.startsWith("/") && !path.startsWith("//")) { "a same-site path" }
        val link = PlaceLink.forPath(path)
        if (link != null) model.handleUrl(link)
        else openInBrowser(context, model.settings.server.origin + path)
    }

    when (open) {
        is WorldOpen.Project -> {
            // The id must match safeId and be at most 100 characters, so a valid 150-character id
            // still goes to the web. For example, "project:a b" fails the pattern and becomes
            // web("/projects/a+b"), since URLEncoder encodes a space as "+".
            val id = open.id.removePrefix("project:")
            if (safeId.matches(id) && id.length <= 100) model.handleUrl("chief://projects/$id")
            else web("/projects/" + URLEncoder.encode(id, "UTF-8"))
        }
        is WorldOpen.Space -> model.openSpace(open.id.removePrefix("space:"))
        is WorldOpen.Conversation -> {
            // card is null when there is no card or when ConversationLink.card returns null.
            val card = open.card?.removePrefix("card:")?.let { ConversationLink.card(it) }
            // An id that isn't a UUID becomes null before it is passed on.
            val id = open.id.takeIf { ChatApi.isUuid(it) }
            if (card != null) model.openCard(card, id) else model.openChat(id)
        }
        is WorldOpen.Agent -> model.openAgent(open.id.removePrefix("agent:"))
        is WorldOpen.Person -> model.handleUrl("chief://memory")
        is WorldOpen.Machine -> {
            val id = open.id.removePrefix("machine:")
            // A machine id that fails safeId opens the agents list instead of a single computer.
            model.handleUrl(if (safeId.matches(id)) "chief://agents/computer/$id" else "chief://agents")
        }
        is WorldOpen.Cap -> model.openCap(open.id.removePrefix("cap:"))
        is WorldOpen.Wait -> model.handleUrl("chief://waiting")
        is WorldOpen.Original -> web("/memory")
        is WorldOpen.Web -> web(open.href)
    }
}

/*
 * Runs the first-run flow after sign-in: FirstRunScreen reads the first session from the model,
 * then steps from READING to WELCOME, TEAM or READY, choosing each step from what that session
 * holds. The step is kept in saved state. The chat's first-session object carries the session and
 * an awaitingConsent flag, which the welcome step sets before opening the consent page in a
 * browser and the resume effect clears and acts on. FirstRunPage frames the welcome and team
 * steps, and FirstRunReady ends the flow through the finish callback. FirstRun carries the
 * account, the server and the greeting that FirstRunReady shows.
 */
package ai.selrira.chief.app

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ai.selrira.chief.client.places.FirstSessionLink
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.firstsession.FirstTeamStepView
import ai.selrira.chief.places.firstsession.FirstWelcomeView
import ai.selrira.chief.places.firstsession.openInBrowser
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

/**
 * A first run: an account on a server, and the first name to greet her by, if any.
 */
class FirstRun(
    val accountId: String,
    val origin: String,
    private val firstName: String?,
) {
    init {
        // An empty account id or origin fails this precondition, so every FirstRun names both.
        pre(accountId.isNotEmpty() && origin.isNotEmpty()) { "a first run is an account's, on a server" }
    }

    /** The greeting — with her first name when there is a non-blank one, or plain. */
    val greeting: String
        get() = firstName?.ifBlank { null}?.let { "You're in, $it." } ?: "You're in."
}

private val firstRunOpenChatButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Open chat")
}

// Scrolling, width-capped page used by the welcome and team steps.
@Composable
fun FirstRunPage(content: @Composable () -> Unit) {
    // The bar and keyboard paddings keep the step's content, including any field the keyboard
    // opens for, clear of system UI.
    Box(
        Modifier.fillMaxSize().background(Chief.colors.bg).statusBarsPadding().navigationBarsPadding().imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column is at most 520dp wide and centred by the Box's TopCenter alignment. It
        // scrolls on its own, so a long welcome or team step stays reachable on short screens.
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s5, vertical = Tokens.Space.s7),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

// Final first-run screen: the greeting and one button that finishes first run.
@Composable
fun FirstRunReady(run: FirstRun, finish: (Boolean) -> Unit) {
    val c = Chief.colors

    // Unlike FirstRunPage there is no keyboard padding or scrolling here, since this screen holds
    // only text and one button.
    Box(
        Modifier.fillMaxSize().background(c.bg).statusBarsPadding().navigationBarsPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxSize()
                .padding(horizontal = Tokens.Space.s5, vertical = Tokens.Space.s7),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s6),
            horizontalAlignment = Alignment.Start,
        ) {
            // The mark and the word are given a single content description, "Chief", for
            // accessibility services.
            Row(
                Modifier.semantics(true) { contentDescription = "Chief" },
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HaloMark(26.dp)
                ChiefText("Chief", ChiefType.heading.at(19f), c.text)
            }

            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                // Marked as a heading so accessibility services can jump to the greeting.
                ChiefText(run.greeting, ChiefType.display, c.text,
                    modifier = Modifier.semantics { heading() })
                ChiefText(
                    "Open your private chat to ask your Chief a question or give it something to work on.",
                    ChiefType.voice, c.textSecondary,
                )
            }

            // The weighted spacer takes all leftover height in the column, which pushes the button
            // group to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                // Both ways out of first run shown here pass true: this button and the "task" card
                // route.
                ChiefButton(
                    onClick = { finish(true) },
                    kind = ButtonKind.PRIMARY,
                    fullWidth = true,
                ) {
                    ChiefText("Open chat", ChiefType.voice, Chief.colors.text)
                }
            }
        }
    }
}

@Composable
fun FirstRunScreen(run: FirstRun, model: ChiefAppModel, finish: (Boolean) -> Unit) {
    val c = Chief.colors
    // The first-session object is shared with the welcome and team views and with the model's
    // readFirstSession, which fills its session.
    val fs = model.chat.firstSession
    val ctx = LocalContext.current
    // Saved state keeps the step across recreation, so a restored screen resumes at its step
    // instead of reading again.
    var step by rememberSaveable { mutableStateOf(FirstRunStep.READING) }

    // TEAM needs both a team and an invite in the session. A team with no invite, for example,
    // goes straight to READY.
    val afterWelcome: () -> FirstRunStep = {
        if (fs.session?.team != null && fs.session?.invite != null) FirstRunStep.TEAM else FirstRunStep.READY
    }

    // Read the first session once, then route on it.
    LaunchedEffect(Unit) {
        // A step restored from saved state is past READING, so the first read and routing are
        // skipped.
        if (step != FirstRunStep.READING) return@LaunchedEffect
        // The session must be read before any of the routing checks below, since they all look at
        // fs.session.
        model.readFirstSession()
        // A session whose card step is "task" skips every screen and finishes at once.
        if (fs.session?.card?.step == "task") { finish(true); return@LaunchedEffect }
        step = if (fs.session?.welcome != null) FirstRunStep.WELCOME else afterWelcome()
    }

    // When the app resumes after the consent page, re-read the session; if the
    // welcome step is still there, report that the user stopped before Google.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Keyed on whether the lifecycle is at least RESUMED, so the effect reacts to the screen
    // coming back to the foreground.
    LaunchedEffect(lifecycle.isAtLeast(Lifecycle.State.RESUMED)) {
        // Acts only on a resume that follows the consent page. An ordinary resume leaves the step
        // as it is.
        if (!lifecycle.isAtLeast(Lifecycle.State.RESUMED) || !fs.awaitingConsent) return@LaunchedEffect
        // Cleared before the read, so a later resume does not re-read or report again.
        fs.awaitingConsent = false
        model.readFirstSession()
        // A welcome still in the re-read session means consent did not finish, and the step stays
        // WELCOME. Without one, first run moves on to TEAM or READY.
        if (fs.session?.welcome != null) fs.stoppedBeforeGoogle() else step = afterWelcome()
    }

    when (step) {
        // Shown while the first read is in flight.
        FirstRunStep.READING -> LaunchScreen("Reconnecting", "Checking your Chief session.")
        FirstRunStep.WELCOME -> FirstRunPage {
            // If the session has no welcome, the page renders empty.
            fs.session?.welcome?.let { w ->
                FirstWelcomeView(
                    first = fs,
                    welcome = w,
                    consent = { page ->
                        // Set before leaving so the resume check above re-reads the session.
                        fs.awaitingConsent = true
                        openInBrowser(ctx, page)
                    },
                    skip = { step = afterWelcome() },
                    page = { link -> openInBrowser(ctx, link) },
                )
            }
        }
        FirstRunStep.TEAM -> FirstRunPage {
            // The team step renders only while the session has an invite. The team itself may be
            // null.
            fs.session?.invite?.let { invite ->
                FirstTeamStepView(
                    first = fs,
                    invite = invite,
                    team = fs.session?.team,
                    open = { link: FirstSessionLink -> model.handleUrl(link.app) },
                    onward = { step = FirstRunStep.READY },
                )
            }
        }
        FirstRunStep.READY -> FirstRunReady(run, finish)
    }
}

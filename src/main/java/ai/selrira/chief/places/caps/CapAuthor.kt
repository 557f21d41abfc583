/*
 * Builds the page where a cap is written through a conversation with Chief's builder, plus the
 * renderer for how each builder run ended. CapAuthorPage reads its whole state from CapAuthorModel
 * (chat, step, failure, made, working, creating) and picks one of three modes: reading earlier
 * turns back, showing the conversation log, or the first request form with examples and
 * alternatives. Every action launches a suspend call on model.scope (sendRequest, answerQuestion,
 * createCap, resumeChat, restartChat). Those calls change the model, which recomposes the page.
 * The model is attached to its builder memory and API on first composition. AuthorEnd draws the
 * AuthorStep parsed from a run's answer, and whomLine writes the one-line summary of who a cap is
 * for.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.AuthorStep
import ai.selrira.chief.client.places.CapLifetime
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.manage.AddSayField
import ai.selrira.chief.places.manage.AddStep
import ai.selrira.chief.places.manage.AddWays
import ai.selrira.chief.places.manage.manageTouch
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.MadeInField
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FootLink
import ai.selrira.chief.theme.ManageSelect
import ai.selrira.chief.theme.PageFoot
import ai.selrira.chief.theme.Tokens
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The page for writing a new cap with Chief's builder, or picking one of the
 * alternatives to writing it.
 */
@Composable
fun CapAuthorPage(
    api: CapsApi,
    model: CapAuthorModel,
    advanced: () -> Unit,
    // Ready-built examples to start from. Null leaves the step out.
    examples: (@Composable () -> Unit)? = null,
    // Alternatives to writing a cap, offered under "3 · Or".
    onAltOne: () -> Unit = {},
    onAltTwo: () -> Unit = {},
    back: () -> Unit,
) {
    val colors = Chief.colors
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current

    /* Hand the model its builder memory, kept in private preferences, and the API. */
    LaunchedEffect(model) {
        // The effect is keyed on model only, so attach runs again just when a different model
        // instance is passed. A new api value alone does not re-attach.
        val prefs = context.getSharedPreferences("chief.builder", Context.MODE_PRIVATE)
        model.attach(PrefsBuilderMemory(prefs), api)
    }

    /* The writer memory page takes the place of this one while it is open. */
    val showWriterMemory = remember { mutableStateOf(false) }
    val writerMemory = LocalCapWriterMemory.current
    // Both parts are needed. Without a provided writer memory the flag has no effect. The early
    // return skips everything below it, so state remembered further down, such as whoOpen, leaves
    // composition and starts fresh once the memory page closes.
    if (showWriterMemory.value && writerMemory != null) {
        WriterMemoryPage(writerMemory) { showWriterMemory.value = false }
        return
    }

    /* The builder is a conversation: while its earlier turns are read back it
       shows a reading note, and once there are turns it shows the log. */
    val chat = model.chat
    // Reading wins over conversing. While reading is set, conversing stays false even if entries
    // already exist, so only the reading note shows.
    val reading = chat.reading != null
    val conversing = chat.entries.isNotEmpty() && !reading

    /* The organization the cap is made in, chosen on this page and remembered
       per space. */
    val choice = LocalOrgChoice.current
    // Keyed on model.space, so moving to another space clears the pick back to null. The pick and
    // the space's org both go to choice.madeIn to work out the current organization.
    val madeInId = rememberSaveable(model.space) { mutableStateOf<String?>(null) }
    // Because the SideEffect below runs only while not conversing, model.madeIn stops tracking the
    // picker once the first turn exists. The organization at the start of the conversation is the
    // one kept.
    val current = choice?.madeIn(madeInId.value, model.space?.org)
    /* Until the conversation starts, the model follows the chosen organization. */
    if (!conversing) SideEffect { model.madeIn = current?.id }
    /* Once a cap is made, report the organization it was made in. */
    val made = model.made
    // This runs each time made changes, including back to null, but reports only for a non-null
    // cap. It reports model.madeIn rather than current, because the model's value was frozen when
    // the conversation started.
    LaunchedEffect(made) {
        if (made != null) choice?.made(model.madeIn)
    }

    /* Whether the "who it's for and how long it lasts" editor is open. */
    val whoOpen = remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The weight makes the heading take all spare width, which pushes the close button
                // to the row's end.
                ChiefText(
                    "Add a cap", ChiefType.heading.at(22f),
                    colors.text, Modifier.weight(1f).semantics { heading() },
                )
                // The box is sized to manageTouch so the small close icon still has a full touch
                // target.
                Box(
                    modifier = Modifier.size(manageTouch)
                        .clickable(role = Role.Button, onClick = back)
                        .semantics { contentDescription = "Close" },
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefIconView(ChiefIcon.CLOSE, colors.textSecondary, Tokens.Size.iconSmall)
                }
            }
            ChiefText(
                "A cap is a link you hand to someone. It lets them, or their AI, " +
                    "do one thing with your accounts, like book time on your calendar, " +
                    "within limits you set. You can see every use and stop it any time.",
                ChiefType.small, colors.textSecondary,
            )
            // This line shows only when the model was opened for a space.
            model.space?.let { CapForSpace(it) }
        }

        /* The organization can only be picked before the conversation starts. */
        if (choice != null && !conversing && !reading) {
            // Picking stores only the id. The next composition recomputes current, and the
            // SideEffect above pushes it into the model.
            MadeInField(choice, current) { madeInId.value = it.id }
        }

        if (reading) {
            CapsReading("Reading what Chief did so far…")
        } else if (conversing) {
            // Both callbacks launch on model.scope rather than a composition scope, so a resumed
            // or restarted chat keeps running if this page recomposes or leaves.
            BuilderLog(
                chat,
                stop = {
                    model.scope.launch { CapAuthorPageStop(model, api)() }
                },
                pickUp = {
                    model.scope.launch { CapAuthorPagePickUp(model, api)() }
                },
            ) { run, live ->
                AuthorEnd(run, live, model, api, remember(uriHandler) { { page: String -> uriHandler.openUri(page) } })
            }
        } else {
            AddStep("1 · Say it or search") {
                // The request is cut to 4000 characters on every edit. The working guard keeps a
                // second tap from starting a second send while one is in flight.
                AddSayField(
                    label = "What should it let someone do?",
                    placeholder = "Let people book 30 minutes with me next week",
                    hint = "↵ Chief writes it",
                    value = model.request,
                    change = { model.request = it.take(4000) },
                    // Nothing is sent while the builder is still working.
                    hand = {
                        if (!model.working) model.scope.launch { CapAuthorPageMake(model, api)() }
                    },
                )
                /* Who it's for and how long it lasts, summed up in one line; tapping
                   it opens and closes the editor below. */
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = manageTouch)
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "Change who it's for and how long it lasts",
                            onClick = { whoOpen.value = !whoOpen.value },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // maxLines = 1 matches whomLine's own one-line promise.
                    ChiefText(
                        whomLine(model.label, model.lifetime),
                        ChiefType.small, colors.textSecondary,
                        maxLines = 1,
                    )
                }
                if (whoOpen.value) {
                    // The label is cut to 200 characters as it is typed.
                    ChiefField(
                        value = model.label,
                        onValueChange = { model.label = it.take(200) },
                        placeholder = "Who it's for (optional)",
                        modifier = Modifier.fillMaxWidth(),
                        label = "Who it's for",
                    )
                    // Options come from every CapLifetime entry, each shown by its words. Adding
                    // an entry adds it here with no other change.
                    ManageSelect(
                        options = CapLifetime.entries.map { it.words to it },
                        selection = model.lifetime,
                        described = "How long it lasts",
                        choose = { model.lifetime = it },
                    )
                }
            }
        }

        // The failure note sits outside the mode branches, so it shows in all three modes,
        // including while reading.
        val failure = model.failure
        if (failure != null) {
            CapsNote(NoteTone.DANGER, failure.message)
            // Only web links are offered to open.
            failure.openUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let {
                ChiefButton({ uriHandler.openUri(it) }, ButtonKind.SECONDARY, true) { ButtonText("Open") }
            }
        }
        // This branch is empty on purpose, so that neither the start-page steps nor the
        // conversation controls appear while reading.
        if (reading) {
            // Nothing more is shown while earlier turns are read back.
        } else if (!conversing) {
            // A null examples slot removes step 2 completely, while step 3 keeps its number.
            if (examples != null) {
                AddStep("2 · Or start from one of these") {
                    examples()
                }
            }
            AddStep("3 · Or") {
                AddWays(listOf("Share one you made before" to onAltOne, "Keep a cap someone gave you" to onAltTwo))
            }
            /* The writer memory link shows only where a writer memory is provided. */
            val foot = listOfNotNull(
                writerMemory?.let {
                    // The writer memory link is null when no writer memory is provided, and
                    // listOfNotNull then drops it. The program link is always present.
                    FootLink("What cap writers remember ›") { showWriterMemory.value = true }
                },
                FootLink("Write the program yourself ›", advanced),
            )
            // The page foot shows only on the start page, never during the conversation.
            PageFoot(foot)
        } else {
            /* An open question from the builder gets an answer field while it isn't running. */
            if ((model.step as? AuthorStep.Question)?.let { !chat.running } == true) {
                // Sending is disabled while the model is working, in addition to BuilderComposer's
                // own checks on the draft and on running.
                BuilderComposer(
                    chat,
                    "Your answer",
                    "Answer",
                    enabled = !model.working,
                ) { words ->
                    model.scope.launch { CapAuthorPageAnswer(model, api, words)() }
                }
            }
            // Start over is hidden while a run or a cap creation is under way, so neither can be
            // reset halfway through.
            if (!chat.running && !model.creating) {
                ChiefButton(
                    { model.reset(keepSpace = true) },
                    ButtonKind.QUIET,
                    true,
                ) { ButtonText("Start over") }
            }
        }
    }
}

/**
 * The field and send button for a turn in the builder chat. Both the
 * placeholder and the button's words must be given.
 */
@Composable
fun BuilderComposer(
    chat: BuilderChat,
    placeholder: String,
    button: String,
    // Turns the send button off, e.g. while the builder is working.
    enabled: Boolean = true,
    send: (String) -> Unit,
) {
    // Both strings are required up front. An empty placeholder or button label breaks the contract
    // before anything is drawn.
    pre(placeholder.isNotEmpty() && button.isNotEmpty()) {
        "what to type, and the button's words"
    }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), horizontalAlignment = Alignment.Start) {
        // The draft lives on the chat rather than in local state, so it survives recomposition. It
        // is cut to 4000 characters like the first request.
        ChiefField(
            chat.draft,
            { chat.draft = it.take(4000) },
            placeholder,
            Modifier.fillMaxWidth(),
            false,
        )
        // Send hands over the current draft as typed. All three conditions must hold: the caller
        // allows it, the draft has non-space text, and no run is going.
        ChiefButton(
            { send(chat.draft) },
            ButtonKind.PRIMARY,
            true,
            enabled = enabled && chat.draft.isNotBlank() && !chat.running,
        ) { ButtonText(button) }
    }
}

/** Names the space the cap goes into once it is made. */
@Composable
private fun CapForSpace(space: CapSpace) {
    val colors = Chief.colors
    // semantics(true) merges the icon and text into one accessibility node that reads the given
    // description.
    Row(
        modifier = Modifier.semantics(true) { contentDescription = "For the space ${space.name}" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(ChiefIcon.SPACE, colors.textMuted, Tokens.Size.iconSmall)
        ChiefText(
            "For ${space.name}: it goes into the space once made",
            ChiefType.small, colors.textSecondary,
            maxLines = 1,
        )
    }
}

/** One line saying who a cap is for and how long it lasts, ending in "Change". */
fun whomLine(label: String, lifetime: CapLifetime): String {
    // Only surrounding spaces are trimmed. For example, "  team  " becomes "For team", and an
    // all-blank label becomes "For anyone with its link".
    val who = label.trim().ifEmpty { null }?.let { "For $it" } ?: "For anyone with its link"
    // The when is used as an expression over the enum, so it must list every entry. A new
    // CapLifetime entry will not compile until it gets words here.
    val life = when (lifetime) {
        CapLifetime.HOUR -> "1 hour"
        CapLifetime.DAY -> "1 day"
        CapLifetime.WEEK -> "1 week"
        CapLifetime.FOREVER -> "until you revoke it"
    }
    // For example, an empty label with WEEK gives "For anyone with its link · 1 week · Change".
    val line = "$who · $life · Change"
    // trim removes only outer whitespace, so a label with a line break inside it reaches this
    // check and fails it.
    check(ContractKind.POSTCONDITION, line.count { it == '\n' } == 0 && line.endsWith("Change")) {
        "one line, ending in Change"
    }
    return line
}

/**
 * How one builder run ended: a question, an account to connect, a preview to
 * create, a made cap, or a refusal. Buttons show only when [interactive].
 */
@Composable
fun AuthorEnd(
    worked: BuilderEntry.Worked,
    interactive: Boolean,
    model: CapAuthorModel,
    api: CapsApi,
    onConnect: (String) -> Unit,
) {
    val colors = Chief.colors
    // A run with no answer has nothing to parse. Its status only decides whether to say it was
    // stopped or that it couldn't finish.
    val answer = worked.answer
    if (answer == null) {
        ChiefText(
            when (worked.status) {
                RunStatus.STOPPED -> "Stopped. Start over to ask again."
                else -> "Chief couldn't finish this. Start over to try again."
            },
            ChiefType.voice, colors.text,
        )
        return
    }
    WriterNotes(answer)
    // Every branch of the when shows WriterNotes first. The step type then decides what follows.
    when (val step = AuthorStep.of(answer)) {
        is AuthorStep.Question -> {
            ChiefText(step.question, ChiefType.voice, colors.text)
            // Each assumption gets its own line, so an empty list adds nothing under the question.
            step.assumptions.forEach { assumed ->
                ChiefText("Meanwhile it assumes: $assumed", ChiefType.small, colors.textSecondary)
            }
        }
        is AuthorStep.NeedsKey -> {
            ChiefText(step.message, ChiefType.voice, colors.text)
            // Only web links are offered to connect.
            step.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let { link ->
                if (interactive) {
                    ChiefButton({ onConnect(link) }, ButtonKind.SECONDARY, true) { ButtonText("Connect it") }
                    ChiefText(
                        "Once it's connected, Chief goes on from there on that page.",
                        ChiefType.small, colors.textMuted,
                    )
                }
            }
        }
        is AuthorStep.Preview -> {
            ChiefText("Ready, once you allow what it needs.", ChiefType.voice, colors.text)
            ChiefText(step.title, ChiefType.uiStrong.at(15f), colors.text)
            step.summary?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
            step.does.forEach { line -> ChiefText("• $line", ChiefType.small, colors.text) }
            // The warning lists each missing scope, joined by commas. The create button below
            // stays available even while scopes are missing.
            if (step.missingScopes.isNotEmpty()) {
                CapsNote(
                    NoteTone.WARNING,
                    "Your account hasn't allowed this yet: ${step.missingScopes.joinToString(", ")}. " +
                        "Allow it, then create the cap.",
                )
            }
            if (interactive) {
                // The button is disabled while the model is working. Its label switches to
                // "Creating it…" while model.creating is set.
                ChiefButton(
                    { model.scope.launch { CapAuthorEndCreate(model, api)() } },
                    ButtonKind.PRIMARY,
                    true,
                    enabled = !model.working,
                ) { ButtonText(if (model.creating) "Creating it…" else "Create the cap") }
            }
        }
        is AuthorStep.Made -> {
            ChiefText(
                "Your cap is ready" + (step.title?.let { ": $it" } ?: "") +
                    ". Nobody has it until you hand it over.",
                ChiefType.voice, colors.text,
            )
            if (interactive) {
                // Opening goes through model.open with the made cap's id, and the page itself does
                // nothing more.
                ChiefButton({ model.open(step.capId) }, ButtonKind.PRIMARY, true) { ButtonText("Open the cap") }
            }
        }
        is AuthorStep.Refused -> {
            ChiefText(step.why, ChiefType.voice, colors.text)
            ChiefText(
                if (step.declined) {
                    "None of your connections or caps can do that. Connect the " +
                        "account it needs, or ask for something else."
                } else {
                    "Start over and say it another way, or more exactly."
                },
                ChiefType.small, colors.textSecondary,
            )
        }
    }
}

/*
 * Renders the evidence attached to a chat message and lets the user read the originals it cites.
 * ChatVoiceContext combines ChatEvidenceChips, ChatReportIdentity and two optional buttons. The
 * chips come from chipsOf, which merges references, repositories and projects into one
 * deduplicated list, and from help, which words a reference's kind. A tapped reference chip passes
 * its ThreadReference to the caller's onOpenSource, which can open ChatOriginalSheet. That sheet
 * keeps its pages, busy flag and error in state keyed on the reference id, and each fetch
 * continues from the cursor of the last page loaded.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ShownOriginal
import ai.selrira.chief.client.places.ThreadMessageEvidence
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.client.places.ThreadReportIdentity
import ai.selrira.chief.client.places.memory
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Space.s2
import ai.selrira.chief.theme.Tokens.Space.s3
import ai.selrira.chief.theme.Tokens.Space.s5

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** Shows the evidence a message carries as chips: the originals and work it cites, its
 * repositories and its projects. A chip is tappable only when something opens behind it. */
@Composable
fun ChatEvidenceChips(
    evidence: ThreadMessageEvidence,
    onOpenSource: ((ThreadReference) -> Unit)?,
    onOpenProject: (() -> Unit)?,
) {
    // chipsOf decides both which chips exist and which of them act; an empty result means nothing
    // is drawn at all, not even the labelled FlowRow.
    val chips = evidence.chipsOf(onOpenSource, onOpenProject)
    if (chips.isEmpty()) return
    val c = Chief.colors
    FlowRow(
        modifier =
            Modifier.semantics { contentDescription = "Sources and context" },
        horizontalArrangement = Arrangement.spacedBy(s2),
        verticalArrangement = Arrangement.spacedBy(s2),
    ) {
        chips.forEach { chip ->
            val shape = RoundedCornerShape(Radius.sm)
            Row(
                modifier =
                    Modifier
                        .heightIn(min = 28.dp)
                        .background(c.subtle, shape)
                        .border(Border.hairline, c.line, shape)
                        .let { base ->
                            // only a chip with something behind it is a control
                            if (chip.action != null) {
                                base.clickable(role = Role.Button, onClick = chip.action)
                            } else {
                                base
                            }
                        }
                        .semantics {
                            // The visible label is also the spoken description, and the help line
                            // becomes the state description, so a screen reader hears details such
                            // as a repository's remote and commit that the chip never shows.
                            contentDescription = chip.words
                            stateDescription = chip.help
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Tone mirrors tappability: chips with an action use the main text colour, and
                // inert ones, which include every repository chip, use the secondary colour.
                val tone = if (chip.action != null) c.text else c.textSecondary
                ChiefIconView(chip.icon, tone, 13.dp)
                ChiefText(chip.words, ChiefType.small, tone, maxLines = 1)
            }
        }
    }
}

/** Shows which carried report a message belongs to: its author, and the report's identity behind
 * a disclosure. */
@Composable
fun ChatReportIdentity(report: ThreadReportIdentity) {
    val c = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The author line appears only when the report names an author, while the identity
        // disclosure below is drawn in every case.
        report.author?.let { author ->
            SelectionContainer {
                ChiefText(
                    text = "Carried report · $author",
                    type = ChiefType.small,
                    color = c.textSecondary,
                )
            }
        }
        ChatDisclosure(
            title = "Report identity",
        ) {
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Job and execution lines are left out when null, but the session line always
                    // appears and falls back to a fixed text, so a missing session is stated
                    // rather than hidden.
                    report.post?.let { ChiefText("Job: $it", ChiefType.small, c.textSecondary) }
                    report.execution?.let { ChiefText("Execution: $it", ChiefType.mono.at(11.5f), c.textSecondary) }
                    ChiefText(
                        report.session?.let { "Agent session: $it" } ?: "Agent session not recorded",
                        ChiefType.mono.at(11.5f),
                        c.textSecondary,
                    )
                }
            }
        }
    }
}

/** Context shown under a spoken reply: the evidence chips, the carried report, and buttons for the
 * exact lines and the confirmation review. Nothing is drawn when there is nothing to show. */
@Composable
fun ChatVoiceContext(
    evidence: ThreadMessageEvidence,
    onOpenSource: ((ThreadReference) -> Unit)?,
    onOpenProject: (() -> Unit)?,
    lines: (() -> Unit)?,
    confirm: (() -> Unit)?,
) {
    // Returns before drawing anything only when there is no evidence and neither button has a
    // handler; otherwise each part below checks its own data, so a message with only a report
    // shows just the identity block.
    if (evidence.isEmpty && lines == null && confirm == null) return
    Column(verticalArrangement = Arrangement.spacedBy(s2), horizontalAlignment = Alignment.Start) {
        ChatEvidenceChips(
            evidence = evidence,
            onOpenSource = onOpenSource,
            onOpenProject = onOpenProject,
        )
        evidence.report?.let { ChatReportIdentity(it) }
        // The row exists only when at least one callback is given, and each button is drawn only
        // for its own non-null callback.
        if (lines != null || confirm != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(s2), verticalAlignment = Alignment.Top) {
                lines?.let {
                    ChiefButton(it, ButtonKind.QUIET, true) {
                        ChiefText("Exact lines", ChiefType.small, Chief.colors.text)
                    }
                }
                confirm?.let {
                    ChiefButton(it, ButtonKind.QUIET, true) {
                        ChiefText("Review confirmation", ChiefType.small, Chief.colors.text)
                    }
                }
            }
        }
    }
}

/**
 * Builds chips in a fixed order: references, then repositories, then projects. Because distinctBy
 * keeps the first chip for each id, a project whose id equals a reference's id is dropped in
 * favour of the reference chip.
 */
private fun ThreadMessageEvidence.chipsOf(
    onOpenSource: ((ThreadReference) -> Unit)?,
    onOpenProject: (() -> Unit)?,
): List<EvidenceChip> {
    val out = mutableListOf<EvidenceChip>()
    // A reference with a memory handle gets the document icon and, if onOpenSource is given, an
    // action that passes this same ref back; without a handle it gets the work icon and no action,
    // since there is no original to read.
    references.forEach { ref ->
        out +=
            EvidenceChip(
                id = ref.id,
                icon = if (ref.handle != null) ChiefIcon.DOC else ChiefIcon.WORK,
                words = ref.label,
                help = ref.help(),
                action = if (ref.handle != null) onOpenSource?.let { { it(ref) } } else null,
            )
    }
    // Repository ids are built from the remote, so two repositories with the same remote collapse
    // into one chip. The help joins the present parts with a space: remote r with commit c gives
    // "r at c", and a repository without a commit gives just "r".
    repositories.forEach { repository ->
        out +=
            EvidenceChip(
                id = "repo:${repository.remote}",
                icon = ChiefIcon.GIT,
                words = repository.name,
                help =
                    listOfNotNull(
                        repository.remote,
                        repository.commit?.let { "at $it" },
                    ).joinToString(" "),
                action = null,
            )
    }
    // Every project chip shares the same argument-free onOpenProject, so tapping any of them
    // triggers one action that is not told which project was chosen.
    projects.forEach { ref ->
        out +=
            EvidenceChip(
                id = ref.id,
                icon = ChiefIcon.FOLDER,
                words = ref.label,
                help = "Project context recorded on this message",
                action = onOpenProject,
            )
    }
    // Deduplication happens after all three sources are merged, so ids must be unique across chip
    // kinds, not just within one.
    val unique = out.distinctBy { it.id }
    check(ContractKind.POSTCONDITION, unique.size <= out.size && unique.map { it.id }.toSet().size == unique.size) {
        "each chip once"
    }
    return unique
}

/**
 * Words a reference by its kind; the when covers each Kind case and needs no else. For example, an
 * artifact with id a and version 3 reads "Published original a · version 3".
 */
private fun ThreadReference.help(): String =
    when (val thread = kind) {
        is ThreadReference.Kind.Artifact -> "Published original ${thread.id} · version ${thread.version}"
        is ThreadReference.Kind.Job -> "Job ${thread.post}"
        is ThreadReference.Kind.Project -> "Project ${thread.key}"
    }

/** Sheet that reads the original behind a reference's memory handle, one page at a time; a further
 * page is read only when the user asks for it. */
@Composable
fun ChatOriginalSheet(
    reference: ThreadReference,
    chat: ChatModel,
    done: () -> Unit,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // All three states are keyed on reference.id, so opening the sheet for another reference
    // starts with no pages, no error and no read in progress.
    val pages = remember(reference.id) { mutableStateOf<List<ShownOriginal>>(emptyList()) }
    val reading = remember(reference.id) { mutableStateOf(false) }
    val error = remember(reference.id) { mutableStateOf<String?>(null) }

    // Each call fetches one more page and appends it. The cursor is the next value of the last
    // loaded page, which is null on the first read.
    suspend fun read() {
        val handle = reference.handle ?: return
        // The busy flag stops a second tap or the launch effect from starting an overlapping read
        // that would append the same page twice.
        if (reading.value) return
        // Without an api, the sheet shows a sign-in message instead of reading; this counts as an
        // error, so the Try again button appears below.
        val api = chat.api ?: run {
            error.value = "Sign in to read this original."
            return
        }
        reading.value = true
        try {
            // Pages are only ever appended, never replaced, so earlier portions stay visible above
            // the new one.
            pages.value = pages.value + api.memory.show(handle, pages.value.lastOrNull()?.next)
            error.value = null
        } catch (e: ChiefError) {
            error.value = e.message
        } finally {
            reading.value = false
        }
    }

    // The first page is fetched automatically only when nothing is loaded yet; later pages wait
    // for the user to ask.
    LaunchedEffect(reference.id) { if (pages.value.isEmpty()) read() }

    ModalBottomSheet(
        onDismissRequest = done,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.bg,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = s5).padding(bottom = s5),
            verticalArrangement = Arrangement.spacedBy(s3),
        ) {
            ChiefText(reference.label, ChiefType.title, c.text, maxLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChiefText(
                    reference.help(),
                    ChiefType.small,
                    c.textSecondary,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    Modifier.size(TOUCH).clickable(role = Role.Button, onClick = done)
                        .semantics { contentDescription = "Close read" },
                    contentAlignment = Alignment.Center,
                ) { ChiefIconView(ChiefIcon.CLOSE, c.textSecondary, 16.dp) }
            }
            // The loaded text scrolls inside a block capped at 360 dp, so the controls below stay
            // reachable however long the original is.
            Column(
                modifier =
                    Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(s3),
            ) {
                pages.value.forEachIndexed { index, page ->
                    page.artifact?.get("title")?.string?.let { ChiefText(it, ChiefType.uiStrong, c.text) }
                    SelectionContainer {
                        ChiefText(page.text, ChiefType.body, c.textSecondary, Modifier.fillMaxWidth())
                    }
                    // Dividers go between pages, not after the last one: with three pages, they
                    // follow pages 0 and 1.
                    if (index < pages.value.lastIndex) Box(Modifier.fillMaxWidth().height(Border.hairline).background(c.line))
                }
            }
            // The error note sits above the controls, so a failed read stays explained next to the
            // Try again or Read another portion button.
            error.value?.let { ChatNote(it, NoteTone.BAD) }
            when {
                // The spinner covers a read in progress and a first read that has not started yet.
                reading.value || (pages.value.isEmpty() && error.value == null && reference.handle != null) ->
                    ChatProgress("Reading the original…", Modifier.fillMaxWidth().height(48.dp))
                // This branch must come before last() below, which throws on an empty list; a
                // failed first read can be tried again.
                pages.value.isEmpty() ->
                    if (reference.handle != null) {
                        ChiefButton({ scope.launch { read() } }, ButtonKind.QUIET, modifier = Modifier.fillMaxWidth()) {
                            ChiefText("Try again", ChiefType.small, c.text)
                        }
                    }
                // With pages loaded, a non-null next on the last page offers another read.
                // Otherwise the note says only a portion is shown. A reference without a handle
                // never reads, so it matches the empty-pages branch and gets no control.
                pages.value.last().next != null ->
                    ChiefButton({ scope.launch { read() } }, ButtonKind.QUIET, modifier = Modifier.fillMaxWidth()) {
                        ChiefText("Read another portion", ChiefType.small, c.text)
                    }
                else ->
                    ChiefText(
                        "Portion only — a scope your viewer may read whole can read the rest.",
                        ChiefType.small,
                        c.textMuted,
                    )
            }
        }
    }
}

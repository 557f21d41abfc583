/*
 * Renders how a shared piece of work is going, in a compact form and a detailed sheet. The compact
 * form is the presence dot, state chip and step strip. UnderWaySheet takes one UnderWayOpened and
 * stacks a header, UnderWayStatus (chip, step count, age, and a UnderWayStepBar whose sheen is
 * switched by underWayRunning), UnderWayActivity, the action buttons and the folded
 * UnderWayTechnical facts. UnderWayActivity reads pages of log entries through
 * api.collaboration.log and keeps them in state keyed by the row's id. It also receives the
 * sheet's own `all` flag, so pressing "All activity" expands the log. All visible wording comes
 * from UnderWayWords, so colours here are chosen from the same inputs that pick the words.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.long
import ai.selrira.chief.client.places.CollaborationLogEntry
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationProgress
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.CollaborationStep
import ai.selrira.chief.client.places.collaboration
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.drawBehind
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.LiveMotion
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.rememberAnimationsOn

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * Step-shaped progress strip: fills from the start edge in the step's share, and while the work
 * runs with animations on, a soft sheen moves across the filled part. Labels come from
 * [UnderWayWords].
 */
@Composable
fun UnderWayStepBar(
    step: CollaborationStep,
    warning: Boolean,
    height: Dp = 4.dp,
    fullWidth: Boolean = false,
    sheen: Boolean = false,
) {
    val colors = Chief.colors
    // The step words are not drawn; they become the strip's content description at 141, so screen
    // readers hear the count while the fill stays visual only.
    val fill = UnderWayWords.stepWords(step)
    val animated = rememberAnimationsOn()
    // Share of the step that is done, with the divisor kept at least 1 so a zero total cannot
    // divide by zero: 3 of 8 gives 0.375, and 0 of 0 gives 0. The value is not clamped here; the
    // draw step at 143 clamps it to 0..1.
    val target = (step.done.toFloat() / kotlin.math.max(step.total, 1))
    // a new share is tweened when animations are on and snapped otherwise; the sheen only runs
    // while animations are on and never touches the accessibility label.
    val shown by animateFloatAsState(
        targetValue = target,
        animationSpec = if (animated) tween(600, easing = LiveMotion.easeOut) else snap(),
        label = "step share",
    )
    // The sweep is a State<Float> only when the caller asked for a sheen and animations are on;
    // otherwise it is null and the draw block at 148 skips the sheen entirely. The infinite
    // transition is only created inside this branch.
    val sweep = if (sheen && animated) {
        rememberInfiniteTransition("sheen").animateFloat(
            initialValue = -0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                keyframes {
                    // The value runs from -0.4 to 1 over the first 1800 ms and then holds at 1
                    // until 2400 ms before repeating. At -0.4 the band spans -0.4w to 0, and at 1
                    // it starts at w, so both ends lie outside the clip at 153. The band therefore
                    // enters from beyond the start, crosses the fill, then pauses out of sight.
                    durationMillis = 2400
                    (-0.4f) at 0 using LiveMotion.easeInOut
                    1f at 1800
                },
            ),
            label = "sheen",
        )
    } else {
        null
    }
    // A blocked step paints in the warning colour, and everything else paints in the success
    // colour.
    val tone = if (warning) colors.warning else colors.success
    // Remembered with no keys, so the transparent–white–transparent gradient colours are built
    // once per call site and reused on every frame.
    val highlight = remember {
        listOf(
            Color.Transparent,
            Color.White.copy(alpha = 0.45f),
            Color.Transparent,
        )
    }
    // The track is either full width or at most 360 dp wide. The corner radius is half the height,
    // which gives a pill shape. The track colour shows wherever the fill does not reach.
    val measure = Modifier
        .then(
            if (fullWidth) Modifier.fillMaxWidth() else Modifier.widthIn(max = 360.dp).fillMaxWidth(),
        )
        .height(height)
        .clip(RoundedCornerShape(height / 2))
        .background(colors.line)
    Box(
        modifier = measure
            .semantics { contentDescription = fill }
            .drawBehind {
                // Filled width in pixels, for example a 200 px strip at 0.375 gives 75 px; the
                // clamp keeps the fill inside the track for shares outside 0..1.
                val wide = size.width * shown.coerceIn(0f, 1f)
                // mirrored about the strip's centre so right-to-left layouts fill from their start
                val mirror = if (layoutDirection == LayoutDirection.Rtl) -1f else 1f
                // Scaling x by -1 about the centre maps x to width − x. A rect drawn from 0 to
                // wide therefore lands at width − wide to width, and the same drawing code serves
                // both directions.
                withTransform({ scale(mirror, 1f, pivot = center) }) {
                    drawRect(tone, size = Size(wide, size.height))
                    sweep?.let { progress ->
                        // the sheen is clipped to the filled part of the strip
                        val width = 0.4f * wide
                        val start = progress.value * wide
                        if (width > 0f) {
                            // Intersecting with 0..wide cuts off any part of the band that lies
                            // before the start or past the end of the fill, so the track never
                            // shows the highlight.
                            clipRect(
                                left = 0f,
                                top = 0f,
                                right = wide,
                                bottom = size.height,
                                clipOp = ClipOp.Intersect,
                            ) {
                                // The gradient's startX and endX match the rect's edges, so the
                                // brightest colour sits at the band's centre and fades to
                                // transparent at both sides.
                                drawRect(
                                    brush = Brush.horizontalGradient(highlight, startX = start, endX = start + width),
                                    topLeft = Offset(start, 0f),
                                    size = Size(width, size.height),
                                )
                            }
                        }
                    }
                }
            },
    )
}

/** Whether the work is visibly running: working, lively, not possibly stopped and not quiet. */
fun underWayRunning(row: CollaborationParticipant, now: Long): Boolean {
    // A row without progress is never counted as running, whatever its liveness.
    val progress = row.progress ?: return false
    // All four must hold: state exactly "working", lively, not possibly stopped, and no
    // quiet-update text, since only a null quietUpdate counts as running.
    return progress.state == "working" &&
        UnderWayWords.lively(row, now) &&
        !row.mayHaveStopped(now) &&
        UnderWayWords.quietUpdate(row, progress, now) == null
}

/** A row's presence light: none, lively (filled) or quiet (a ring). */
enum class UnderWayDot { NONE, LIVELY, QUIET }

/** The three-way presence light: none when inactive, otherwise lively or quiet. */
fun underWayDot(row: CollaborationParticipant, now: Long): UnderWayDot {
    // Inactivity wins: an inactive row gets NONE even if it would be lively, and liveliness only
    // chooses between the other two lights.
    if (!row.active(now)) return UnderWayDot.NONE
    return if (UnderWayWords.lively(row, now)) UnderWayDot.LIVELY else UnderWayDot.QUIET
}

@Composable
fun UnderWayDotView(dot: UnderWayDot) {
    val colors = Chief.colors
    when (dot) {
        // A lively row gets a filled 8 dp dot, a quiet row gets a hollow ring in the warning
        // colour, and NONE composes nothing, so it takes no room in the row.
        UnderWayDot.LIVELY -> Box(Modifier.size(8.dp).background(colors.success, CircleShape))
        UnderWayDot.QUIET -> Box(Modifier.size(8.dp).border(1.5.dp, colors.warning, CircleShape))
        UnderWayDot.NONE -> Unit
    }
}

@Composable
fun UnderWayStateChip(progress: CollaborationProgress, mayHaveStopped: Boolean = false) {
    val colors = Chief.colors
    // The order of branches matters: mayHaveStopped is tested first, so even a "failed" or
    // "waiting_on_person" row that may have stopped shows the warning colours. "working" and any
    // unknown state fall through to success.
    val (ink, fill) = when {
        mayHaveStopped -> colors.warning to colors.warningSoft
        progress.state == "waiting_on_person" -> colors.accentText to colors.accentSoft
        progress.state == "blocked" -> colors.warning to colors.warningSoft
        progress.state == "failed" -> colors.danger to colors.dangerSoft
        else -> colors.success to colors.successSoft
    }
    // The words are taken from the same progress and flag as the colours, so the chip's text and
    // tint always agree; one line only.
    ChiefText(
        text = UnderWayWords.stateChip(progress, mayHaveStopped),
        style = ChiefType.count,
        color = ink,
        modifier = Modifier
            .background(fill, RoundedCornerShape(Tokens.Radius.pill))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        maxLines = 1,
    )
}

/**
 * The sheet for one piece of work: who and where, its statement and status, its activity, and the
 * actions the viewer may take.
 */
@Composable
fun UnderWaySheet(
    opened: UnderWayOpened,
    api: ChiefApi,
    now: Long,
    acting: Boolean,
    stop: (() -> Unit)?,
    openSpace: (() -> Unit)?,
    close: () -> Unit,
) {
    val colors = Chief.colors
    val row = opened.row
    val audience = opened.audience
    // Skipping the partial state opens the sheet fully expanded, and dismissing it calls close.
    ModalBottomSheet(
        close,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface,
    ) {
        // Scrolling is applied before the padding, so the padding scrolls with the content.
        // imePadding keeps the lower fields above an on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = Tokens.Space.s6)
                .imePadding()
                .testTag("collaboration-sheet"),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UnderWayFace(row)
                Column(Modifier.weight(1f)) {
                    // The short name is built from the row together with opened.machine.
                    ChiefText(
                        text = UnderWayWords.whoShort(row, opened.machine),
                        style = ChiefType.uiStrong.at(15f),
                        color = colors.text,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        UnderWayDotView(underWayDot(row, now))
                        // The space name is capped at 200 characters and prefixed with a
                        // separator, so "Docs" becomes " · Docs". Without a name the suffix is
                        // empty and only the active words show.
                        val where = opened.spaceName?.let { " · " + it.take(200) } ?: ""
                        ChiefText(
                            text = UnderWayWords.activeWords(row, now) + where,
                            style = ChiefType.small.at(13f).tabular(),
                            color = colors.textSecondary,
                        )
                    }
                }
            }
            // The statement is shown only when UnderWayWords gives one, inside a selection region
            // so it can be copied.
            UnderWayWords.statement(row)?.let { statement ->
                SelectionContainer {
                    ChiefText(
                        text = statement,
                        style = ChiefType.small.at(14f),
                        color = colors.text,
                    )
                }
            }
            UnderWayWords.asked(row, now)?.let { asked ->
                ChiefText(
                    text = asked,
                    style = ChiefType.small.at(13f).tabular(),
                    color = colors.textSecondary,
                )
            }
            // The status block needs progress, so rows without any skip it entirely.
            row.progress?.let { progress ->
                UnderWayStatus(row, progress, now)
            }
            // Keyed by the row's id, so opening a different row starts collapsed. Once set, this
            // flag both expands the activity and hides the "All activity" button; nothing here
            // sets it back to false.
            val all = remember(row.id) { mutableStateOf(false) }
            UnderWayActivity(opened, api, all.value, now)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the context owner sees "Stop sharing", and only when a stop callback is
                // given. It is disabled while another action is in flight, so it cannot be pressed
                // twice.
                if (row.viewerOwnsContext && stop != null) {
                    ChiefButton(
                        stop,
                        ButtonKind.PRIMARY,
                        fullWidth = true,
                        enabled = !acting,
                        modifier = Modifier.weight(1f).testTag("collaboration-stop-sharing-${row.id}"),
                    ) {
                        ButtonText("Stop sharing")
                    }
                }
                // This matches the condition under which UnderWayActivity has a scope, an audience
                // or context ownership, so the button never appears when the activity section
                // would return empty.
                if (!all.value && (audience != null || row.viewerOwnsContext)) {
                    ChiefButton(
                        { all.value = true },
                        ButtonKind.SECONDARY,
                        fullWidth = true,
                        modifier = Modifier.weight(1f).testTag("collaboration-all-activity-${row.id}"),
                    ) {
                        ButtonText("All activity")
                    }
                }
            }
            val openRun = LocalOpenRunConversation.current
            // An id is kept only when the viewer owns the context and a conversation opener is
            // provided. That is why the `!!` on openRun at 330 always holds.
            val conversationId = row.run?.conversationId?.takeIf { row.viewerOwnsContext && openRun != null }
            conversationId?.let { id ->
                ChiefButton(
                    {
                        // The sheet is closed before the conversation is opened.
                        close()
                        openRun!!(id)
                    },
                    ButtonKind.SECONDARY,
                    fullWidth = true,
                    modifier = Modifier.testTag("collaboration-open-run-${row.id}"),
                ) {
                    ButtonText("Open run")
                }
            }
            // The "Open space" button appears only when the caller supplies a callback.
            openSpace?.let { open ->
                ChiefButton(
                    open,
                    ButtonKind.QUIET,
                    fullWidth = true,
                    modifier = Modifier.testTag("collaboration-open-space-${row.id}"),
                ) {
                    ButtonText("Open space")
                }
            }
            // The technical facts come last and start folded.
            UnderWayTechnical(row, opened, now)
        }
    }
}

/**
 * Activity of one piece of work: a page is read when the sheet opens and again when progress
 * moves; once expanded it can be filtered between updates and everything and paged back to
 * earlier entries.
 */
@Composable
fun UnderWayActivity(
    opened: UnderWayOpened,
    api: ChiefApi,
    expanded: Boolean,
    now: Long,
) {
    val colors = Chief.colors
    val row = opened.row
    // without an audience there is no log to read, so nothing is shown
    val scope = opened.audience ?: (if (row.viewerOwnsContext) CollaborationScope.Fleet else null) ?: return
    // Every piece of state below is keyed by the row's id, so switching rows discards the filter,
    // the loaded entries, the cursor, the remaining count and any failure.
    val filter = androidx.compose.runtime.remember(row.id) { androidx.compose.runtime.mutableStateOf(false) }
    // Null means no page has been read yet, which shows "Reading…"; an empty list means a page was
    // read but held nothing.
    val entries = androidx.compose.runtime.remember(row.id) { androidx.compose.runtime.mutableStateOf<List<CollaborationLogEntry>?>(null) }
    val next = androidx.compose.runtime.remember(row.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // The number of earlier entries the last page reported, which drives the pager and its label.
    val retained = androidx.compose.runtime.remember(row.id) { androidx.compose.runtime.mutableStateOf(0) }
    val failed = androidx.compose.runtime.remember(row.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val paging = remember(row.id) { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Always false while collapsed; while expanded it follows the filter chip. It is passed both
    // to the log read and to noActivity.
    val showUpdates = expanded && filter.value
    // Remembered once, this maps a NOT_FOUND error to a sentence saying the activity isn't shared,
    // and any other ChiefError to its own message.
    val refused = remember {
        { fault: ChiefError ->
            if (fault.code == ChiefError.Code.NOT_FOUND) {
                "This work’s activity isn’t shared with you here."
            } else {
                fault.message
            }
        }
    }
    // The read re-runs when the row changes, when its progress seq advances, or when the filter or
    // expansion changes. Each run replaces the entries with a fresh first page of 20 (expanded) or
    // 5 (collapsed), which drops any earlier pages already loaded.
    LaunchedEffect(row.id, row.progress?.seq, showUpdates, expanded) {
        // Any previous failure is cleared before reading, while the old entries stay visible until
        // the new page arrives.
        failed.value = null
        try {
            // Whatever the boundary check decides, the fault is always rethrown at 400. A
            // ChiefError therefore always ends at the outer catch, whose refused text replaces any
            // fallback sentence set here; other throwables leave the effect.
            val page = try {
                api.collaboration.log(scope, row.id, row.ownerId, showUpdates, limit = if (expanded) 20 else 5)
            } catch (fault: Throwable) {
                // a failure outside the API's own errors shows the plain sentence instead
                if (Boundary.fails(fault)) {
                    // Setting the fallback message is itself guarded: an inner throwable is
                    // swallowed only when Boundary.contains accepts it, and otherwise rethrown.
                    try {
                        failed.value = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw fault
            }
            // A successful read replaces the list, the cursor and the remaining count together.
            entries.value = page.entries
            next.value = page.next
            retained.value = page.remaining
        } catch (fault: ChiefError) {
            failed.value = refused(fault)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("collaboration-activity-${row.id}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ai.selrira.chief.theme.Eyebrow("ACTIVITY")
        // The filter chips and the numbered plan appear only in the expanded view.
        if (expanded) {
            ai.selrira.chief.theme.ManageChips(
                listOf(
                    ai.selrira.chief.theme.ManageChip(
                        title = "Updates",
                        selected = !filter.value,
                        onClick = { filter.value = false },
                    ),
                    ai.selrira.chief.theme.ManageChip(
                        title = "Everything",
                        selected = filter.value,
                        onClick = { filter.value = true },
                    ),
                ),
            )
            val plan = row.progress?.plan ?: emptyList()
            if (plan.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Step numbers are 1-based against step.done, with 0 when there is no step.
                    // With done 3, items 1 and 2 get a tick, item 3 is bold in the primary text
                    // colour, and later items are plain. Each name is capped at 200 characters.
                    val current = row.progress?.step?.done ?: 0
                    plan.forEachIndexed { index, item ->
                        val label = "${index + 1}. ${item.name.take(200)}${if (index + 1 < current) " ✓" else ""}"
                        ai.selrira.chief.theme.ChiefText(
                            text = label,
                            style = if (index + 1 == current) ai.selrira.chief.theme.ChiefType.uiStrong.at(13f) else ai.selrira.chief.theme.ChiefType.small.at(13f),
                            color = if (index + 1 == current) colors.text else colors.textSecondary,
                        )
                    }
                }
            }
        }
        // While collapsed, a "progress" entry whose seq equals the current progress seq is
        // dropped, and the rest are capped at 4 out of the 5 read, so removing the duplicate still
        // leaves a full list. Expanded shows every loaded entry.
        val shown = entries.value?.filterNot { entry ->
            // while collapsed, the current progress already shown above is not repeated here
            entry.kind == "progress" && !expanded && entry.entry.get("seq").long == row.progress?.seq
        }?.let { if (expanded) it else it.take(4) }
        when {
            // A failure message takes precedence over loaded entries, so an error after a good
            // read hides the list. Entries that activity() maps to null are skipped without a gap.
            failed.value != null -> ai.selrira.chief.theme.ChiefText(
                text = failed.value!!,
                style = ai.selrira.chief.theme.ChiefType.small.at(13f),
                color = colors.textMuted,
            )

            shown == null -> ai.selrira.chief.theme.ChiefText(
                text = "Reading…",
                style = ai.selrira.chief.theme.ChiefType.small.at(13f),
                color = colors.textMuted,
            )

            shown.isEmpty() -> ai.selrira.chief.theme.ChiefText(
                text = UnderWayWords.noActivity(showUpdates),
                style = ai.selrira.chief.theme.ChiefType.small.at(13f),
                color = colors.textMuted,
            )

            else -> shown.forEach { entry ->
                UnderWayWords.activity(entry)?.let { line ->
                    UnderWayActivityLine(line, UnderWayWords.short(UnderWayWords.since(row, entry.at, now)))
                }
            }
        }
        val cursor = next.value
        // The pager appears only when expanded, with a cursor and a positive remaining count.
        if (expanded && cursor != null && retained.value > 0) {
            ChiefButton(
                {
                    // Each press reads 5 earlier entries from the cursor captured at composition
                    // and appends them after the loaded ones. Only ChiefError is turned into a
                    // failure message here.
                    if (paging.value) return@ChiefButton
                    paging.value = true
                    coroutineScope.launch {
                        try {
                            val page = api.collaboration.log(scope, row.id, row.ownerId, showUpdates, cursor, 5)
                            entries.value = (entries.value.orEmpty()) + page.entries
                            next.value = page.next
                            retained.value = page.remaining
                        } catch (fault: ChiefError) {
                            failed.value = refused(fault)
                        } finally {
                            paging.value = false
                        }
                    }
                },
                ButtonKind.QUIET,
            ) {
                ButtonText(UnderWayWords.earlier(retained.value))
            }
        }
    }
}

/** One activity line: a state mark (hollow when the kind has no colour), the sentence, then the
 * small detail and age, muted. */
@Composable
fun UnderWayActivityLine(line: UnderWayWords.ActivityLine, ageWords: String?) {
    // Known marks map to a colour. Any other mark gives null, which draws a hollow muted ring at
    // 523 instead of a filled dot.
    val tint = when (line.mark) {
        "working" -> ai.selrira.chief.theme.Chief.colors.success
        "blocked" -> ai.selrira.chief.theme.Chief.colors.warning
        "failed" -> ai.selrira.chief.theme.Chief.colors.danger
        "ask", "waiting_on_person" -> ai.selrira.chief.theme.Chief.colors.accent
        else -> null
    }
    // the mark and the text are read as one item
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        // The 9 dp mark is pushed down 6 dp and the row aligns to the top, so the mark stays with
        // the first line when the text wraps.
        androidx.compose.foundation.layout.Box(
            Modifier
                .padding(top = 6.dp)
                .size(9.dp)
                .then(
                    if (tint != null) {
                        Modifier.background(tint, androidx.compose.foundation.shape.CircleShape)
                    } else {
                        Modifier.border(
                            androidx.compose.ui.unit.Dp(2f),
                            ai.selrira.chief.theme.Chief.colors.textMuted,
                            androidx.compose.foundation.shape.CircleShape,
                        )
                    },
                ),
        )
        Column(Modifier.weight(1f)) {
            ai.selrira.chief.theme.ChiefText(
                text = line.text,
                style = ai.selrira.chief.theme.ChiefType.small.at(14f),
                color = ai.selrira.chief.theme.Chief.colors.text,
            )
            // The detail and the age are joined by " · ", and either may be missing. When both are
            // null the line is an empty string but still composed.
            ai.selrira.chief.theme.ChiefText(
                text = listOfNotNull(line.small, ageWords).joinToString(" · "),
                style = ai.selrira.chief.theme.ChiefType.small.at(12f).tabular(),
                color = ai.selrira.chief.theme.Chief.colors.textMuted,
            )
        }
    }
}

@Composable
fun UnderWayStatus(
    row: CollaborationParticipant,
    progress: CollaborationProgress,
    now: Long,
) {
    val colors = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(colors.subtle, RoundedCornerShape(10.dp))
            .padding(12.dp)
            .testTag("collaboration-status-${row.id}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // each live part turns over with its own key: the chip, the step count and the text
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip is keyed by its words, so Flip sees a new key only when the words change.
            // mayHaveStopped is read from the row at this composition, not from the flipped value.
            ai.selrira.chief.theme.Flip(progress, key = { UnderWayWords.stateChip(it) }) { current ->
                UnderWayStateChip(current, mayHaveStopped = row.mayHaveStopped(now))
            }
            // The step count is keyed by the done and total pair, so only a real change in either
            // gives a new key.
            progress.step?.let { step ->
                ai.selrira.chief.theme.Flip(step, key = { it.done to it.total }) { current ->
                    ai.selrira.chief.theme.ChiefText(
                        text = UnderWayWords.stepWords(current),
                        style = ai.selrira.chief.theme.ChiefType.uiStrong.at(13f).tabular(),
                        color = colors.text,
                        maxLines = 1,
                    )
                }
            }
            // The weighted spacer pushes the update age to the end of the row.
            Spacer(Modifier.weight(1f))
            ai.selrira.chief.theme.ChiefText(
                text = UnderWayWords.short(UnderWayWords.updateAge(row, progress, now)),
                style = ai.selrira.chief.theme.ChiefType.small.at(12f).tabular(),
                color = colors.textMuted,
                maxLines = 1,
            )
        }
        // The bar appears only with a step. A "blocked" state paints it in the warning colour, and
        // the sheen runs only when underWayRunning says the work is visibly running.
        progress.step?.let { step ->
            UnderWayStepBar(
                step = step,
                warning = progress.state == "blocked",
                height = 5.dp,
                fullWidth = true,
                sheen = underWayRunning(row, now),
            )
        }
        // The status text is keyed by seq and text together; null text shows as an empty line.
        ai.selrira.chief.theme.Flip(progress, key = { it.seq to it.text }) { current ->
            SelectionContainer {
                ai.selrira.chief.theme.ChiefText(
                    text = current.text ?: "",
                    style = ai.selrira.chief.theme.ChiefType.small.at(13f),
                    color = colors.textSecondary,
                )
            }
        }
        // The reason is shown only when present, capped at 1000 characters.
        progress.reason?.let { reason ->
            ai.selrira.chief.theme.ChiefText(
                text = reason.take(1000),
                style = ai.selrira.chief.theme.ChiefType.small.at(13f),
                color = colors.textSecondary,
            )
        }
    }
}

/** The technical facts, folded behind one row; the values are selectable. */
@Composable
fun UnderWayTechnical(participant: CollaborationParticipant, opened: UnderWayOpened, now: Long) {
    // Keyed by the participant's id, so every new participant starts with the facts folded.
    val expanded = androidx.compose.runtime.remember(participant.id) { androidx.compose.runtime.mutableStateOf(false) }
    UnderWayFold("Technical", expanded.value, toggle = { expanded.value = !expanded.value })
    // The fold row is always drawn; returning here means the facts are composed only while it is
    // open.
    if (!expanded.value) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each fact appears only when its source is non-null. UnderWayFact's precondition also
        // requires non-empty text for both label and value.
        UnderWayWords.branch(participant)?.let { UnderWayFact("Branch", it, mono = true) }
        UnderWayWords.places(opened.resources)?.let { UnderWayFact("Working in", it, mono = false) }
        UnderWayWords.since(participant, participant.statementAt, now)
            ?.let { UnderWayFact("Said", UnderWayWords.short(it), mono = false) }
        // The agent and work ids are always listed, in monospace, so they can be copied exactly.
        UnderWayFact("Agent · work", "${participant.agentId} · ${participant.id}", mono = true)
    }
}

/**
 * One labelled fact. Both words must be present; the value is a selection region so it can be
 * copied.
 */
@Composable
fun UnderWayFact(word: String, value: String, mono: Boolean) {
    // An empty label or value fails this precondition before anything is drawn.
    pre(word.isNotEmpty() && value.isNotEmpty()) { "a fact with words" }
    val colors = Chief.colors
    // the label is muted; the value is the fact
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label sits in a fixed 96 dp column, so values in stacked facts line up.
        ai.selrira.chief.theme.ChiefText(
            text = word,
            style = ai.selrira.chief.theme.ChiefType.small.at(14f),
            color = colors.textMuted,
            modifier = Modifier.width(96.dp),
        )
        // The value takes the remaining width. Monospace is used for identifiers, and tabular
        // figures for the rest.
        SelectionContainer(Modifier.weight(1f)) {
            ai.selrira.chief.theme.ChiefText(
                text = value,
                style = if (mono) ai.selrira.chief.theme.ChiefType.mono.at(13f) else ai.selrira.chief.theme.ChiefType.small.at(14f).tabular(),
                color = colors.textSecondary,
            )
        }
    }
}

/**
 * A fold names what it hides; the chevron turns when it is open and the description says so.
 */
@Composable
fun UnderWayFold(
    line: String,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    toggle: () -> Unit,
) {
    pre(line.isNotEmpty()) { "the line says what is folded" }
    val colors = Chief.colors
    // The row is at least the target size tall and acts as one button. Its merged description adds
    // ", showing" while open, so the state is heard as well as seen.
    Row(
        modifier = modifier.fillMaxWidth()
            .heightIn(min = ai.selrira.chief.theme.Tokens.Size.target)
            .clickable(role = Role.Button, onClick = toggle)
            .semantics(mergeDescendants = true) { contentDescription = if (expanded) "$line, showing" else line },
        horizontalArrangement = Arrangement.spacedBy(ai.selrira.chief.theme.Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron turns 90 degrees when open and sits flat when folded.
        ai.selrira.chief.theme.ChiefIconView(
            icon = ai.selrira.chief.theme.ChiefIcon.CHEVRON,
            tint = colors.textSecondary,
            size = 14.dp,
            modifier = Modifier.rotate(if (expanded) 90f else 0f),
        )
        ai.selrira.chief.theme.ChiefText(
            text = line,
            style = ai.selrira.chief.theme.ChiefType.ui.at(14f),
            color = colors.textSecondary,
            modifier = Modifier.weight(1f),
        )
    }
}

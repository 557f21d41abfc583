package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingAction

import ai.selrira.chief.client.places.Waiting
import ai.selrira.chief.client.places.WaitingFold
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.SessionMark
import ai.selrira.chief.theme.SessionMarkKind
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * The waiting room: gap notes, the counted groups, the uncounted questions, then the cleared and
 * answered sections and the notification settings or the ask-less-often row.
 */
@Composable
fun WaitingList(
    read: Waiting,
    model: WaitingModel,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    // Ids of the folds the user has opened; survives recreation.
    var openIds by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Rebuilt on each composition from the saved ids. Toggling an id removes it if present and
    // adds it otherwise, and loading a fold goes to the model.
    val folds = FoldsOpen(
        openIds.toSet(),
        { id: String -> openIds = if (openIds.contains(id)) openIds - id else openIds + id },
        { fold: WaitingFold -> model.loadFold(fold) },
    )

    for (gap in read.gaps) { ChatNote(gap, tone = NoteTone.WARN) }
    if (read.unreadable > 0) { ChatNote(WaitingWords.unreadable(read.unreadable), tone = NoteTone.WARN) }

    // Quiet means nothing is shown. It picks the empty panel, the answered list without its
    // toggle, and the ask-less row instead of the notification row.
    val quiet = read.shown == 0
    // The empty panel is skipped while any items are unreadable, so it never appears beside the
    // unreadable warning.
    if (quiet && read.unreadable == 0) {
        val words = Place.WAITING.empty
        ManageEmptyPanel(words.title, words.message)
    }

    for (group in read.countedGroups) { WaitingSection(group, model, folds, act, open) }

    if (read.uncounted.isNotEmpty()) {
        UncountedSection(read, model, folds, act, open)
    }

    if (read.cleared.isNotEmpty()) {
        // Starts hidden. Because it is remembered inside the condition, the choice is dropped
        // whenever the cleared list empties and the section leaves composition.
        var shown by rememberSaveable { mutableStateOf(false) }
        ManageSection(
            "Cleared by Chief", count = read.cleared.size,
            actions = { ManageLink(if (shown) "Hide" else "Show", onClick = { shown = !shown }) },
        ) {
            if (shown) {
                ChiefText("Chief stopped asking about these because they no longer need you. Nothing was answered or sent.", style = ChiefType.small, color = Chief.colors.textMuted)
                ManageList(read.cleared, itemKey = { it.id }) { item -> ClearedRow(item, item.id in model.answering, model.refused[item.id], act, open) }
            }
        }
    }
    if (read.answered.isNotEmpty()) {
        var shown by rememberSaveable { mutableStateOf(false) }
        // With nothing waiting, the answered list is always shown and has no toggle.
        ManageSection(
            "Answered today", count = read.answered.size,
            actions = {
                if (!quiet) {
                    ManageLink(if (shown) "Hide" else "Show", onClick = { shown = !shown })
                }
            },
        ) { if (quiet || shown) { ManageList(read.answered, itemKey = { it.id }) { item -> AnsweredRow(item, item.id in model.answering, model.refused[item.id], act, open) } } }
    }
    // Exactly one of this row and the ask-less section shows, since both turn on quiet.
    if (!quiet) ManageList(listOf("/account/notifications")) { path ->
        ManageRow(
            title = "Messages to you",
            subtitle = "Choose which messages notify you.",
            leading = { SessionMark(SessionMarkKind.CHANNEL) },
            onClick = { open(path) }
        )
    }
    if (quiet) {
        ManageSection("Ask less often") {
            ManageList(listOf(read.askLess)) { rate -> AskLessRow(rate, open) }
        }
    }
}

/** The row that leads to choosing how often Chief asks: [path] is that settings page. */
@Composable
internal fun AskLessRow(path: String, open: (String) -> Unit) {
    ManageRow(
        title = "How often Chief asks",
        subtitle = "Fewer questions, more left to Chief.",
        trailing = { ManageChevron() },
        onClick = { open(path) },
    )
}

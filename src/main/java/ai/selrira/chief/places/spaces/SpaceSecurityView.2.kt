package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The security page of one space: what the Chief does there now, and ways to change it. */
@Composable
fun SpaceSecurityScreen(
    spaces: SpacesModel,
    space: String,
    words: String,
    changeWords: (String) -> Unit,
    back: () -> Unit,
    settings: () -> Unit,
    draft: () -> Unit,
    openProjects: () -> Unit,
) {
    // An empty space would key every map and saved state below by the same empty value.
    pre(space.isNotEmpty()) { "A space is needed" }
    val colors = Chief.colors
    val security = spaces.security
    val openAccess = LocalOpenAccess.current
    // Both filters are keyed by space, so opening another space starts them empty, while a
    // configuration change keeps them.
    var query by rememberSaveable(space) { mutableStateOf("") }
    var kind by rememberSaveable(space) { mutableStateOf("") }

    // Loading runs once per space, not on every recomposition.
    LaunchedEffect(space) { security.load(space) }
    // Each change of space, query or kind restarts this effect and cancels a pending delay, so
    // only a pause of 250 ms after the last keystroke reaches the search. Changing the kind with
    // an empty query searches at once.
    LaunchedEffect(space, query, kind) {
        // Debounce typing; an empty query searches at once.
        if (query.isNotEmpty()) delay(250)
        security.search(space, query, kind)
    }
    BackHandler(onBack = back)

    // Both maps are keyed by space; a missing entry means that space has not loaded yet.
    val view = security.views[space]
    val catalog = security.catalogs[space]

    Column(Modifier.fillMaxWidth()) {
        // Until the view arrives, the title falls back to the name the spaces model holds.
        SpaceScreenHeader("Security in ${view?.name ?: spaces.name(space)}", "Back to the chat", back)
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.s4, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(Space.s7),
        ) {
            // This note is read without a space key, so the same note shows whichever space is
            // open until it is dismissed.
            security.note?.let { note ->
                ChatNote(note, action = "Done", onAction = { security.dismissNote() })
            }

            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                SpaceScreenHeading("Right now")
                // A loaded view wins over a recorded problem; the warning shows only while no view
                // exists, and progress only while neither does.
                if (view != null) {
                    view.unapplied?.let { unapplied -> SecurityUnappliedCard(spaces, space, unapplied) }
                    RightNowCard(security, view, space)
                    ChiefButton(settings, ButtonKind.SECONDARY, fillWidth = true) {
                        ChiefText("Open settings", ChiefType.label, Chief.colors.text)
                    }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .chiefCard(colors)
                            .padding(Space.s4),
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                    ) {
                        ChiefText(
                            "Shared projects",
                            ChiefType.subheading.at(15.5f),
                            colors.text,
                            Modifier.semantics { heading() },
                        )
                        ChiefText(
                            "Space context includes the conversation and approved shared projects. Manage each project\u2019s sharing from its page.",
                            ChiefType.small.at(13.5f),
                            colors.textSecondary,
                        )
                        ChiefButton(openProjects, ButtonKind.SECONDARY, small = true) {
                            ChiefText("Open projects", ChiefType.label, Chief.colors.text)
                        }
                    }
                } else if (security.viewProblems[space] != null) {
                    ChatNote(
                        security.viewProblems[space]!!,
                        NoteTone.WARN,
                        "Try again",
                        { security.retryView(spaces, space) },
                    )
                } else {
                    ChatProgress("Reading what your Chief does here\u2026")
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(Space.s5)) {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                    SpaceScreenHeading("Change it")
                    ChiefText(
                        "Nothing above changes until you choose something here. It only affects your own Chief, apart from who gets in.",
                        ChiefType.small.at(13.5f),
                        colors.textSecondary,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SpaceScreenHeading("Say how it should work")
                    val talk = security.talk
                    // Drafting stays enabled when there is no talk; it is turned off only while a
                    // talk is working.
                    SpaceComposer(
                        words,
                        changeWords,
                        "How this space should work, in your words",
                        "Everyone can ask questions, and my Chief checks with me first. Don't show them what my agents are working on.",
                        "Chief writes a draft. Nothing changes until you apply it.",
                        "Write a draft",
                        true,
                        !(talk != null && talk.working),
                        { security.writeDraft(space, words, draft) },
                    )
                    StillWriting(security, space, draft)
                    SpaceAuthorReads(true)
                }

                Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                    SpaceScreenHeading("Or start from a preset")
                    PresetFilters(
                        query,
                        { query = it },
                        kind,
                        { kind = it },
                        catalog?.kinds ?: emptyList(),
                    )
                    security.catalogProblems[space]?.let { problem ->
                        ChatNote(problem, NoteTone.WARN)
                    }
                    // A problem with an earlier catalog still present shows both the warning and
                    // the presets; progress shows only when neither exists.
                    if (catalog == null && security.catalogProblems[space] == null) {
                        ChatProgress("Reading the presets\u2026")
                    }
                    if (catalog != null) {
                        // The "Yours" and "Chief's" labels appear only when the user has presets
                        // of their own; otherwise Chief's list shows without a label.
                        if (catalog.yours.isNotEmpty()) {
                            ChiefText("Yours", ChiefType.label, colors.textMuted)
                            PresetRows(catalog.yours) { entry ->
                                SecurityPresetCard(spaces, space, view, entry, true, query, kind, openAccess)
                            }
                            ChiefText("Chief's", ChiefType.label, colors.textMuted)
                        }
                        PresetRows(catalog.entries) { entry ->
                            SecurityPresetCard(spaces, space, view, entry, false, query, kind, openAccess)
                        }
                        // This hint shows only when both lists are empty, which with a filter set
                        // means nothing matched.
                        if (catalog.entries.isEmpty() && catalog.yours.isEmpty()) {
                            ChiefText(
                                "Nothing matches that. Say what you want above, and Chief will write it.",
                                ChiefType.small,
                                colors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
    }
}

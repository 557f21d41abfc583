package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The draft page of the new-space flow: shows the security Chief drafted for
 * the space, then asks for its name before the draft is passed on.
 */
@Composable
fun NewSpaceDraftPage(
    model: ChatModel,
    name: String,
    hint: String,
    onName: (String) -> Unit,
    problem: String?,
    onBack: () -> Unit,
    onNext: (SecurityDraft) -> Unit,
) {
    val c = Chief.colors
    val space = model.spaces
    // The keyboard and navigation-bar insets are unioned, so each side is padded by the larger of
    // the two, not their sum. With the keyboard open, it can't cover the name field or the button,
    // and the bottom isn't padded twice.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
    ) {
        SpaceScreenHeader("Chief's draft", "Back to New space", onBack)
        // weight(1f) gives this scrolling column only the height left under the header, which
        // verticalScroll needs to be bounded.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.S4, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(Space.S4),
        ) {
            SpaceDraftTalkBody(
                model = space.security,
                heading = null,
                emptyNote = "Nothing is made until you create it.",
                name = name,
                hint = hint,
                body = { draft ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .chiefCard(c)
                            .padding(Space.S4),
                        verticalArrangement = Arrangement.spacedBy(Space.S3),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The name is trimmed for the heading, so "  Plan " shows as "Plan". A
                            // blank name reads "this space".
                            SpaceScreenHeading(
                                "How ${name.trim().ifEmpty { "this space" }} would work",
                            )
                            ChiefText("Not made yet", ChiefType.small, c.textSecondary)
                        }
                        // The facts come first, then the three lists of what is allowed.
                        SecurityFactRows(draft.facts)
                        SecurityList(
                            "Then they can, without asking you",
                            draft.panel.withoutAsking,
                            SecurityTone.CAN,
                        )
                        SecurityList(
                            "Then they can, once you say yes",
                            draft.panel.onceYouSayYes,
                            SecurityTone.ASKS,
                        )
                        SecurityList("Then they can't", draft.panel.cant, SecurityTone.CANT)
                        DraftCouldnt(draft)
                        // A null preview, or one without a blocked reason, still shows the name
                        // field and button.
                        val blocked = draft.preview?.blocked
                        when {
                            // A blocked preview replaces the name field and the button.
                            blocked != null ->
                                ChatNote(blocked, NoteTone.WARN)
                            else -> {
                        Column(verticalArrangement = Arrangement.spacedBy(Space.S1)) {
                            ChiefText("Name", ChiefType.uiStrong.at(14f), c.text)
                            ChiefField(
                                value = name,
                                onNameChange = onName,
                                placeholder = "Launch plan with Acme",
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                fieldLabel = "Name",
                            )
                        }
                        // A null problem shows no note, and the field stays directly above the
                        // button.
                        if (problem != null) ChatNote(problem, NoteTone.WARN)
                        // `onNext` receives the draft that was shown.
                        val tell = remember(onNext, draft) { { onNext(draft) } }
                        // The button is disabled for an empty or whitespace-only name, and while
                        // the spaces model is acting, which stops a second create during one in
                        // progress.
                        ChiefButton(
                            onClick = tell,
                            fullWidth = true,
                            enabled = name.isNotBlank() && !space.acting,
                        ) {
                            ChiefText("Create space", ChiefType.uiStrong, Chief.colors.text)
                        }
                            }
                        }
                    }
                },
            )
        }
    }
}

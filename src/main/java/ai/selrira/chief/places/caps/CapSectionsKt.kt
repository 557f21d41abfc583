package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** One pending change to check, apply, or scrap. */
@Composable
fun CapChangeReview(model: CapsModel, change: CapPendingChange, back: () -> Unit) {
    val c = Chief.colors
    val uriHandler = LocalUriHandler.current
    // Apply and Discard wait for both the running action and other work. Back checks only working,
    // so it stays usable while an action runs.
    val busy = model.acting || model.working

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
    ) {
        ChiefButton(
            back,
            ButtonKind.QUIET,
            true,
            enabled = !model.working,
            modifier =
                Modifier.semantics {
                    testTag = "caps.nav"
                    contentDescription = "Back to the cap"
                },
        ) {
            ChiefText("Back", ChiefType.uiStrong, Chief.colors.text)
        }

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(
                text = "Check the change",
                style = ChiefType.heading.at(20f),
                color = c.text,
                modifier = Modifier.semantics { contentDescription = "Chief caps. Check the change." },
            )
            ChiefText(text = change.title, style = ChiefType.uiStrong, color = c.text, maxLines = 2)
        }

        // A success outcome and an action failure can both be set, so both notes may show at once.
        model.outcome?.let { CapsNote(NoteTone.SUCCESS, it) }
        model.actionFailure?.let { CapsNote(NoteTone.DANGER, it.message) }

        // Any state other than Failed or Ready, such as a load still running, shows the reading
        // placeholder.
        when (val review = model.review) {
            is CapsPart.Failed ->
                CapsNote(NoteTone.WARNING, "The change couldn't be read. ${review.error.message}")

            is CapsPart.Ready -> {
                val view = review.ready
                ReviewHead(view)

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    ChiefButton(
                        { model.scope.launch { acceptCapChange(model) } },
                        ButtonKind.PRIMARY,
                        true,
                        enabled = !busy && view.missingScopes.isEmpty(),
                    ) {
                        ChiefText("Apply this version", ChiefType.uiStrong, Chief.colors.text)
                    }
                    ChiefButton(
                        { model.scope.launch { rejectCapChange(model) } },
                        ButtonKind.QUIET,
                        true,
                        enabled = !busy,
                    ) {
                        ChiefText("Discard", ChiefType.uiStrong, Chief.colors.text)
                    }
                }

                // Both sections get the same pair in swapped order, each comparing its own list
                // against the other one.
                OfferSection("After the change", view.after, view.before, "New", PillTone.OK)
                OfferSection("Now", view.before, view.after, "Goes", PillTone.BAD)

                if (view.missingScopes.isNotEmpty()) {
                    CapsNote(
                        NoteTone.WARNING,
                        "This needs more from your account. Allow it on Chief's page, then use this version.",
                    )
                    // Only http and https links get a button. Any other scheme, or a null url,
                    // shows the warning with no way out from here.
                    val link = view.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    if (link != null) {
                        ChiefButton(
                            { openLink(uriHandler, link) },
                            ButtonKind.SECONDARY,
                            true,
                        ) {
                            ChiefText("Open Chief's page", ChiefType.uiStrong, Chief.colors.text)
                        }
                    }
                }

                ChiefText(
                    text =
                        "Nothing changes until you tap it. The cap keeps its link, handle and memory, " +
                            "and whoever holds it gets the change on their next request.",
                    style = ChiefType.small,
                    color = c.textMuted,
                )

                ChiefButton(
                    back,
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !model.working,
                ) {
                    ChiefText("Back", ChiefType.uiStrong, Chief.colors.text)
                }
                // Only a live cap can be tried or improved.
                val active = model.chosen?.takeIf { it.state.isLive() }
                if (active != null) {
                    // The try section needs a loaded page with at least one form. An empty list
                    // hides it and its divider.
                    model.page.value?.tryForms?.takeIf { it.isNotEmpty() }?.let { forms ->
                        Divider()
                        CapTrySection(model, active, forms, view.versionId)
                    }
                    Divider()
                    CapImproveBox(model, active, view.versionId)
                }
            }

            else -> CapsReading("Reading the change…")
        }
    }
}

package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.client.places.CapPublishOffer
import ai.selrira.chief.client.places.CapPublishRequest
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** The cap's "Public" section: the allowed line for a held publish, or the door to publishing
 * it when the page offers one. Renders nothing when there is neither. */
@Composable
fun CapPublishSection(
    model: CapsModel,
    item: CapItem,
    capId: String,
    page: CapPage?,
) {
    val colors = Chief.colors
    // The held entry is looked up under CapsModel.publishHeldKey(capId), the same key the undo
    // action below uses, so the line shown and the line undone always match.
    val entry = HeldAllows.entry(CapsModel.publishHeldKey(capId))
    // A null offer, whether from a missing page or a page without one, means publishing isn't
    // available here.
    val publish = page?.publish
    // Shows the held publish again whenever the page reports one.
    LaunchedEffect(page?.publishHeld) {
        // Because the effect is keyed on page?.publishHeld, it reruns only when that value
        // changes; a null value does nothing, and a non-null one is passed on as epoch
        // milliseconds with the cap's title.
        page?.publishHeld?.let { model.showHeldPublish(capId, item.title, it.toEpochMilli()) }
    }
    // Returning before the Column means not even the "Public" eyebrow is drawn when there is
    // neither a held entry nor an offer.
    if (entry == null && publish == null) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Eyebrow("Public")
        // A held entry takes precedence: while one exists, the offer text, the button and the
        // sheet are all left out, even if an offer is present.
        if (entry != null) {
            AllowedLine(
                entry.effectiveAtMs,
                onUndo = { HeldAllows.undo(CapsModel.publishHeldKey(capId)) },
                label = "Published",
            )
        } else if (publish != null) {
            ChiefText(
                "Publishing gives it a lasting address anyone may use without being handed "
                    + "anything, listed in the directory for people and agents to find. No "
                    + "link guards it, so its limits do.",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
            // The button is disabled while model.acting is set, so a new sheet can't be opened
            // during another action.
            ChiefButton(
                onClick = { model.publishing = true },
                kind = ButtonKind.SECONDARY,
                fullWidth = true,
                enabled = !model.acting,
            ) { ButtonText("Publish publicly") }
            // The sheet stays composed only while model.publishing is true; this button sets it,
            // and the sheet's dismiss and Cancel clear it, which removes the sheet from
            // composition.
            if (model.publishing) CapPublishSheet(model, item, capId, publish)
        }
    }
}

// Sheet that publishes the cap under one of the offered orgs.
@Composable
fun CapPublishSheet(
    model: CapsModel,
    item: CapItem,
    capId: String,
    offer: CapPublishOffer,
) {
    // The first org is read as the default on the saved `under` value below, so the offer must
    // list at least one org.
    pre(offer.orgs.isNotEmpty()) { "an org to publish under" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Each saveable value is keyed by capId, so the form survives recreation but starts over for a
    // different cap; the name is seeded from the offer and the org from its first entry.
    var name by rememberSaveable(capId) { mutableStateOf(offer.name) }
    var under by rememberSaveable(capId) { mutableStateOf(offer.orgs[0].id) }
    var publicName by rememberSaveable(capId) { mutableStateOf("") }
    var tags by rememberSaveable(capId) { mutableStateOf("") }
    var askWrites by rememberSaveable(capId) { mutableStateOf(true) }
    // Plain remember is used, so an open dropdown is closed again after recreation.
    var choosing by remember { mutableStateOf(false) }

    // This is null if the saved org id matches none of the offered orgs; the org section then
    // disappears, and the publish click does nothing.
    val target = offer.orgs.firstOrNull { it.id == under }
    // An admin publishing under an org without a public name yet gives it one here.
    val firstPublic = target != null && target.publicName == null && target.admin
    // Both names are trimmed and lowercased before they are checked, previewed or sent, so "
    // Book-Time " becomes "book-time".
    val label = name.trim().lowercase()
    val publicPrefix = publicName.trim().lowercase()
    // The public prefix is checked only when one is being set here, with longest = 32, and
    // publishing is blocked while the model is acting.
    val canPublish = CapPublishOffer.isName(label) &&
        (!firstPublic || CapPublishOffer.isName(publicPrefix, longest = 32)) &&
        !model.acting

    // Skipping the partially expanded state opens the sheet fully, and a swipe or outside tap
    // closes it through model.publishing.
    ModalBottomSheet(
        onDismissRequest = { model.publishing = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        // The scroll lets the long form stay reachable on short screens, and the navigation bar
        // padding keeps the buttons clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Tokens.Space.s4)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            ChiefText(
                "Publish this cap publicly?",
                style = ChiefType.uiStrong.at(19f),
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = colors.warningSoft,
                        shape = RoundedCornerShape(Tokens.Radius.md),
                    )
                    .border(
                        width = 1.dp,
                        color = colors.warning,
                        shape = RoundedCornerShape(Tokens.Radius.md),
                    )
                    .padding(Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Every entry of CapPublishWords.LINES is drawn as its own bulleted line inside
                // the warning box.
                for (line in CapPublishWords.LINES) {
                    ChiefText("\u2022 $line", style = ChiefType.small.at(13.5f), color = colors.text)
                }
            }
            ChiefText(
                "Public: anyone may call a public cap at its address; you see every run, "
                    + "and Unpublish ends it.",
                style = ChiefType.small.at(13f),
                color = colors.textMuted,
            )

            target?.let { at ->
                ChiefText("Under the name of", style = ChiefType.uiStrong.at(14f), color = colors.text)
                // A picker is offered only when there is more than one org; with a single org, its
                // label is shown as plain text.
                if (offer.orgs.size > 1) {
                    Column {
                        ChiefButton(
                            onClick = { choosing = true },
                            kind = ButtonKind.SECONDARY,
                            fullWidth = true,
                        ) { ButtonText(CapPublishWords.org(at)) }
                        DropdownMenu(
                            expanded = choosing,
                            onDismissRequest = { choosing = false },
                        ) {
                            for (org in offer.orgs) {
                                // Choosing an org changes `under`, which on recomposition
                                // recomputes target, firstPublic and the address preview, and then
                                // closes the menu.
                                DropdownMenuItem(
                                    text = {
                                        ChiefText(CapPublishWords.org(org), style = ChiefType.body, color = colors.text)
                                    },
                                    onClick = { under = org.id; choosing = false },
                                )
                            }
                        }
                    }
                } else {
                    ChiefText(CapPublishWords.org(at), style = ChiefType.small, color = colors.textSecondary)
                }
            }

            // The field shows only for firstPublic; text typed here stays saved when another org
            // is chosen, but it is sent only when firstPublic holds.
            if (firstPublic) {
                ChiefText(
                    "Its public name: lowercase letters, digits and hyphens",
                    style = ChiefType.uiStrong.at(14f),
                    color = colors.text,
                )
                ChiefField(
                    value = publicName,
                    onValueChange = { publicName = it },
                    label = "Its public name",
                    placeholder = "acme",
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            ChiefText("Address name", style = ChiefType.uiStrong.at(14f), color = colors.text)
            ChiefField(
                value = name,
                onValueChange = { name = it },
                label = "Address name",
                placeholder = "book-time",
                modifier = Modifier.fillMaxWidth(),
            )
            // The preview uses the org's existing public name, else the typed prefix, else "…".
            // For example, no public name, " Acme " typed and the name "Book-Time" give
            // "@acme/book-time".
            ChiefText(
                "@${target?.publicName ?: publicPrefix.ifEmpty { "…" }}/${label.ifEmpty { "…" }}",
                style = ChiefType.mono,
                color = colors.textSecondary,
            )

            // The raw comma-separated text is kept as typed and is parsed only when the request is
            // built.
            ChiefText("Tags: optional, for finding it, comma separated", style = ChiefType.uiStrong.at(14f), color = colors.text)
            ChiefField(
                value = tags,
                onValueChange = { tags = it },
                label = "Tags",
                placeholder = "orders, support",
                modifier = Modifier.fillMaxWidth(),
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            ) {
                ChiefText(
                    "Ask me before anything it does changes something",
                    style = ChiefType.small,
                    color = colors.text,
                    modifier = Modifier.weight(1f),
                )
                // Asking before writes starts switched on.
                Switch(checked = askWrites, onCheckedChange = { askWrites = it })
            }

            // A failure recorded on the model by an action is shown in the sheet, above the
            // buttons.
            model.actionFailure?.let { note -> CapsNote(NoteTone.DANGER, note.message) }

            // The click checks canPublish and target again when it happens; the public name is
            // sent only for a first public name, and null otherwise. The coroutine runs in the
            // composition's scope, so it is cancelled if the sheet leaves composition before
            // publish returns.
            ChiefButton(
                onClick = {
                    if (!canPublish) return@ChiefButton
                    val org = target ?: return@ChiefButton
                    val request = CapPublishRequest(
                        capId = capId,
                        name = label,
                        under = org.id,
                        publicName = publicPrefix.takeIf { firstPublic },
                        askWrites = askWrites,
                        tags = CapPublishRequest.tags(tags),
                    )
                    scope.launch { model.publish(request, item.title) }
                },
                kind = ButtonKind.PRIMARY,
                enabled = canPublish,
                modifier = Modifier.fillMaxWidth(),
            ) { ButtonText("Publish publicly") }
            // Cancel clears model.publishing, the same as dismissing the sheet.
            ChiefButton(
                onClick = { model.publishing = false },
                kind = ButtonKind.SECONDARY,
                modifier = Modifier.fillMaxWidth(),
            ) { ButtonText("Cancel") }
            // The spacer leaves room under the last button at the bottom of the scroll.
            Spacer(Modifier.height(Tokens.Space.s4))
        }
    }
}

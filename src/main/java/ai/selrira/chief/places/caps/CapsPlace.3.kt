package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment

@Composable
fun CapDetailBody(
    model: CapsModel,
    item: CapItem,
    builder: CapBuilderModel,
    builderApi: BuilderApi,
    onDone: () -> Unit,
    openGuest: (String) -> Unit = {},
) {
    val colors = Chief.colors
    val ask = LocalAskChief.current
    val account = LocalShellAccount.current
    val owner = account?.person?.name
    // Empty when the cap has no id, so the questions sent to Chief leave out the " (id)" suffix
    // instead of quoting a null.
    val quotedId = item.capId?.let { " ($it)" }.orEmpty()
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S7),
        horizontalAlignment = Alignment.Start,
    ) {
        // The outcome and a failure can both be set, and both notes are shown above the card.
        model.outcome?.let { CapsNote(NoteTone.SUCCESS, it) }
        model.actionFailure?.let { FailureNote(it) }
        val shape = model.handOver
        val currentUses = model.uses.value
        // The callbacks are remembered per model and item, so the card keeps the same lambdas
        // until either changes.
        CapCard(
            item = item,
            handOver = shape,
            list = currentUses,
            note = owner,
            revoke = remember(model, item) { { model.ask(CapsModel.Confirmation.Revoke(item)) } },
            remove = remember(model, item) { { model.ask(CapsModel.Confirmation.RemoveHeld(item)) } },
        )

        // The check relationship, for live made caps only.
        val settings = model.page.value
        val check = settings?.check
            ?.takeIf { item.kind == CapItem.Kind.MADE && item.state.isLive() }
        // Check can only be non-null when settings is, but the explicit test is what lets the
        // compiler smart-cast settings.
        if (check != null && settings != null) {
            // Ask wins when questions exist and were not refused. Use is chosen only if forms are
            // on and there is something to try. Guest is the fallback.
            val defaultTab = when {
                check.questions?.refused == null && check.questions != null -> CapCheckWords.Tab.ASK
                check.forms && settings.tryForms.isNotEmpty() -> CapCheckWords.Tab.USE
                else -> CapCheckWords.Tab.GUEST
            }
            // Keyed on the cap id, so opening another cap starts on that cap's default tab. A
            // changed default for the same cap does not move a tab already chosen.
            val tabState = remember(item.capId) { mutableStateOf(defaultTab) }
            val receipt = check.receipt
            // Remembered on the tab state so the receipt and the section get the same callbacks
            // across recompositions.
            val resetReceipt = remember(tabState) { { tabState.resetTab() } }
            CapCheckReceipt(receipt, resetReceipt)
            val current = tabState.currentTab()
            val onTab = remember(tabState) { { tab: CapCheckWords.Tab -> tabState.selectTab(tab) } }
            CapCheckSection(model, item, settings, check, current, onTab)
        }

        // Live caps that are not held and list no abilities offer to ask Chief what they allow.
        if (item.kind != CapItem.Kind.HELD && item.state.isLive() && item.abilities.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3)) {
                ChiefText(
                    "Ask Chief what this cap lets its holder do, and within which limits.",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
                ChiefButton(
                    remember(ask, item, quotedId) { { askAboutCap(ask, item, quotedId) } },
                    ButtonKind.SECONDARY,
                    true,
                ) {
                    ChiefText(
                        "Describe this capability",
                        style = ChiefType.small,
                        color = colors.textSecondary,
                    )
                }
            }
        }
        // A made cap that is no longer live can still be asked about.
        if (item.kind == CapItem.Kind.MADE && !item.state.isLive()) {
            ChiefButton(
                remember(ask, item, quotedId) { { askAboutMadeCap(ask, item, quotedId) } },
                ButtonKind.SECONDARY,
                true,
            ) {
                ChiefText(
                    "Ask Chief about this cap",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }

        // The rest of a made cap's surface: its settings, changes, improvement, sharing,
        // suggestions, uses and the advanced section.
        if (item.kind == CapItem.Kind.MADE) {
            settings?.let {
                if (item.state.isLive()) {
                    CapSettingsSection(model, item, it)
                }
            }
            (model.page as? CapsPart.Failed)?.let {
                CapsNote(NoteTone.WARNING, "Its settings couldn't be read. ${it.error.message}")
            }
            // Changes stay visible after a cap stops being live, unlike the settings section and
            // the improve box.
            settings?.let { CapChangesSection(model, it.changes) }
            if (item.state.isLive()) CapImproveBox(model, item)
            model.shareLink.value?.let { CapShareSection(model, item, it, openGuest) }
            model.suggestions.value?.let { CapSuggestionsSection(model, item, it) }
            // Shown on every made cap.
            UsesSection(model, owner)
            val rowId = item.capId
            if (rowId != null) {
                CapAdvancedSection(builder, builderApi, rowId, onDone)
            }
        }

        // Published addresses.
        val addresses = model.addresses(item)
        if (addresses.isNotEmpty()) {
            PublicSection(model, addresses)
        }
        val rowId = item.capId
        // Publishing is offered only when nothing is published yet and the cap is made, live and
        // has an id to publish under.
        if (addresses.isEmpty() && item.kind == CapItem.Kind.MADE && item.state.isLive() && rowId != null) {
            CapPublishSection(
                model = model,
                item = item,
                capId = rowId,
                page = model.page.value,
            )
        }
        if (item.kind == CapItem.Kind.HELD) {
            ChiefText(
                "Someone else made this cap, and Chief keeps its link for you so your agents can " +
                    "use it. It stays its maker's, to revoke.",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
    }
}

/** Asks Chief what a live cap lets its holder do. */
internal fun askAboutCap(ask: (String) -> Unit, item: CapItem, quotedId: String) {
    ask("What does my cap \u201c${item.title}\u201d$quotedId let its holder do, and within which limits?")
}

/** Asks Chief about a cap of the person's that is no longer live. */
internal fun askAboutMadeCap(ask: (String) -> Unit, item: CapItem, quotedId: String) {
    ask("Tell me about my cap \u201c${item.title}\u201d$quotedId: what it did, and why it no longer works.")
}

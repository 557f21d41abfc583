package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.AskBefore
import ai.selrira.chief.client.places.CapChange
import ai.selrira.chief.client.places.CapPage
import ai.selrira.chief.contract.pre
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The settings section of a cap card lays out the ask-before, call, spend, run,
// turn and end rows, and wires each choice to its change handler.
@Composable
internal fun CapSettingsSection(model: CapsModel, item: CapItem, page: CapPage) {
    // Only made caps have settings. Any other kind fails this precondition, which names
    // MadeItemLock.
    pre(item.kind == CapItem.Kind.MADE, ::MadeItemLock)
    val c = Chief.colors
    val ask = LocalAskChief.current
    val change: (CapChange) -> Unit = { model.changeSettings(item, it) }
    // Either flag counts as busy, so every row and the stop button stay disabled while an action
    // or a refresh is in flight.
    val busy = model.acting || model.working
    // This is false when the current mode is not among the supported modes, including when that
    // list is empty.
    val allowed = page.askBefore in page.askBeforeModes
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start,
    ) {
        Eyebrow("Settings")
        page.asks?.let {
            ChiefText(text = it, type = ChiefType.small, color = c.textSecondary)
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth().chiefCard(colors = c),
        ) {
            // The options list only supported modes, so a blocked current mode shows the suffix
            // but can never be picked again.
            SettingRow(
                title = "Ask before",
                value = CapSettingsWords.ask(page.askBefore) + if (allowed) "" else " (blocked)",
                busy = busy,
                options = page.askBeforeModes.map {
                    CapSettingsWords.ask(it) to { change(CapChange.Ask(it)) }
                },
            )
            Divider()
            // The divider sits inside the let so that a skipped row leaves no doubled divider.
            page.callAsks?.takeIf { it.sends }?.let { s ->
                SettingRow(
                    title = "Ask before writing to someone new",
                    value = if (s.askFirstMessage) "On" else "Off",
                    busy = busy,
                    options = listOf(
                        "On" to { change(CapChange.FirstMessage(true)) },
                        "Off" to { change(CapChange.FirstMessage(false)) },
                    ),
                )
                Divider()
            }
            // Each preset is sent in the cap's own currency, and "No limit" always comes last.
            page.callAsks?.takeIf { it.spends }?.let { s ->
                SettingRow(
                    title = "Spending limit",
                    value = CapSettingsWords.spend(s),
                    busy = busy,
                    options = CapSettingsWords.LIMITS.map { (cents, words) ->
                        CapSettingsWords.limit(cents.toDouble(), s.currency, words) to
                            { change(CapChange.SpendLimit(cents.toDouble(), s.currency, words)) }
                    } + ("No limit" to { change(CapChange.SpendLimit(null, s.currency, "week")) }),
                )
                Divider()
            }
            SettingRow(
                title = "Runs an hour",
                value = CapSettingsWords.runs(page),
                busy = busy,
                options = listOf(1, 5, 10, 30, 60).map { runs ->
                    "At most $runs" to { change(CapChange.RunsPerHour(runs)) }
                } + ("As usual" to { change(CapChange.RunsPerHour(null)) }),
            )
            Divider()
            SettingRow(
                title = "Turns",
                value = CapSettingsWords.turns(page),
                busy = busy,
                options = listOf(10, 50, 100, 500).map { turns ->
                    "$turns in all" to { change(CapChange.Turns(turns)) }
                } + listOf(
                    "Never run out" to { change(CapChange.UnlimitedTurns) },
                    "As usual" to { change(CapChange.Turns(null)) },
                ),
            )
            Divider()
            SettingRow(
                title = "Ends",
                value = CapSettingsWords.end(page.expiresAt),
                busy = busy,
                options = listOf(
                    "A week later" to { change(CapChange.Extend(CapChange.Span.WEEK)) },
                    "A month later" to { change(CapChange.Extend(CapChange.Span.MONTH)) },
                    "Never" to { change(CapChange.NoEnd) },
                ),
            )
        }
        // The rule read here is named in what Chief is asked, so it knows which rule to stop.
        page.tellEachUse?.let { told ->
            ChiefText(
                text = "You asked to be told whenever it's used.",
                type = ChiefType.small,
                color = c.textSecondary,
            )
            ChiefButton(
                onClick = { ask("Stop telling me each time my cap \u201c${item.title}\u201d is used: ${told.summary}") },
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !busy,
            ) {
                ChiefText(text = "Stop telling me", type = ChiefType.small)
            }
        }
        // Empty is checked first because an empty list also makes allowed false, and it needs the
        // more specific warning.
        if (page.askBeforeModes.isEmpty()) {
            CapsNote(
                tone = NoteTone.WARNING,
                words = "Chief did not provide supported Ask before choices. Refresh this cap before changing this setting.",
            )
        } else if (!allowed) {
            CapsNote(
                tone = NoteTone.WARNING,
                words = "This cap is blocked by its unsupported Ask before setting. Choose a supported option explicitly to resume.",
            )
        }
        // This is list equality, so it holds only for exactly these two modes in this order.
        if (page.askBeforeModes == listOf(AskBefore.NEVER, AskBefore.CHANGES)) {
            ChiefText(
                text = "Never and Before changes allow selected reads and peer consultation automatically. This cap grants no private-resource write program. Every time is unsupported.",
                type = ChiefType.small,
                color = c.textMuted,
            )
        }
    }
}

/** What the settings section's precondition names. */
private fun MadeItemLock(): String = "only a cap the person made has settings"

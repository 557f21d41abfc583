package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.guard.onFocusChanged
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.rememberAnimationsOn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun WorldListBody(model: WorldModel, current: WorldScene?, scope: CoroutineScope, mapLine: Boolean, searching: () -> Unit) {
    // Read here in composition, because the click lambdas below cannot read a composition local
    // themselves.
    val shellOpen = LocalOpenPlace.current
    ManageColumn {
        if (mapLine) {
            ChiefText(
                "The map is unavailable right now.",
                ChiefType.small,
                Chief.colors.textSecondary,
            )
        }
        model.notice?.let { ChiefText(it, ChiefType.small, Chief.colors.warning) }
        when {
            // The loading line shows only when there is no scene yet; a scene already read stays
            // on screen while a new read runs.
            current == null && model.loading -> ChiefText("Reading your world…", ChiefType.small, Chief.colors.textSecondary)
            current == null -> EmptyState(
                icon = ChiefIcon.WORK,
                title = "Nothing to show yet",
                message = "Your agents, Spaces, caps and what waits for your answer appear once current access is validated.",
                action = EmptyAction(
                    title = "Read again",
                    kind = ButtonKind.SECONDARY,
                    perform = {
                        scope.launch { worldListBodyLoad(model) }
                    },
                ),
            )
            // An empty list with a non-empty query falls through to the search branch, so the
            // field stays on screen and the query can still be cleared.
            current.items.isEmpty() && model.query.isEmpty() -> {
                EmptyState(
                    icon = ChiefIcon.WORK,
                    title = "Nothing mapped yet",
                    message = "Chief draws your world from what it reads: your projects, the people in them, and what connects them.",
                    action = EmptyAction("Add a connection", perform = { shellOpen(Place.KEYS) }),
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    ManageLink("Put Chief on a computer ›", onClick = { shellOpen(Place.AGENTS) })
                    ManageLink("Join a space ›", onClick = { shellOpen(Place.SPACES) })
                }
            }
            else -> {
                // Editing or clearing the query cancels restoration first, and focusing the field
                // reports searching.
                ChiefField(
                    value = model.query,
                    onValueChange = { model.cancelRestoration(); model.query = it },
                    placeholder = "Find a subject, a person or an agent",
                    modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) searching() },
                )
                // Matches the query case-insensitively against the title and summary joined by a
                // space, so "a b" matches title "a" with summary "b". An empty query keeps every
                // item.
                val filtered = current.items.filter {
                    model.query.isEmpty() || (it.title + " " + it.summary).contains(model.query, ignoreCase = true)
                }
                // The echoed query is cut to 200 characters so a long paste cannot stretch the
                // line.
                if (filtered.isEmpty()) {
                    ManageEmptyLine(
                        words = "Nothing matches “${model.query.take(200)}”.",
                        action = EmptyAction("Clear", kind = ButtonKind.SECONDARY, perform = { model.cancelRestoration(); model.query = "" }),
                    )
                } else {
                    WorldGroups(current, filtered, model)
                }
                // Shows the count after filtering, and whether a query is narrowing it.
                Coverage(current, filtered.size, model.query.length > 0)
            }
        }
    }
}

/** Ties the place to the theme module: contrast rungs, reduced motion, scale. */
@Composable
fun worldTheme(): WorldTheme {
    val colors = Chief.colors
    // The font scale is clamped to 0.5–4.0, so 6.0 becomes 4.0.
    return WorldTheme(
        dark = colors.dark,
        highContrast = colors == Palette.darkContrast || colors == Palette.lightContrast,
        reducedMotion = !rememberAnimationsOn(),
        // A non-finite font scale falls back to 1.0.
        textScale = LocalDensity.current.fontScale.toDouble().takeIf { abs(it) <= Double.MAX_VALUE }?.coerceIn(0.5, 4.0) ?: 1.0,
    )
}

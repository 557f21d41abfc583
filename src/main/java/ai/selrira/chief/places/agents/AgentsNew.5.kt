package ai.selrira.chief.places.agents

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/** A full-screen step: a top bar with the way out, the step's name and an
 *  optional trailing action, then a scrolling body and a pinned footer.
 */
@Composable
fun CreateFrame(
    leaveWords: String,
    step: String,
    leave: () -> Unit,
    trail: Pair<String, () -> Unit>? = null,
    pinned: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both the way-out words and the step name must be non-empty.
    ai.selrira.chief.contract.pre(leaveWords.isNotEmpty() && step.isNotEmpty()) { "a way out and the step it is" }
    val colors = Chief.colors
    // Compose one dialog: a fresh window, its own root view, so an open keyboard shifts this window only.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = leave,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Back does the same as the way out.
        BackHandler(onBack = leave)
        // The background comes before the insets padding so the colour fills behind the status
        // bar, navigation bar and keyboard. With decorFitsSystemWindows off, the dialog draws edge
        // to edge, so this padding is what keeps content clear of the bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .statusBarsPadding()
                // the keyboard's height, so the dialog root stays above it and a focused field is visible
                .windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.ime.union(androidx.compose.foundation.layout.WindowInsets.navigationBars)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = Tokens.Space.S2),
            ) {
                TopBarWords(
                    label = leaveWords,
                    modifier = Modifier.align(Alignment.CenterStart),
                    onClick = leave,
                )
                // A single line keeps the bar at its 56dp minimum. The heading role lets screen
                // readers announce the step name as a heading.
                ChiefText(
                    text = step,
                    style = ChiefType.label,
                    color = colors.textMuted,
                    modifier = Modifier.align(Alignment.Center).semantics { heading() },
                    maxLines = 1,
                )
                // With no trail, the end of the bar stays empty.
                trail?.let { (words, act) ->
                    TopBarWords(
                        label = words,
                        modifier = Modifier.align(Alignment.CenterEnd),
                        onClick = act,
                    )
                }
            }
            // The weight gives this column the height left over after the top bar and footer,
            // which bounds the scroll. Padding applied after verticalScroll sits inside the
            // scrolled content, so the bottom gap scrolls with it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.Space.S4)
                    .padding(bottom = Tokens.Space.S4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
            ) { content() }
            // The footer sits outside the scroll, so it stays visible and rises above the keyboard
            // along with the root padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S3),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            ) { pinned() }
        }
    }
}

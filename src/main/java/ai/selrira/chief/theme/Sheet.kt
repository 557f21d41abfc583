/*
 * Builds bottom-sheet UI on top of the guarded modal bottom sheet. ChiefSheet is the shared shell:
 * a header with the title, an optional subtitle and a close button, then a scrolling content
 * column, then an optional primary button. RowMenuSheet fills that shell with MenuSheetRow
 * entries, putting danger actions after the others. The close button, the sheet's own dismiss
 * request and every menu-row tap all call the same caller-supplied dismiss callback.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/**
 * The sheet shell. Routes through the guarded modal bottom sheet, so a sheet
 * is modal and dismissable.
 */
@Composable
fun ChiefSheet(
    title: String,
    subtitle: String? = null,
    onDismiss: () -> Unit,
    primary: SheetPrimary? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The title must be non-empty. The check runs before any sheet state is remembered.
    pre(title.isNotEmpty()) { "a sheet is titled" }
    val colors = Chief.colors
    // With skipPartiallyExpanded set, the sheet opens straight to full expansion, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = Tokens.Radius.xl, topEnd = Tokens.Radius.xl),
        containerColor = colors.surface,
        scrimColor = colors.scrim
    ) {
        // navigationBarsPadding keeps the header, content and button above the system navigation
        // bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = Tokens.Space.s4)
        ) {
            // header — title and optional context, close X last
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = Tokens.Space.s5, end = Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text column take all width left over, so the close box
                // always stays at the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    ChiefText(
                        title,
                        ChiefType.subheading,
                        color = colors.text,
                        modifier = Modifier.semantics { heading() },
                        maxLines = 2
                    )
                    // Both a null subtitle and an empty one skip this line.
                    if (!subtitle.isNullOrEmpty()) {
                        ChiefText(subtitle, ChiefType.small, color = colors.textSecondary, maxLines = 2)
                    }
                }
                // The close box calls the same onDismiss as the sheet's own dismiss request. It
                // gets an explicit "Close" description because the icon carries no label of its
                // own.
                Box(
                    modifier = Modifier
                        .size(Tokens.Size.target)
                        .clickable(role = Role.Button, onClick = onDismiss)
                        .semantics { contentDescription = "Close" },
                    contentAlignment = Alignment.Center
                ) {
                    ChiefIconView(ChiefIcon.CLOSE, tint = colors.textSecondary)
                }
            }

            // With weight(1f, fill = false), this column only takes the height its content needs,
            // but no more than the space left. Long content then scrolls here while the header and
            // primary button stay in view.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(top = Tokens.Space.s2),
                verticalArrangement = Arrangement.Top,
                content = content
            )

            // The primary button sits outside the scrolling column. Its onClick is passed through
            // unchanged, so a tap does not dismiss the sheet unless the caller's handler does.
            if (primary != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Tokens.Space.s5)
                        .padding(top = Tokens.Space.s3)
                ) {
                    ChiefButton(
                        onClick = primary.onClick,
                        kind = ButtonKind.PRIMARY,
                        fullWidth = true,
                        enabled = primary.enabled
                    ) {
                        ButtonText(primary.title)
                    }
                }
            }
        }
    }
}

/** One context-menu row; danger actions are tinted, disabled ones muted. */
@Composable
fun MenuSheetRow(action: MenuAction, close: () -> Unit) {
    val colors = Chief.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = action.enabled, role = Role.Button) {
                // close() is called before action.perform(), so the close request is already
                // issued even if perform throws.
                close()
                action.perform()
            }
            .padding(horizontal = Tokens.Space.s5),
        contentAlignment = Alignment.CenterStart
    ) {
        ChiefText(
            text = action.title,
            style = ChiefType.ui,
            color = when {
                // Danger is checked first, so a disabled danger action is still tinted with the
                // danger color rather than muted.
                action.danger -> colors.danger
                action.enabled -> colors.text
                else -> colors.textMuted
            }
        )
    }
}

/** Row context-menu sheet. Safe actions sit above a hairline, destructive
 *  ones below. */
@Composable
fun RowMenuSheet(
    title: String,
    subtitle: String? = null,
    actions: List<MenuAction>,
    close: () -> Unit
) {
    // An empty list fails this check, and so does an eighth action.
    pre(actions.isNotEmpty() && actions.size <= 7) { "a menu holds one to seven actions" }
    val colors = Chief.colors
    // Filtering keeps the original order within each group. For example, Rename, Delete, Share
    // renders as Rename, Share, a hairline, then Delete.
    val safe = actions.filter { !it.danger }
    val destructive = actions.filter { it.danger }
    // No primary is passed, so a menu sheet never shows a bottom button.
    ChiefSheet(title = title, subtitle = subtitle, onDismiss = close) {
        safe.forEach { MenuSheetRow(it, close) }
        if (destructive.isNotEmpty()) {
            // The hairline is drawn only when both groups are non-empty, so an all-danger menu
            // starts with no divider.
            if (safe.isNotEmpty()) {
                Box(Modifier
                    .fillMaxWidth()
                    .padding(vertical = Tokens.Space.s1)
                    .height(Tokens.Border.hairline)
                    .background(colors.line))
            }
            destructive.forEach { MenuSheetRow(it, close) }
        }
    }
}

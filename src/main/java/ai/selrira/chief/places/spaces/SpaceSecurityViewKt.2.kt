package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

val ASKERS = listOf("member" to "Someone here", "member_agent" to "Their agent, on its own", "guest" to "A guest")

/**
 * Renders one setting's `describe` line. When it holds an `under Connections` / `under Keys` phrase, the
 * place name is highlighted and the whole line becomes tappable. Without such a phrase it is plain
 * secondary text.
 */
@Composable
fun RowWords(text: String, openKeys: () -> Unit) {
    // Empty text emits nothing, so no tap target or blank line takes space.
    if (text.isEmpty()) return
    val colors = Chief.colors
    val style = ChiefType.small.at(13.5f)
    // Connections is checked first, so when a line holds both phrases only Connections is
    // highlighted.
    val placeName = listOf("Connections", "Keys").firstOrNull { text.contains("under $it") }
    if (placeName == null) {
        ChiefText(text, style, colors.textSecondary)
        return
    }
    // The split happens at the first occurrence of the bare name anywhere in the text, not
    // necessarily the one after "under".
    val before = text.substringBefore(placeName)
    val after = text.substringAfter(placeName)
    val annotated = buildAnnotatedString {
        append(before)
        withStyle(SpanStyle(color = colors.accentText)) { append(placeName) }
        append(after)
    }
    Text(
        annotated,
        style = style.text,
        color = colors.textSecondary,
        modifier = Modifier.heightIn(min = Size.target).clickable(
            onClickLabel = "Open Connections",
            role = Role.Button,
            onClick = openKeys,
        ),
    )
}

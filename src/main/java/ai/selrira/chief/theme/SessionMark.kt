package ai.selrira.chief.theme

import androidx.compose.runtime.Composable

/** The kinds of session a row can be marked with, each with its glyph. */
enum class SessionMarkKind(val icon: ChiefIcon) {
    CHANNEL(ChiefIcon.MESSAGE),
}

/** A session's mark: the glyph of its kind in a soft plate. */
@Composable
fun SessionMark(kind: SessionMarkKind) {
    Glyph(kind.icon)
}

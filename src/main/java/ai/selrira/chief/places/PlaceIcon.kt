package ai.selrira.chief.places

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.IconElement
import androidx.compose.ui.graphics.Path

/** A category icon: its elements on a 24-unit grid, each with the path it draws ([PlaceIconView]). */
class PlaceIcon private constructor(private val elements: List<IconElement>) {
    val paths: List<Pair<IconElement, Path>> by lazy { elements.map { it to it.path() } }

    companion object {
        /** The category icon drawn as the Chief glyph [icon]. */
        fun of(icon: ChiefIcon): PlaceIcon = PlaceIcon(icon.paths.map { it.first })

        val PAUSE = of(ChiefIcon.PAUSE)
        val TERMINAL = of(ChiefIcon.TERMINAL)
        val CALENDAR = of(ChiefIcon.CALENDAR)
        val DOC = of(ChiefIcon.DOC)
        val MAIL = of(ChiefIcon.MAIL)
        val MESSAGE = of(ChiefIcon.MESSAGE)
        val MONITOR = of(ChiefIcon.COMPUTER)

        /** A phone: its body and the dot at its foot. */
        val PHONE = PlaceIcon(listOf(IconElement.R(5f, 2f, 14f, 20f, 2f), IconElement.P("M12 18h.01")))
    }
}

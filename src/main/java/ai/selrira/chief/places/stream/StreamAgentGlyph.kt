package ai.selrira.chief.places.stream

import ai.selrira.chief.theme.ChiefIcon

/** The mark on an agent bubble or its empty bed: the halo, or an icon. */
sealed class StreamAgentGlyph {
    /**
     * The halo carries no data, so one instance serves every bubble.
     */
    object Halo : StreamAgentGlyph()

    class Icon(val icon: ChiefIcon) : StreamAgentGlyph()
}

package ai.selrira.chief.places.collaboration

/**
 * A message between the drawer and the working page.
 */
sealed interface WorkingPageMessage {

    /** The id every message carries. */
    val id: String

    /** A [WorkingView] for the page. */
    data class View(override val id: String, val view: WorkingView) : WorkingPageMessage

    /** The page is waiting. */
    data class Waiting(override val id: String) : WorkingPageMessage

    /** Drawn, with the number of items and the time to the first frame. */
    data class Drawn(
        override val id: String,
        val view: WorkingView,
        val items: Long,
        val firstFrameMs: Long,
    ) : WorkingPageMessage

    /** An item opened in a space. */
    data class Open(override val id: String, val item: String, val space: String) : WorkingPageMessage

    /** The document is ready; the [renderer] names what draws it. */
    data class Ready(override val id: String, val renderer: String) : WorkingPageMessage

    /** Changes to what the page shows. */
    data class Select(override val id: String, val item: String?) : WorkingPageMessage
    /**
     * WorkingViewState admits a null space; a given one must match WorkingViewsIds.space.
     */
    data class Scope(override val id: String, val space: String?) : WorkingPageMessage
    /**
     * Never null, unlike its neighbours; WorkingViewState takes only the words in its SPANS, such
     * as "7d".
     */
    data class Span(override val id: String, val span: String) : WorkingPageMessage
    /**
     * A null level passes WorkingViewState's check; a given one must match WorkingViewsIds.zoom.
     */
    data class Zoom(override val id: String, val level: String?) : WorkingPageMessage
    data class Next(override val id: String, val space: String?) : WorkingPageMessage

    /** A failure, named by its code, with the words to show. */
    data class Failed(override val id: String, val code: String, val words: String) : WorkingPageMessage
}

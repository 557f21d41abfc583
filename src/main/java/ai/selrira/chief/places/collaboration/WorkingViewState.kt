package ai.selrira.chief.places.collaboration

import ai.selrira.chief.contract.pre

/**
 * What the working page's reads cover: view, time span, current space,
 * selected item, and the zoom's level. Ids are checked against
 * [WorkingViewsIds] on construction.
 */
data class WorkingViewState(
    val view: WorkingView,
    val span: String,
    val space: String?,
    val selected: String?,
    /** The drill-down level's id. */
    val zoom: String?,
) {
    init {
        // A null id skips its pattern; an empty string is still checked against it.
        pre(zoom == null || zoom.matches(WorkingViewsIds.zoom)) { "a drill-down level of the views" }
        /** Only drawn views carry a read; the list does not. */
        pre(view != WorkingView.LIST) { "a drawn view" }
        // Only these exact words pass: "7D" or "2d" is refused.
        pre(span in SPANS) { "a span the read covers" }
        pre(space == null || space.matches(WorkingViewsIds.space)) { "a space by its id" }
        pre(selected == null || selected.matches(WorkingViewsIds.item)) { "an item by its id" }
    }

    companion object {
        /**
         * The spans a read can cover: "now" is the live present, the rest are backward windows.
         */
        val SPANS: List<String> = listOf("now", "1d", "7d", "30d", "90d")
    }
}

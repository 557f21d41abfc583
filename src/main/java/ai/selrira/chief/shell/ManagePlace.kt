package ai.selrira.chief.shell

import ai.selrira.chief.client.places.ManageHomePlace

/** A row of the Manage home: what Chief says about [home], and the page it opens. */
class ManagePlace private constructor(val home: ManageHomePlace, val opens: Place) {
    /** The badge count of the page the row opens. */
    fun count(counts: ShellCounts): Int = counts[opens]

    fun accessibilityName(counts: ShellCounts): String = opens.accessibilityName(count(counts))

    companion object {
        /** The row for a place Chief reports on; its id names the page the way links do. */
        fun of(home: ManageHomePlace): ManagePlace =
            ManagePlace(home, PlaceLink.placeFor(home.id.lowercase()) ?: Place.MANAGE)
    }
}

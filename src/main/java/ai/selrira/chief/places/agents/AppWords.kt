package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.RowKind

/**
 * Text shown on the agents surface.
 */
object AppWords {
    /** What happens to a removed row of the given kind, and to the Caps it made. */
    fun gone(kind: RowKind, canTickBox: Boolean): String {
        val what = when (kind) {
            RowKind.COMPUTER -> "It's signed out for good, and can't sign in again from this install of Chief, even by you. To use it again, on the command line: delete ~/.chief/config.json there and run chief login. With the app: ask whoever runs your Chief."
            RowKind.PHONE -> "It stops working right away. If it can't sign in again afterward, ask whoever runs your Chief."
            else -> "It stops working until you connect it again."
        }
        // Every "what" text ends in a full stop, so this tail starts a new sentence; without the
        // box it reads "Caps it made keep working: end them on Caps."
        return what + " Caps it made keep working" +
            (if (canTickBox) " unless you ticked the box." else ": end them on Caps.")
    }
}

package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceShareLink

/**
 * Which parts the invite sheet shows, in order, for someone who [manages] the space or not, in a
 * one-on-one space or not, with its [link] as last read.
 */
class InviteView(manages: Boolean, oneOnOne: Boolean, val link: SpaceShareLink?) {
    enum class Part { LINK, MAKE_LINK, ASK_ADMIN, PEOPLE, EMAIL, ADMIN_INVITES }

    /** How many came in through the link. */
    val cameIn: Int = link?.people?.count { it.status != "waiting" } ?: 0

    /** How many wait at the link to be let in. */
    val asking: Int = link?.people?.count { it.status == "waiting" } ?: 0

    val parts: List<Part> = buildList {
        if (!oneOnOne) {
            add(
                when {
                    link?.live == true -> Part.LINK
                    manages -> Part.MAKE_LINK
                    else -> Part.ASK_ADMIN
                },
            )
        }
        if (manages) {
            add(Part.PEOPLE)
            add(Part.EMAIL)
        } else {
            add(Part.ADMIN_INVITES)
        }
    }
}

package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * The sweep Place's whole read. Welcome, team, invite and card are optional; the empty title and text are required.
 */
data class FirstSession(
    val welcome: FirstSessionWelcome?,
    val team: FirstSessionTeam?,
    val invite: FirstSessionInvite?,
    /** The board's line while it has nothing to show. */
    val emptyTitle: String,
    val emptyText: String,
    /** The board's one card, if any. */
    val card: FirstSessionCard?,
) {
    companion object {
        /**
         * Returns null when the empty title or text is missing. Welcome, team, invite and card are
         * each parsed on their own, so whatever each parser yields, null included, is kept without
         * affecting the rest.
         */
        fun of(v: JsonElement?): FirstSession? {
            val welcome = FirstSessionWelcome.of(v.get("welcome"))
            val team = FirstSessionTeam.of(v.get("team"))
            val invite = FirstSessionInvite.of(v.get("invite"))
            val emptyTitle = v.get("empty").get("title").string ?: return null
            val emptyText = v.get("empty").get("text").string ?: return null
            return FirstSession(
                welcome = welcome,
                team = team,
                invite = invite,
                emptyTitle = emptyTitle,
                emptyText = emptyText,
                card = FirstSessionCard.of(v.get("card")),
            )
        }
    }
}

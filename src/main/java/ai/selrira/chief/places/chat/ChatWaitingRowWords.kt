/*
 * Turns one DirectoryWaiting place into the short strings a waiting row shows: a full line, a
 * reduced line after some were cleared, a subject, and a compact meta. Each function builds its
 * text from the place's ask, where, count and at, then checks a contract before returning.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.places.spaces.PanelWords

import ai.selrira.chief.places.spaces.GuestWords

import ai.selrira.chief.client.places.DirectoryWaiting
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant

object ChatWaitingRowWords {

    /** The full thing: the ask, what it is in, the count, and when. */
    fun full(place: DirectoryWaiting, now: Instant): String {
        val head = place.ask
        // When there is an ask, it leads and the place follows as "in X"; without one, the place
        // name stands alone.
        val where = if (place.ask != null) "in ${place.where}" else place.where
        // A single waiting item shows no count, while three gives "3 waiting".
        val n = if (place.count > 1) "${place.count} waiting" else null
        val at = place.at?.let { GuestWords.ago(it, now) }
        // listOfNotNull drops absent pieces, so no separator is doubled.
        val parts = listOfNotNull(head, where, n, at)
        val statement = parts.joinToString(" · ")
        check(ContractKind.POSTCONDITION, statement.contains(place.where)) { "the place named" }
        return statement
    }

    /** Still waiting here after some were cleared: say what remains, not the ask. */
    fun reduced(place: DirectoryWaiting, left: Int): String {
        pre(left >= 1) { "something still waits there" }
        val statement = "${place.where} · $left waiting"
        check(ContractKind.POSTCONDITION, statement.startsWith(place.where)) { "the place named" }
        return statement
    }

    fun subject(place: DirectoryWaiting): String {
        // Falls back to the place's name when there is no ask.
        val ask = place.ask ?: place.where
        check(ContractKind.POSTCONDITION, ask.isNotEmpty()) { "words" }
        return ask
    }

    fun meta(place: DirectoryWaiting, now: Instant): String? {
        val count = if (place.count > 1) "${place.count}" else null
        val ago = place.at?.let { PanelWords.shortAgo(it, now) }
        // A count of 2 with an age gives "2 · " then the age; with neither, the result is null.
        val meta = when {
            count != null && ago != null -> "$count · $ago"
            count != null -> count
            ago != null -> ago
            else -> null
        }
        // The count leads whenever more than one waits.
        post(place.count <= 1 || (meta != null && meta.startsWith("${place.count}"))) {
            "the count first when more than one waits"
        }
        return meta
    }

}

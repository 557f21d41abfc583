package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.contract.post

/** People lookup for the "Message someone" picker. */
internal object MessageSomeone {
    /**
     * Shortest length isEmail accepts. The range stops below 255, so a 255-character string fails.
     */
    private const val MIN_COMPLETE = 3

    /** Whether [words] has the shape of an e-mail address. */
    fun isEmail(words: String) =
        words.length in MIN_COMPLETE until 255 && words.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))

    /** [people] narrowed by name and by organization. */
    fun matching(people: List<Contact>, words: String): List<Contact> {
        // Empty words keep everyone. Otherwise a case-insensitive substring hit on the name or any
        // organization keeps the person, in the given order.
        val found = if (words.isEmpty()) people else people.filter { person ->
            (listOf(person.name) + person.organizations).any { it.contains(words, ignoreCase = true) }
        }
        post(found.all { it in people }) { "only people given" }
        return found
    }
}

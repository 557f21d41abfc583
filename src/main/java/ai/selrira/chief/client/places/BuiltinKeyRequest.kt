package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import kotlinx.serialization.json.JsonObject

/**
 * What the dialog asks for a built-in key, once it has been checked.
 */
public class BuiltinKeyRequest private constructor(
    public val kind: BuiltinKeyKind,
    private val machine: String,
    private val folders: List<String>,
    private val people: List<String>,
    /** Whether anyone signed in with the link may use it. In effect only for a folder. */
    private val signedIn: Boolean,
    /** Days, or null for no end. */
    private val days: Int?,
) {
    /** The input for making the key. */
    public fun input(): JsonObject =
        ChiefJson.objectOf(
            "kind" to kind.wire,
            "machines" to listOf(machine),
            "folders" to folders,
            "people" to people.takeIf { it.isNotEmpty() },
            "signedIn" to signedIn.takeIf { it },
            "ttlSeconds" to days?.let { it * 86_400L },
        )

    public sealed class Read {
        public class Ok(public val request: BuiltinKeyRequest) : Read()
        public class Wrong(public val words: String) : Read()
    }

    public companion object {
        /** Lines the hand wrote, one each: trimmed, blanks dropped. */
        public fun lines(text: String): List<String> =
            text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }

        /** An email address, roughly: something@something.something. */
        private val EMAIL: Regex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+\$")

        /** Reads what was typed, or says what is wrong with it. */
        public fun read(
            kind: BuiltinKeyKind,
            machine: String?,
            folders: String,
            people: String,
            signedIn: Boolean,
            days: String,
        ): Read {
            // Checks run in order, and the first failure is the only one reported.
            if (machine.isNullOrEmpty()) return Read.Wrong("Choose the machine.")
            val areas = lines(folders)
            if (areas.isEmpty()) return Read.Wrong("Name at least one folder, an absolute path.")
            if (areas.size > 100) return Read.Wrong("Name at most 100 folders.")
            // Absolute means starting with "/" or with a drive letter, a colon and a slash or
            // backslash, such as "C:\x" or "D:/x". The first folder that fails is named.
            areas.firstOrNull {
                !(it.startsWith("/") || Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(it))
            }?.let { return Read.Wrong("\"$it\" isn't an absolute path.") }
            if (areas.any { it.length > 1024 }) return Read.Wrong("A folder's path is too long.")
            val who = lines(people)
            if (who.size > 50) return Read.Wrong("Name at most 50 people.")
            // The first address that is over 254 characters or doesn't match EMAIL is named.
            who.firstOrNull { !(it.length <= 254 && EMAIL.matches(it)) }
                ?.let { return Read.Wrong("\"$it\" isn't an email.") }
            // Only a folder may be open to anyone signed in with its link.
            val open = kind == BuiltinKeyKind.FOLDER && signedIn
            // A shell key always needs at least one person. A folder may go without people only
            // when it is open.
            if (who.isEmpty() && !open) {
                return Read.Wrong(
                    if (kind == BuiltinKeyKind.SHELL) "Name who it is for, by email."
                    else "Name who it is for, by email, or let anyone signed in with its link.",
                )
            }
            val length = days.trim()
            // Empty means no end. Otherwise a whole number from 1 to 3650 is needed, so "0", "-2"
            // and "two" are all refused.
            val n = if (length.isEmpty()) null else length.toIntOrNull()
                ?.takeIf { it in 1..3650 }
                ?: return Read.Wrong("Days are a number from 1 to 3650, or empty.")
            // signedIn gets open, so it is true only for a folder. At most 3650 days gives at most
            // 315,360,000 seconds, which input() computes as a Long.
            return Read.Ok(
                BuiltinKeyRequest(
                    kind = kind,
                    machine = machine,
                    folders = areas,
                    people = who,
                    signedIn = open,
                    days = n,
                ),
            )
        }
    }
}

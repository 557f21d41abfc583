/*
 * Holds the regex for each identifier shape and layers them: place accepts project or space ids,
 * subject widens that to capital, people, users, agents, machines, coasts and moorings, and
 * selection further adds caps and waits. Each combined check rejects ids over 210 characters
 * before any regex runs.
 */
package ai.selrira.chief.places.world

/** The identifier shapes the place uses, kept in one place. */
object WorldIds {
    val project = Regex("^project:[A-Za-z0-9._:-]{1,200}$")
    /**
     * Exactly 26 characters from digits and uppercase letters, with I, L, O and U left out.
     */
    val space = Regex("^space:[0-9A-HJKMNP-TV-Z]{26}$")
    val person = Regex("^person:[A-Za-z0-9._:-]{1,120}$")
    val user = Regex("^user:[A-Za-z0-9._-]{1,64}$")
    val agent = Regex("^agent:[A-Za-z0-9._:-]{1,120}$")
    val machine = Regex("^machine:[A-Za-z0-9._:-]{1,120}$")
    val cap = Regex("^cap:[A-Za-z0-9._:-]{1,120}$")
    val conversation = Regex("^[A-Za-z0-9._:-]{1,160}$")
    val wait = Regex("^(card|question|grant):[A-Za-z0-9._:-]{1,160}$")
    /**
     * Either mooring:shared or mooring:machine: followed by a machine body.
     */
    val mooring = Regex("^mooring:(shared|machine:[A-Za-z0-9._:-]{1,120})$")
    val coast = Regex("^coast:[a-z0-9.-]{1,120}$")
    val handle = Regex("^[ao]/[A-Za-z0-9._:/-]{1,200}$")
    val hex64 = Regex("^[0-9a-f]{64}$")
    val word = Regex("^[a-z][a-z0-9_]{0,39}$")

    fun place(id: String): Boolean = id.length <= 210 && (project.matches(id) || space.matches(id))

    fun subject(id: String): Boolean = id.length <= 210 && (
        id == "capital" || place(id) || person.matches(id) || user.matches(id) ||
            agent.matches(id) || machine.matches(id) || coast.matches(id) || mooring.matches(id)
        )

    fun selection(id: String): Boolean = id.length <= 210 && (
        subject(id) || cap.matches(id) || wait.matches(id)
        )

    /** An internal open route: one path under the server origin, nothing else. */
    fun sameSitePath(value: String): Boolean = value.length <= 500 &&
        value.startsWith("/") && !value.startsWith("//") &&
        !value.contains('\\') && !value.contains('\r') && !value.contains('\n')
}

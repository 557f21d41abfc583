package ai.selrira.chief.client

/**
 * The rule for org identifiers: only a conservative alphabet
 * (`[A-Za-z0-9_-]{1,64}`) is accepted.
 */
object OrgIds {
    /**
     * This compiles to a static field, so Java callers read it without a getter.
     */
    @JvmField
    val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** Whether [s] is a usable org id. */
    fun valid(s: String?): Boolean = s != null && ID.matches(s)
}

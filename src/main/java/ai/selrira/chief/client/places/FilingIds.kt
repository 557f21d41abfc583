package ai.selrira.chief.client.places

/** Shape checks for filing ids and scopes. */
object FilingIds {
    /**
     * 26 Crockford base-32 characters, upper-case only, with I, L, O and U left out.
     */
    private val ULID = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

    /** Whether an id is a space id: a ULID. */
    fun isSpace(id: String): Boolean = ULID.matches(id)

    /** The space id, with any `space:` prefix dropped, or null. */
    fun space(id: String): String? {
        // Both "space:<ulid>" and a bare ULID are accepted; the prefix is dropped once.
        val value = id.removePrefix("space:")
        return if (isSpace(value)) value else null
    }

    /**
     * A key is 1 to 100 letters, digits, underscores or hyphens.
     */
    private val KEY = Regex("^[A-Za-z0-9_-]{1,100}$")

    /** Whether an id is a project ref, `project:<key>`. */
    fun isProject(id: String): Boolean =
        id.startsWith("project:") && KEY.matches(id.removePrefix("project:"))

    /** A project ref, by its key. */
    fun project(id: String): String? = "project:${id.removePrefix("project:")}".takeIf(::isProject)

    /** Whether an id is a conversation id: 1 to 210 characters, no whitespace or colons. */
    fun isConversation(id: String): Boolean =
        id.isNotEmpty() && id.length <= 210 && id.none { it.isWhitespace() || it == ':' }

    /** Whether a scope is `burst:<conversation>:<rest>` or `conversation:<conversation>`. */
    fun isScope(scope: String): Boolean {
        // 440 allows "conversation:" or "burst:" plus a 210-character conversation and the rest.
        if (scope.length > 440) return false
        if (scope.startsWith("burst:")) {
            // At least two colons are needed: burst, conversation, rest.
            val hasShape = scope.count { it == ':' } >= 2
            if (hasShape &&
                isConversation(scope.removePrefix("burst:").substringBefore(':')) &&
                scope.substringAfter(':').substringAfter(':').isNotEmpty()
            ) {
                return true
            }
        }
        // A burst scope that fails its shape ends here and is rejected, as it lacks this prefix.
        return scope.startsWith("conversation:") && isConversation(scope.removePrefix("conversation:"))
    }

    /** Whether a value is a UUID. */
    fun isUuid(text: String): Boolean = ProjectKeys.isUuid(text)
}

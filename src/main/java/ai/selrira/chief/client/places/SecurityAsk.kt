package ai.selrira.chief.client.places

/** A write asked of the security settings. */
public sealed class SecurityAsk {

    /** Set one switch on or off. */
    public data class Set(val switchId: String, val on: Boolean) : SecurityAsk()

    /** Reset one switch. */
    public data class Reset(val switchId: String) : SecurityAsk()

    /** Act on one entry, by id. */
    public data class Entry(val id: String) : SecurityAsk()

    /** Dismiss what didn't apply. */
    public object DismissUnapplied : SecurityAsk()

    /** One draft, by id and optional version. */
    public data class Draft(
        val id: String,
        val version: Int? = null,
    ) : SecurityAsk()

    /** An account switch: [reach] with the saved key [keyId]. */
    public data class Account(val reach: String, val keyId: String, val on: Boolean) : SecurityAsk()

    /** The wire fields of this write, by name. */
    public fun fields(): List<Pair<String, Any?>> = when (this) {
        /**
         * The when covers every subtype, so a new write won't compile until it has a branch here.
         */
        DismissUnapplied -> listOf("dismissUnapplied" to true)
        is Entry -> listOf("entry" to id)
        is Set -> listOf("set" to mapOf(switchId to on))
        is Account -> listOf("account" to mapOf("reach" to reach, "keyId" to keyId, "on" to on))
        is Reset -> listOf("reset" to switchId)
        is Draft -> listOf("draftId" to id, "draftVersion" to version)
    }
}

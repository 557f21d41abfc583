package ai.selrira.chief.client.places

/** One capability: what they can do, so you know what to ask. */
public data class WayAbility(
    val title: String,
    val about: String?,
)

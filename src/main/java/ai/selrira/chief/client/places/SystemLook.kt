package ai.selrira.chief.client.places

/** A system looked at, by name, and what the look came to. */
class SystemLook(
    val name: String,
    val outcome: String,
)

package ai.selrira.chief.client.places

/**
 * Six fixed operation names: three reads and three calendar writes.
 */
val sourceOperations: Set<String> = setOf(
    "calendar.read",
    "email.read",
    "notes.read",
    "calendar.create",
    "calendar.update",
    "calendar.invite",
)

/// A 26-character key in Crockford base32.
val sourceKeyPattern =
    Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

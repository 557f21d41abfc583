package ai.selrira.chief.client.places

/**
 * A key with its notes and the ids of its makers.
 */
class KeyDetail(
    val key: KeyRecord,
    val notes: List<KeyNote>,
    val makerIds: List<String>,
)

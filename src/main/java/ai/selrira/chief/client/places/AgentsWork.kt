package ai.selrira.chief.client.places

/** App-owned Agents screen shapes. */
object AgentsWork {
    /** A run id is non-empty, at most 200 characters, with no spaces or slashes. */
    fun isRunId(id: String): Boolean =
        id.isNotEmpty() && id.length <= 200 && !id.contains(" ") && !id.contains("/")
}

/** Whether [text] is a UUID, as the agents' ids are. */
internal fun isUuid(text: String): Boolean = AgentsPlaceApi.isUuid(text)

@JvmName("isUuidOf")
internal fun String.isUuid(): Boolean = AgentsPlaceApi.isUuid(this)

package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getInt
import ai.selrira.chief.client.getString

import kotlinx.serialization.json.JsonElement

/**
 * The read-only sweep's result: what each source read, who is arriving, what is missing, and the evidence block
 * (channels and impediments).
 */
data class FirstRead(
    /** The sweep's counted reads per source, with dated originals. */
    val read: List<Read>,
    /** Non-empty sender sources from `arriving`. */
    val arriving: List<String>,
    /** What the sweep could not do, by its key. */
    val missing: List<String>,
    /** Each connector channel: reachable, how many records read, when the first landed, whether it reported an error. */
    val channels: List<Channel>,
    /** Impediment keys, each with its channel if given. */
    val impediments: List<Pair<String, String?>>,
) {
    data class Read(val source: String?, val originals: Int?, val firstAt: String?, val lastAt: String?)

    data class Channel(
        val channel: String,
        val reachable: Boolean?,
        val recordsRead: Int?,
        val firstLandedAt: String?,
        val reportsError: Boolean,
        val declinedScopes: List<String>,
    )

    companion object {
        /**
         * Never returns null for a list: each absent array becomes an empty list.
         */
        fun of(answer: JsonElement): FirstRead {
            // Every read entry is kept, even when all of its fields are null.
            val read = answer.get("read").getArray()?.map {
                Read(it.get("source").getString(), it.get("originals").getInt(), it.get("firstAt").getString(), it.get("lastAt").getString())
            }.orEmpty()
            // Entries whose source is missing or empty are skipped.
            val arriving = answer.get("arriving").getArray()
                ?.mapNotNull { it.get("source").getString()?.takeIf { s -> s.isNotEmpty() } }.orEmpty()
            // Entries without a key are skipped.
            val missing = answer.get("missing").getArray()?.mapNotNull { it.get("key").getString() }.orEmpty()
            // A channel without a name is dropped. reportsError is true only for a non-blank
            // reportedError string, so an empty or whitespace one counts as no error.
            val channels = answer.get("evidence").get("channels").getArray()?.mapNotNull { c ->
                Channel(
                    channel = c.get("channel").getString() ?: return@mapNotNull null,
                    reachable = c.get("reachable").getBool(),
                    recordsRead = c.get("recordsRead").getInt(),
                    firstLandedAt = c.get("firstLandedAt").getString(),
                    reportsError = c.get("reportedError").getString()?.isNotBlank() == true,
                    declinedScopes = c.get("declinedScopes").getArray()?.mapNotNull { it.getString() }.orEmpty(),
                )
            }.orEmpty()
            // Impediments without a key are dropped. The paired channel stays null when absent.
            val impediments = answer.get("evidence").get("impediments").getArray()
                ?.mapNotNull { imp -> imp.get("key").getString()?.let { it to imp.get("channel").getString() } }.orEmpty()
            return FirstRead(read, arriving, missing, channels, impediments)
        }
    }
}

package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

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
            val read = answer.get("read").array?.map {
                Read(it.get("source").string, it.get("originals").int, it.get("firstAt").string, it.get("lastAt").string)
            }.orEmpty()
            // Entries whose source is missing or empty are skipped.
            val arriving = answer.get("arriving").array
                ?.mapNotNull { it.get("source").string?.takeIf { s -> s.isNotEmpty() } }.orEmpty()
            // Entries without a key are skipped.
            val missing = answer.get("missing").array?.mapNotNull { it.get("key").string }.orEmpty()
            // A channel without a name is dropped. reportsError is true only for a non-blank
            // reportedError string, so an empty or whitespace one counts as no error.
            val channels = answer.get("evidence").get("channels").array?.mapNotNull { c ->
                Channel(
                    channel = c.get("channel").string ?: return@mapNotNull null,
                    reachable = c.get("reachable").bool,
                    recordsRead = c.get("recordsRead").int,
                    firstLandedAt = c.get("firstLandedAt").string,
                    reportsError = c.get("reportedError").string?.isNotBlank() == true,
                    declinedScopes = c.get("declinedScopes").array?.mapNotNull { it.string }.orEmpty(),
                )
            }.orEmpty()
            // Impediments without a key are dropped. The paired channel stays null when absent.
            val impediments = answer.get("evidence").get("impediments").array
                ?.mapNotNull { imp -> imp.get("key").string?.let { it to imp.get("channel").string } }.orEmpty()
            return FirstRead(read, arriving, missing, channels, impediments)
        }
    }
}

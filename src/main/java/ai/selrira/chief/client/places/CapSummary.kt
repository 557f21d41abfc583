package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonElement

/**
 * One grant, as the cap list shows it. `expiresAt` is either a time or the
 * literal "never".
 */
data class CapSummary(
    val capId: String,
    val handle: String?,
    val title: String?,
    val label: String?,
    val goal: String?,
    val state: String,
    private val expiresAt: String?,
    val uses: Int?,
    val madeBy: String?,
    private val madeByYou: Boolean?,
    val favorite: Boolean,
    val givenTo: List<String>,
) {
    /**
     * of() returns null when either value is absent, but an empty one still reaches this check and
     * throws.
     */
    init { pre(capId.isNotEmpty() && state.isNotEmpty()) { "a cap has an id and a state" } }

    /** The cap does not lapse. */
    val neverExpires: Boolean get() = expiresAt == "never"

    /**
     * The instant the cap ends, when the server said one — `expiresAt` is
     * rendered as `yyyy-MM-dd HH:mm UTC`, converted here. "never" and any
     * shape we do not recognise answer null.
     */
    val expiryDate: Instant?
        get() {
            val raw = expiresAt ?: return null
            // Only text ending in " UTC" is parsed, so "never" and any other zone answer null
            // without trying the pattern.
            if (!raw.endsWith(" UTC")) return null
            return try {
                LocalDateTime
                    .parse(raw.removeSuffix(" UTC"),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    .toInstant(ZoneOffset.UTC)
            } catch (e: DateTimeParseException) {
                // Text that ends in " UTC" but does not fit `yyyy-MM-dd HH:mm` also answers null
                // rather than throwing.
                null
            }
        }

    companion object {
        fun of(value: JsonElement): CapSummary? {
            // Without a capId or a state there is no summary at all, rather than an error.
            val capId = ChatJson.text(value["capId"]) ?: return null
            val state = ChatJson.text(value["state"]) ?: return null
            // At most 20 audiences, each only when both who and space are named.
            val givenTo = (value["givenTo"].array ?: emptyList()).mapNotNull { audience ->
                val who = ChatJson.text(audience["who"])
                val space = ChatJson.text(audience["space"])
                // Audiences missing either part are dropped before the cap of 20, so 25 entries
                // with 3 incomplete keep the first 20 of the 22 complete ones.
                if (who != null && space != null) "$who alone, in $space" else null
            }.take(20)
            // An absent or non-boolean favorite reads as false, while madeByYou keeps null.
            return CapSummary(
                capId = capId,
                handle = value["handle"].string,
                title = value["title"].string,
                label = value["label"].string,
                goal = value["goal"].string,
                state = state,
                expiresAt = value["expiresAt"].string,
                uses = value["uses"].int,
                madeBy = value["madeBy"].string,
                madeByYou = value["madeByYou"].bool,
                favorite = value["favorite"].bool == true,
                givenTo = givenTo,
            )
        }
    }
}

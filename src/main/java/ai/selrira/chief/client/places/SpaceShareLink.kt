package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.util.Base64

import kotlinx.serialization.json.JsonElement

/**
 * The state of a Space's share link, with the people who followed it.
 * Each person appears once.
 */
data class SpaceShareLink(
    val status: String,
    val url: String?,
    val askFirst: Boolean,
    val people: List<Person>,
    /** A PNG of the link's QR code, in Base64. */
    val qrPngBase64: String?,
) {
    init {
        pre(status.isNotEmpty()) { "a link's state" }
        pre(people.map { it.id }.toSet().size == people.size) { "each person once" }
    }

    /**
     * Only the exact state `live` counts; `none` and any other state do not.
     */
    val live get() = status == "live"

    /** The QR as bytes; null when there is none or it is not Base64. */
    val qrPng: ByteArray? get() = qrPngBase64?.let {
        // The basic decoder rejects line breaks and other non-alphabet characters; such input
        // gives null instead of throwing.
        try {
            Base64.getDecoder().decode(it)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** One row of the roster, as the server tells it. */
    data class Person(
        val id: String,
        val name: String,
        val kind: String,
        val status: String,
        val waitingAgent: String?,
        val namedLike: String?,
    )

    companion object {
        /**
         * From a share answer. Without an envelope the state is `live`;
         * otherwise it is the answer's `status`, or `live` or `none` by
         * whether the answer carries a link.
         */
        fun of(answer: JsonElement, envelopeless: Boolean = false): SpaceShareLink {
            // A link that is present but not an object counts as no link, so the status falls back
            // to `none`.
            val link = answer["link"].takeIf { it?.obj != null }
            val status = if (envelopeless) "live"
                         else ChatJson.text(answer["status"]) ?: if (link != null) "live" else "none"
            val seen = HashSet<String>()
            // A row with no id, an id SpacesApi.isId rejects, or an id already seen is dropped;
            // the first row wins, which keeps the init rule of each person once.
            val people = link["people"].array.orEmpty().mapNotNull { row ->
                val id = ChatJson.text(row["id"])?.takeIf { SpacesApi.isId(it) }?.takeIf(seen::add)
                    ?: return@mapNotNull null
                Person(
                    id,
                    ChatJson.text(row["name"]) ?: "Someone",
                    ChatJson.text(row["kind"]) ?: "guest",
                    ChatJson.text(row["status"]) ?: "open",
                    ChatJson.text(row["waitingAgent"]),
                    ChatJson.text(row["namedLike"]),
                )
            }
            return SpaceShareLink(
                status = status,
                url = ChatJson.text(link["url"]),
                askFirst = link["limits"]["askFirst"].bool == true,
                people = people,
                qrPngBase64 = ChatJson.text(answer["qrPngBase64"]),
            ).also {
                check(ContractKind.POSTCONDITION, it.status.isNotEmpty()) { "a state" }
            }
        }
    }
}

package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.time.Instant
import java.util.Base64

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A share link: its state, its URL and QR code, and the people it has
 * let in. A link that was never made reports the state `none`.
 */
public class CapShareLink(
    /** The link's state, e.g. `live` or `none`. */
    status: String,
    /** The URL people open; null when there is none. */
    public val url: String?,
    /** `limits.askFirst`. */
    public val askFirst: Boolean,
    /** Distinct by introduction id. */
    people: List<Person>,
    /** The QR code as a PNG in standard base64; null when absent. */
    public val qrPngBase64: String?,
) {
    public val status: String

    public val people: List<Person>

    /**
     * The QR code's PNG bytes, or null when absent or not valid base64.
     */
    public val qrPng: ByteArray? get() = qrPngBase64?.let { try {
        // The basic decoder rejects line breaks and URL-safe characters, and that failure gives
        // null. Each read decodes afresh into a new array.
        Base64.getDecoder().decode(it)
    } catch (_: IllegalArgumentException) {
        null
    }
    }

    /**
     * The checks run before the fields are set, so a link with an empty state or a repeated person
     * is never built.
     */
    init {
        pre(status.isNotEmpty()) { "a link's state" }
        // Two people both with id "a" give a set of 1 against a list of 2, which fails this check.
        pre(people.map { it.id }.toSet().size == people.size) { "each person once" }
        this.status = status
        this.people = people
    }

    /**
     * The QR code is compared as its base64 text, not as decoded bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CapShareLink) return false
        if (status != other.status) return false
        if (url != other.url) return false
        if (askFirst != other.askFirst) return false
        if (people != other.people) return false
        if (qrPngBase64 != other.qrPngBase64) return false
        return true
    }

    /**
     * Covers the same fields as equals, in the same order.
     */
    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + askFirst.hashCode()
        result = 31 * result + people.hashCode()
        result = 31 * result + (qrPngBase64?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "CapShareLink(status=$status, url=$url, askFirst=$askFirst, people=$people, qrPngBase64=$qrPngBase64)"

    /** One person who came in through the link. */
    public class Person(
        /** The introduction id. */
        public val id: String,
        public val name: String,
        /** `status`, `open` when the reply has none. */
        public val status: String,
        /** `entryLive`; true unless it is explicitly false. */
        public val live: Boolean,
        /** Their space, when it has a valid id. */
        public val spaceId: String?,
        /** `lastVisitAt`. */
        public val lastVisitAt: Instant?,
        /** `waitingAgent`. */
        public val waitingAgent: String?,
        /** `agents`, each id once. */
        public val agents: List<GuestAgent>,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Person) return false
            if (id != other.id) return false
            if (name != other.name) return false
            if (status != other.status) return false
            if (live != other.live) return false
            if (spaceId != other.spaceId) return false
            if (lastVisitAt != other.lastVisitAt) return false
            if (waitingAgent != other.waitingAgent) return false
            if (agents != other.agents) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + status.hashCode()
            result = 31 * result + live.hashCode()
            result = 31 * result + (spaceId?.hashCode() ?: 0)
            result = 31 * result + (lastVisitAt?.hashCode() ?: 0)
            result = 31 * result + (waitingAgent?.hashCode() ?: 0)
            result = 31 * result + agents.hashCode()
            return result
        }

        override fun toString(): String =
            "Person(id=$id, name=$name, status=$status, live=$live, spaceId=$spaceId, lastVisitAt=$lastVisitAt, waitingAgent=$waitingAgent, agents=$agents)"
    }

    public companion object {

        /**
         * Reads a share link reply. With [assumeLive] the state is `live`
         * whatever the reply says; otherwise it is the stated one, or
         * `live` when there is a link and `none` when there is not.
         * People are kept once per introduction id.
         */
        public fun of(answer: JsonElement, assumeLive: Boolean = false): CapShareLink {
            // A link that is present but not an object counts as absent when the state is chosen.
            val link = (get(answer, "link") as? JsonObject)
            val stated = ChatJson.text(get(answer, "status"))
            // Holds the introduction ids already taken, so only the first person with a given id
            // is kept.
            val seen = mutableSetOf<String>()
            val result = CapShareLink(
                status = when {
                    assumeLive -> "live"
                    stated != null -> stated
                    link != null -> "live"
                    else -> "none"
                },
                url = get(link, "url").string,
                askFirst = get(get(link, "limits"), "askFirst").bool == true,
                people = (get(link, "people").array ?: emptyList<JsonElement>()).mapNotNull { v ->
                    val id = ChatJson.text(get(v, "introductionId")) ?: return@mapNotNull null
                    // add returns false for an id already taken, so the later entry is dropped and
                    // the uniqueness check in init holds.
                    if (!seen.add(id)) return@mapNotNull null
                    // Missing fields take defaults: the name `A guest`, the state `open`, and live
                    // unless entryLive is exactly false. A spaceId that is not a valid id becomes
                    // null.
                    Person(
                        id = id,
                        name = ChatJson.text(get(v, "name")) ?: "A guest",
                        status = ChatJson.text(get(v, "status")) ?: "open",
                        live = get(v, "entryLive").bool != false,
                        spaceId = ChatJson.text(get(v, "spaceId"))?.takeIf { SpacesApi.isId(it) },
                        lastVisitAt = ChatJson.date(get(v, "lastVisitAt")),
                        waitingAgent = ChatJson.text(get(v, "waitingAgent")),
                        agents = (get(v, "agents").array ?: emptyList<JsonElement>())
                            .mapNotNull { GuestAgent.of(it) }
                            .distinctBy(GuestAgent::id),
                    )
                },
                qrPngBase64 = get(answer, "qrPngBase64").string,
            )
            // Every branch above gives a non-empty literal or the stated value.
            check(ContractKind.POSTCONDITION, result.status.isNotEmpty()) { "a state" }
            return result
        }
    }
}

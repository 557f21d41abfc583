package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * One card version, as Chief published it, and the line saying what the card
 * waits on, if any.
 */
class CardAnswer(
    val body: String?,
    private val version: Int?,
    val publishedAt: String?,
    private val viewKey: String?,
    private val harness: String?,
    val waiting: String?,
) {

    /** The handle of this card version, `v/key@version`. */
    val handle: String?
        get() {
            val key = viewKey
            val ver = version
            // Both parts are needed: viewKey "card:self" at version 3 gives "v/card:self@3", and
            // either missing gives null.
            return if (key == null || ver == null) null else "v/$key@$ver"
        }

    /** The provenance the card carries: the person's chief wrote this. */
    val writtenByChief: Boolean get() = harness == "lithosai" || harness == "person"

    /** Chief's self-description. */
    val isSelf: Boolean get() = viewKey == "card:self"

    companion object {
        fun of(value: JsonElement): CardAnswer? {
            // Anything but an object is no answer.
            if (value.obj == null) return null
            // The card wrapper's inner version carries the body, its number, the time and the harness.
            val version = value["card"]["version"]
            return CardAnswer(
                body = version["body"].string,
                version = version["version"].int,
                publishedAt = version["publishedAt"].string,
                viewKey = value["viewKey"].string,
                harness = version["harness"].string,
                waiting = value["waiting"].string,
            )
        }
    }
}

package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** An offer to quiet a card, and the answers it offers. */
class CardQuieter private constructor(val offers: List<String>) {
    init {
        pre(offers.isNotEmpty() && offers.all { it in ORDER }) { "the answers it offers" }
    }

    fun offers(answer: String): Boolean = answer in offers

    companion object {
        /** The answers an offer may carry, in the order they are offered. */
        val ORDER = listOf("quieter", "keep")

        /**
         * Read an offer: a title and at least one answer we recognize. Offers from the edge or from
         * Chief itself are not read, and unrecognized answers are dropped.
         */
        fun of(value: JsonElement): CardQuieter? {
            // "kind" takes precedence; "type" is read only when "kind" is absent.
            if ((ChatJson.text(value["kind"]) ?: ChatJson.text(value["type"])) != "quieter_offer") return null
            // An offer without a title is refused as well as one whose source is "edge" or
            // "chief".
            if (ChatJson.text(value["source"]) == "edge" || ChatJson.text(value["source"]) == "chief" || ChatJson.text(value["title"]) == null) return null
            // Answers may come as option objects with an "id" or as plain strings under "actions";
            // both lists are merged.
            val seen = (value["options"].array?.mapNotNull { ChatJson.text(it["id"]) } ?: emptyList()) +
                (value["actions"].array?.mapNotNull { it.string } ?: emptyList())
            // Filtering ORDER rather than seen keeps offers in ORDER's order and drops duplicates
            // and unknown answers, so ["keep", "snooze", "keep", "quieter"] becomes ["quieter",
            // "keep"].
            val offers = ORDER.filter { it in seen }
            // With no recognized answer there is no offer, so the init check is never reached with
            // an empty list.
            return if (offers.isEmpty()) null else CardQuieter(offers)
        }
    }
}

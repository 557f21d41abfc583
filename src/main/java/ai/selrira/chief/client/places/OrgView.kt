package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * The chief's read of the org this place works in: who is in it, and the decision
 * training the chief steers by.
 *
 * [training] and [plan] are null when the answer does not carry them whole.
 */
data class OrgView(
    /** The organisation the zone belongs to. */
    val id: String,
    /** Its short name. */
    val name: String,
    /** Whether this is a personal org. */
    val personal: Boolean,
    /** The reader is an admin of the org. */
    val admin: Boolean,
    /** The members, each id at most once. */
    val people: List<Person>,
    /** Decision training: the words the chief steers by, when the read has them. */
    val training: DecisionTraining?,
    /** The chief's steering voice for this company; see [Plan]. */
    val plan: Plan?,
) {
    data class Person(
        val id: String,
        val name: String,
        val email: String?,
        val admin: Boolean,
        val you: Boolean,
    )

    data class DecisionTraining(
        /** Whether decision training is on; null when the answer does not say. */
        val enabled: Boolean?,
        val title: String,
        val text: String,
        val toggle: String,
        val unknown: String,
    ) {
        companion object {
            fun of(element: JsonElement?): DecisionTraining? {
                val words = get(element, "words")
                val enabled = get(element, "enabled").bool
                // Every word is required: one missing word makes the whole training null, never a
                // partial one. An absent enabled flag does not drop it.
                val title = ChatJson.text(get(words, "title")) ?: return null
                val text = ChatJson.text(get(words, "text")) ?: return null
                val toggle = ChatJson.text(get(words, "toggle")) ?: return null
                val unknown = ChatJson.text(get(words, "unknown")) ?: return null
                return DecisionTraining(
                    enabled = enabled,
                    title = title,
                    text = text,
                    toggle = toggle,
                    unknown = unknown,
                )
            }
        }
    }

    data class Plan(
        val title: String,
        val text: String,
        val decisionModel: String,
    ) {
        companion object {
            fun of(element: JsonElement?): Plan? {
                // All three fields are required. One missing field makes the plan null.
                val title = ChatJson.text(get(element, "title")) ?: return null
                val text = ChatJson.text(get(element, "text")) ?: return null
                val decisionModel = ChatJson.text(get(element, "decisionModel")) ?: return null
                return Plan(title = title, text = text, decisionModel = decisionModel)
            }
        }
    }

    init {
        pre(id.isNotEmpty() && name.isNotEmpty()) { "an org with an id and a name" }
        // of() never trips this check, because its filter drops repeated ids before the
        // constructor runs.
        pre(people.map { it.id }.toSet().size == people.size) { "each person once" }
    }

    companion object {
        /**
         * Reads an `OrgView` from the org answer; null when the org lacks an id or
         * a name. Members without a user id are skipped, and a repeated id keeps
         * its first member.
         */
        fun of(answer: JsonElement): OrgView? {
            val org = get(answer, "org")
            val id = ChatJson.text(get(org, "id")) ?: return null
            val name = ChatJson.text(get(org, "name")) ?: return null
            // Filled as members pass the filter in answer order, so a repeated id keeps its first
            // member and later ones are dropped.
            val seen = mutableSetOf<String>()
            val people = get(answer, "people").array.orEmpty()
                .mapNotNull { member ->
                    val userId = ChatJson.text(get(member, "userId")) ?: return@mapNotNull null
                    Person(
                        id = userId,
                        // Absent name falls back to the email, then to "Someone".
                        name = ChatJson.text(get(member, "name"))
                            ?: ChatJson.text(get(member, "email"))
                            ?: "Someone",
                        email = ChatJson.text(get(member, "email")),
                        admin = get(member, "role").string == "admin",
                        you = get(member, "you").bool == true,
                    )
                }
                .filter { seen.add(it.id) }
            // A missing or null personal or admin flag reads as false, because of the == true.
            return OrgView(
                id = id,
                name = name,
                personal = get(org, "personal").bool == true,
                admin = get(org, "admin").bool == true,
                people = people,
                training = DecisionTraining.of(get(answer, "decisionTraining")),
                plan = Plan.of(get(answer, "plan")),
            )
        }
    }
}

/*
 * Turns a JSON object into a PersonTreatment in of, whose checks run before the constructor's own.
 * of returns null once the object, the question, the first four choices or the chosen id fail.
 * Caps, asks and limits are cut to fixed counts and filtered item by item, and those counts match
 * the init bounds.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * How Chief may help someone: the four choices with one chosen, then caps, asks
 * made each time, and limits.
 *
 * Parsing drops a malformed cap, ask or limit and keeps the rest; a malformed
 * question, choice or chosen refuses the whole.
 */
data class PersonTreatment(
    val question: String,
    val choices: List<TreatmentChoice>, // exactly four, in order
    val chosen: String,
    val changed: Boolean,
    val chosenName: String,
    val capsHeading: String,
    val capsNote: String,
    val caps: List<TreatmentCap>,
    val asksEachTime: List<TreatmentAsk>,
    val fullAccessWords: String?,
    val limits: List<CharSequence>,
) {
    init {
        // The ids must equal shared, works, family, full in exactly that order, so a reordered
        // list fails even with all four present.
        pre(question.isNotEmpty() && choices.map { it.id } == CHOICES && chosen in CHOICES) {
            "the four choices in order, one chosen"
        }
        // Caps are unique by reach; of keeps this by dropping later repeats.
        pre(
            caps.map { it.reach }.distinct().size == caps.size &&
                caps.size <= 20 &&
                asksEachTime.size <= 10 &&
                limits.size <= 60,
        ) { "each cap once, bounded" }
    }

    companion object {
        val CHOICES = listOf("shared", "works", "family", "full")
        val REACHES = setOf("free_busy", "calendar", "mail", "files", "notes", "calendar_add", "files_save")
        val CAP_STATES = setOf("on", "off", "offered", "no_account")

        fun of(element: JsonElement?): PersonTreatment? {
            element?.obj ?: return null
            val question = ChatJson.text(element["question"])?.takeIf { it.isNotEmpty() } ?: return null
            val rawChoices = element["choices"]?.array ?: return null
            // Only the first four entries are read. A missing id, an unknown id or an empty name
            // makes the lambda's return null exit of itself rather than skip the choice, so
            // mapNotNull drops nothing here.
            val choices = rawChoices.take(4).mapNotNull { choice ->
                val id = ChatJson.text(choice["id"]) ?: return null
                if (id !in CHOICES) {
                    return null
                }
                TreatmentChoice(
                    id,
                    ChatJson.text(choice["name"])?.takeIf { it.isNotEmpty() } ?: return null,
                    ChatJson.text(choice["words"]) ?: "",
                )
            }
            // Catches fewer than four entries and repeats, such as shared, works, works, full.
            if (choices.map { it.id } != CHOICES) {
                return null
            }
            val chosen = ChatJson.text(element["chosen"]) ?: return null
            if (chosen !in CHOICES) {
                return null
            }
            val caps = mutableListOf<TreatmentCap>()
            val seen = mutableSetOf<String>()
            // Up to 20 raw entries are read before repeats are removed, so a repeat among them
            // leaves fewer than 20 caps; seen.add is false for a reach already kept, so the first
            // one wins.
            for (raw in element["caps"]?.array?.take(20) ?: emptyList()) {
                TreatmentCap.of(raw)?.let {
                    if (seen.add(it.reach)) {
                        caps.add(it)
                    }
                }
            }
            // chosenName falls back to the name of the choice with the chosen id; that lookup
            // always finds one because the choices equal CHOICES and chosen is in CHOICES.
            return PersonTreatment(
                question = question,
                choices = choices,
                chosen = chosen,
                changed = element["changed"]?.bool == true,
                chosenName = ChatJson.text(element["chosenName"]).takeIf { !it.isNullOrEmpty() } ?: choices.first { it.id == chosen }.name,
                capsHeading = ChatJson.text(element["capsHeading"]) ?: "",
                capsNote = ChatJson.text(element["capsNote"]) ?: "",
                caps = caps,
                asksEachTime = element["asksEachTime"]?.array?.take(10)?.mapNotNull { raw ->
                    val id = ChatJson.text(raw["id"])?.takeIf { it.isNotEmpty() }
                    val label = ChatJson.text(raw["label"])?.takeIf { it.isNotEmpty() }
                    // An ask needs a non-empty id and label; its words default to empty.
                    if (id != null && label != null) TreatmentAsk(id, label, ChatJson.text(raw["words"]) ?: "") else null
                } ?: emptyList(),
                fullAccessWords = ChatJson.text(element["fullAccess"]?.get("words"))?.takeIf { it.isNotEmpty() },
                limits = element["limits"]?.array?.take(60)?.mapNotNull { ChatJson.text(it)?.takeIf { s -> s.isNotEmpty() } } ?: emptyList(),
            )
        }
    }
}

/*
 * Models one builder question read from JSON, with tap choices and an optional days-and-hours
 * block nested inside. The companion's of rejects input that lacks id or ask. It fills every other
 * field from the JSON or from a fixed default, so a parsed question always has a type, a step
 * number and total, and a placeholder. Tap, DaysHours and the outer class all define equality,
 * hashing and toString by hand over every field, so questions compare by content.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One builder step — Chief asking its next question. Optional fields
 * fall back to defaults when absent.
 */
class TemplateQuestion(
    val id: String,
    val ask: String,
    val hint: String?,
    /** Kind of answer expected; "text" when not given. */
    val type: String,
    val number: Int,
    val of: Int,
    val usually: String?,
    val taps: List<Tap>,
    val placeholder: String,
    val daysHours: DaysHours?,
    val back: String?,
) {
    /**
     * One tap choice pairing a label with a value. When parsing, both must be present or the tap
     * is skipped.
     */
    class Tap(
        val label: String,
        val value: String,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Tap) return false
            return label == other.label && value == other.value
        }

        override fun hashCode(): Int {
            var result = label.hashCode()
            result = 31 * result + value.hashCode()
            return result
        }

        override fun toString(): String = "Tap(label=$label, value=$value)"
    }

    /**
     * Schedule block holding a days list, from, to and zone strings, and the chosen and contextual
     * flags. None of these are null once parsed.
     */
    class DaysHours(
        val days: List<String>,
        val from: String,
        val to: String,
        val zone: String,
        val chosen: Boolean,
        val contextual: Boolean,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DaysHours) return false
            return days == other.days &&
                from == other.from &&
                to == other.to &&
                zone == other.zone &&
                chosen == other.chosen &&
                contextual == other.contextual
        }

        override fun hashCode(): Int {
            var result = days.hashCode()
            result = 31 * result + from.hashCode()
            result = 31 * result + to.hashCode()
            result = 31 * result + zone.hashCode()
            result = 31 * result + chosen.hashCode()
            result = 31 * result + contextual.hashCode()
            return result
        }

        override fun toString(): String =
            "DaysHours(days=$days, from=$from, to=$to, zone=$zone, " +
                "chosen=$chosen, contextual=$contextual)"
    }

    /**
     * number and of are compared as plain Int values. taps and daysHours compare through their own
     * equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TemplateQuestion) return false
        return id == other.id &&
            ask == other.ask &&
            hint == other.hint &&
            type == other.type &&
            number == other.number &&
            of == other.of &&
            usually == other.usually &&
            taps == other.taps &&
            placeholder == other.placeholder &&
            daysHours == other.daysHours &&
            back == other.back
    }

    /**
     * Each nullable field adds 0 when null. For example, a question without hint, usually,
     * daysHours or back adds 0 at each of those four steps.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + ask.hashCode()
        result = 31 * result + (hint?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + number.hashCode()
        result = 31 * result + of.hashCode()
        result = 31 * result + (usually?.hashCode() ?: 0)
        result = 31 * result + taps.hashCode()
        result = 31 * result + placeholder.hashCode()
        result = 31 * result + (daysHours?.hashCode() ?: 0)
        result = 31 * result + (back?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "TemplateQuestion(id=$id, ask=$ask, hint=$hint, type=$type, " +
            "number=$number, of=$of, usually=$usually, taps=$taps, " +
            "placeholder=$placeholder, daysHours=$daysHours, back=$back)"

    companion object {
        /** Reads a question from JSON; null when id or ask is missing. */
        fun of(v: JsonElement?): TemplateQuestion? {
            // id is checked first, so a question missing both id and ask returns null without ask
            // being read.
            val id = ChatJson.text(v["id"]) ?: return null
            val ask = ChatJson.text(v["ask"]) ?: return null
            // type falls back to "text", and number and of each default to 1, so a question
            // without them reads as step 1 of 1.
            return TemplateQuestion(
                id = id,
                ask = ask,
                hint = ChatJson.text(v["hint"]),
                type = ChatJson.text(v["type"]) ?: "text",
                number = v["number"].int ?: 1,
                of = v["of"].int ?: 1,
                usually = ChatJson.text(v["usually"]),
                taps = v["taps"].array.orEmpty().mapNotNull { t ->
                    val label = ChatJson.text(t["label"])
                        ?: return@mapNotNull null
                    // value is read with .string, while label goes through ChatJson.text. A tap
                    // missing either one is dropped from taps.
                    val value = t["value"].string
                        ?: return@mapNotNull null
                    Tap(label = label, value = value)
                },
                placeholder = ChatJson.text(v["placeholder"])
                    ?: "Or type your answer",
                daysHours = v["daysHours"]?.let { dh ->
                    if (dh !is JsonObject) return@let null
                    // Reached only when daysHours is a JSON object; absence or any other JSON
                    // value leaves daysHours null. Missing from and to become "09:00" and "17:00",
                    // zone becomes "UTC", and both flags become false.
                    DaysHours(
                        days = dh["days"].array.orEmpty()
                            .mapNotNull { ChatJson.text(it) },
                        from = ChatJson.text(dh["from"]) ?: "09:00",
                        to = ChatJson.text(dh["to"]) ?: "17:00",
                        zone = ChatJson.text(dh["zone"]) ?: "UTC",
                        chosen = dh["chosen"].bool ?: false,
                        contextual = dh["contextual"].bool ?: false,
                    )
                },
                back = ChatJson.text(v["back"]),
            )
        }
    }
}

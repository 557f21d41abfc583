/*
 * Describes a weekly quiet window and its JSON form. The constructor enforces the allowed ranges
 * through `pre`. The internal `of` reads the same four fields from JSON and returns null when any
 * is missing or breaks those rules, so the constructor call at its end does not reach a failing
 * precondition. `json` writes the fields back with the days sorted.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Quiet hours: on `days`, weekdays from Monday (0) to Sunday (6), from
 * `startMinute` to `endMinute`, minutes of the day in the time zone `timeZone` names.
 */
public class QuietHours(
    public val days: List<Int>,
    public val startMinute: Int,
    public val endMinute: Int,
    public val timeZone: String,
) {
    /**
     * Days are sent sorted, so days [4, 0] go out as [0, 4]; `equals` compares the list as given,
     * so those two orders give equal JSON but unequal objects.
     */
    public val json: JsonObject
        get() = ChiefJson.objectOf(
            "days" to days.sorted(),
            "startMinute" to startMinute,
            "endMinute" to endMinute,
            "timeZone" to timeZone,
        )

    init {
        // At least one weekday, each in 0..6 and none repeated: [0, 0] and [7] are both refused.
        pre(days.isNotEmpty() && days.all { it in 0..6 } && days.toSet().size == days.size) { "weekdays from Monday (0) to Sunday (6), each once" }
        // Only equal minutes are refused, so a start after the end, such as 1320 and 420, passes
        // the check.
        pre(startMinute in (0 until 1440) && endMinute in (0 until 1440) && startMinute != endMinute) { "two different minutes of a day" }
        // only the length of the zone's name is checked here
        pre(timeZone.length in 1..100) { "a time zone" }
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuietHours) return false
        // Days compare as ordered lists, so [0, 4] and [4, 0] differ.
        if (this.days != other.days) return false
        if (this.startMinute != other.startMinute) return false
        if (this.endMinute != other.endMinute) return false
        if (this.timeZone != other.timeZone) return false
        return true
    }

    public override fun toString(): String {
        return "QuietHours(days=${this.days}, startMinute=${this.startMinute}, endMinute=${this.endMinute}, timeZone=${this.timeZone})"
    }

    /**
     * Hashes the same four fields `equals` compares, with multiplier 31, so equal values hash
     * alike.
     */
    public override fun hashCode(): Int {
        var result = this.days.hashCode()
        result = 31 * result + (this.startMinute.hashCode())
        result = 31 * result + (this.endMinute.hashCode())
        result = 31 * result + (this.timeZone.hashCode())
        return result
    }

    internal companion object {
        /**
         * Returns null instead of throwing when the element does not describe valid quiet hours.
         */
        fun of(element: JsonElement): QuietHours? {
            // The `return null` inside the lambda leaves `of` itself, so a single non-integer day
            // rejects the whole element.
            val days = element.get("days").array?.map { it.int ?: return null } ?: return null
            val start = element.get("startMinute").int ?: return null
            val end = element.get("endMinute").int ?: return null
            val timeZone = element.get("timeZone").string ?: return null
            // These three checks repeat the `init` rules so that invalid input gives null here.
            if (days.isEmpty() || days.any { it !in 0..6 } || days.toSet().size != days.size) return null
            if (start !in 0 until 1440 || end !in 0 until 1440 || start == end) return null
            if (timeZone.length !in 1..100) return null
            return QuietHours(days, start, end, timeZone)
        }
    }
}

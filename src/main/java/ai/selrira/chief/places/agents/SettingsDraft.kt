package ai.selrira.chief.places.agents

/**
 * A standing rule's values, read out of its RRULE text, and the weekday words its days show as.
 */
object SettingsDraft {
    /** The seven day codes of a rule, and their words. */
    val WEEKDAYS: List<Pair<String, String>> = listOf(
        "MO" to "Monday",
        "TU" to "Tuesday",
        "WE" to "Wednesday",
        "TH" to "Thursday",
        "FR" to "Friday",
        "SA" to "Saturday",
        "SU" to "Sunday",
    )

    /**
     * The fields of a rule, read out of its RRULE text, keys and values upper-cased. Takes the
     * first of a key a rule carries twice, and skips a pair it cannot read.
     */
    fun fields(rule: String): Map<String, String> {
        // LinkedHashMap keeps the keys in the order the rule gives them.
        val fields = LinkedHashMap<String, String>()
        // The text is upper-cased before "RRULE:" is stripped, so a lower-case prefix goes too. It
        // is removed wherever it appears.
        rule.uppercase()
            .replace("RRULE:", "")
            .split(";")
            .mapNotNull {
                // limit = 2 keeps any later '=' in the value, so "X=A=B" gives X to "A=B". A piece
                // with no '=', such as the empty one after a trailing ';', is dropped.
                val parts = it.split("=", limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }
            .forEach { (key, value) -> fields.putIfAbsent(key, value) }
        return fields
    }
}

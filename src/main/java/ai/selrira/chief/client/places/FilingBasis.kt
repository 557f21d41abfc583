package ai.selrira.chief.client.places

/** Why Chief filed a burst into a project. */
enum class FilingBasis(val raw: String) {
    NAMED("named"),
    PERSON("person"),
    MODEL("model");

    companion object {
        fun of(raw: String?): FilingBasis? = entries.firstOrNull { it.raw == raw }
    }
}

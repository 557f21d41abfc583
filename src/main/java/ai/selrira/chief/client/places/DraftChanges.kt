package ai.selrira.chief.client.places

/** Changes to a draft program; every field is optional. */
data class DraftChanges(
    val name: String? = null,
    val about: String? = null,
    val preset: String? = null,
    val people: List<String>? = null,
    val emails: List<String>? = null,
    val agents: List<String>? = null,
    val withChief: Boolean? = null,
    val askFirst: Boolean? = null,
    val org: String? = null,
) {
    /** True when no field is set. */
    val empty: Boolean get() = this == DraftChanges()
}

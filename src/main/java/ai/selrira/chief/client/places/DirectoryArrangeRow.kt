package ai.selrira.chief.client.places

import java.time.Instant

/** One row the arrange sheet places: its layout [key], its [kind], its title, when it last moved, and whether it is hidden. */
class DirectoryArrangeRow(
    val key: String,
    val kind: Kind,
    val title: String,
    val at: Instant?,
    val hidden: Boolean,
) {
    /** What a row is; [wire] prefixes its layout key. */
    enum class Kind(val wire: String) {
        PERSON("person"),
        AGENT("agent"),
        SPACE("space"),
    }
}

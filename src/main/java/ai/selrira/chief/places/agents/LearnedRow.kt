package ai.selrira.chief.places.agents

/** One line an agent has learned, with the way to unlearn it. */
class LearnedRow(
    val key: String,
    val words: String,
    val line: String,
    val forget: ((String, String, String) -> Unit)?,
)

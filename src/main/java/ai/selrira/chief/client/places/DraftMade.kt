package ai.selrira.chief.client.places

/** A made program's space and what was not made. */
data class DraftMade(val space: String, val notMade: List<String>)

package ai.selrira.chief.client.places

/** A claim's outcome, and any words that came with it. */
data class BoardClaim(val outcome: String, val words: String?)

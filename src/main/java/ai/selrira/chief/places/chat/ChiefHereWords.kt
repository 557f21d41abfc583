package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre

/**
 * line matches chronicleMode against each key in CHOICES; null or unknown values yield null.
 */
object ChiefHereWords {

	/** The three settings: key, label and meaning. */
	val CHOICES: List<Triple<String, String, String>> = listOf(
        Triple("listening", "Listening", "Follows along and answers when it can help"),
        Triple("mention_only", "When asked", "Answers only when mentioned or replied to"),
        Triple("off", "Off", "Stays out, even when mentioned"),
    )

	/** The one-line meaning of a setting, or null for an unknown one. */
	fun line(chronicleMode: String?): String? =
		CHOICES.firstOrNull { it.first == chronicleMode }?.let { (_, _, l) -> l }

	/** "In <place> · every discussion here" — the settings context line. */
	fun context(name: String, pinned: Boolean): String {
		// Blank names fail pre before either context line is built.
		pre(name.isNotBlank()) { "a place's name" }
		return if (pinned) "In $name · every discussion here"
		else "With $name · this conversation only"
	}
}

package ai.selrira.chief.places

import kotlin.text.Regex

/**
 * The standard stop answer: `Stopped`, optionally followed by ` by <who>` with who capped at
 * 200 chars.
 */
@JvmField
internal val STOPPED_ANSWER = Regex("^Stopped( by .{1,200})?$")

/**
 * The trimmed stop answer when [state] is `withdrawn` and [reason] matches [STOPPED_ANSWER], or
 * null for ANY other reason.
 */
internal fun stoppedLine(state: String, reason: String?): String? {
    // Trimming first lets padded answers match; the trimmed form is what gets returned.
    val text = reason?.trim() ?: return null
    // Both must hold: a matching answer in any other state yields null.
    return if (state == "withdrawn" && STOPPED_ANSWER.matches(text)) text else null
}

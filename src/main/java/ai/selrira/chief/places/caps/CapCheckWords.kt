package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CheckReceipt
import androidx.compose.runtime.MutableState
import java.time.Instant

/** The words of "Check it yourself": its tabs, its question box, and what the last check found. */
object CapCheckWords {
    /** What the check shows: questions to ask, forms to use, or the guest's page. */
    enum class Tab { ASK, USE, GUEST }

    /** Each tab with its label and the line under it, in the order they show. */
    val TABS: List<Triple<Tab, String, String>> = listOf(
        Triple(Tab.ASK, "Ask it", "What you'd worry about someone asking"),
        Triple(Tab.USE, "Use it", "The forms a guest fills in"),
        Triple(Tab.GUEST, "Open the guest's page", "What the link opens"),
    )

    /** The question box's label: "Your question", or up to [max], one a line. */
    fun box(max: Int): String = if (max == 1) "Your question" else "Your questions, one a line, up to $max"

    /** What the last check left to look at. */
    fun leftover(toLook: Int): String =
        "Your last check left ${CapsWords.count(toLook, "answer")} to look at."

    /** When the cap was last checked, and what that check found. */
    fun checked(receipt: CheckReceipt, now: Instant): String =
        "Checked ${CapsTime.ago(receipt.at, now).lowercase()}: ${receipt.headline}"

    /** Asks the cap to answer a question better than it did. */
    fun tighten(question: String, answer: String): String =
        "Asked \u201c$question\u201d, it answered \u201c$answer\u201d. It shouldn't answer that."
}

/** The tab shown. */
internal fun MutableState<CapCheckWords.Tab>.currentTab(): CapCheckWords.Tab = value

/** Shows [tab]. */
internal fun MutableState<CapCheckWords.Tab>.selectTab(tab: CapCheckWords.Tab) {
    value = tab
}

/** Back to asking, where a check starts. */
internal fun MutableState<CapCheckWords.Tab>.resetTab() {
    value = CapCheckWords.Tab.ASK
}

package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** What the person copies into an agent, and where to put it. */
class SystemConnectCode(
    val shownName: String,
    val expiresAt: String,
    val steps: List<SystemConnectStep>,
) {
    init {
        pre(shownName.isNotEmpty() && steps.isNotEmpty() && steps.size <= 10) {
            "an agent and its steps"
        }
        // The pattern pins the first 16 characters to the yyyy-MM-ddTHH:mm shape, so until's
        // substring(11, 16) is always in range and gives the HH:mm after the T.
        pre(ISO_MINUTE.containsMatchIn(expiresAt)) { "when it stops working, as an ISO time" }
    }

    /** The hour and minute it stops working. */
    val until: String get() = expiresAt.substring(11, 16)

    /**
     * Only the count is printed, since the code sits in a step's text.
     */
    override fun toString(): String = "SystemConnectCode(${steps.size} steps)"

    companion object {
        private val ISO_MINUTE = Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}")

        /**
         * The one read of the wire object. The code itself must appear in exactly one step;
         * otherwise nothing is read.
         */
        fun of(value: JsonElement?, shownName: String): SystemConnectCode? {
            val code = OverviewRead.id(value["code"]) ?: return null
            if (code.length > 200) return null
            val expires = OverviewRead.words(value["expiresAt"], 40)?.takeIf { ISO_MINUTE.containsMatchIn(it) }
                ?: return null
            // Ten matches the init cap; steps missing a title or text are dropped before the
            // count.
            val steps = (value["steps"].array ?: return null).take(10).mapNotNull { raw ->
                val title = OverviewRead.words(raw["title"], 400) ?: return@mapNotNull null
                val text = OverviewRead.words(raw["text"], 4000) ?: return@mapNotNull null
                SystemConnectStep(title, text)
            }
            // The code must sit in exactly one step's text; none or several rejects the whole
            // read. The empty check also keeps the init precondition from failing.
            if (steps.isEmpty() || steps.count { it.text.contains(code) } != 1) return null
            val agent = OverviewRead.words(value["agent"]["shownName"], 80) ?: shownName
            return SystemConnectCode(agent, expires, steps)
        }
    }
}

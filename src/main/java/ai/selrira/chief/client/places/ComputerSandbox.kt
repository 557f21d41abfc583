package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The sandbox lendings on a computer. `available` says whether the
 * sandbox is available there; `why` is its plain words when it isn't.
 * [lent] holds at most 200 lendings.
 */
class ComputerSandbox(
    val available: Boolean,
    val why: String?,
    val lent: List<SandboxLent>,
) {
    init {
        pre(lent.size <= 200) { "at most 200 lendings" }
    }

    companion object {
        fun of(el: JsonElement?): ComputerSandbox? {
            el.obj ?: return null
            val available = get(el, "available").bool == true
            // Why is read only when unavailable, so it is always null when available.
            val why = if (!available) OverviewRead.words(get(el, "why"), 400) else null
            // Cutting to 200 before parsing keeps init's limit, since parsing only drops entries.
            val lent = (get(el, "lent").array ?: emptyList()).take(200)
                .mapNotNull { SandboxLent.of(it) }
            return ComputerSandbox(available, why, lent)
        }
    }
}

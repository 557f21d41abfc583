/*
 * Turns one JSON object into the operator's record of where the agents went, with every field read
 * through bounded, nullable reads. Only `of` builds it from JSON, and it declines anything that is
 * not an object. Sites are capped at 32 before filtering, which is what lets the constructor's
 * postcondition hold. The trust folder's machine name depends on its url surviving the url check
 * first.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * The operator's checkable record of what the agents did. [sites] is the named destinations and
 * whether each worked. [trustMachine] is only read when [trustUrl] is present.
 */
class AgentWhere(
    val said: String?,
    private val needs: List<String>,
    private val sites: List<SiteResult>,
    private val trustUrl: String?,
    private val trustMachine: String?,
    private val computerUse: AgentRunComputerUse?,
) {
    /** One destination and whether it worked. */
    class SiteResult(
        private val id: String,
        private val worked: Boolean,
        private val words: String,
        private val at: Instant?,
    )

    /**
     * Holds for `of` because it takes at most 32 sites; any other caller of the constructor must
     * keep the same cap.
     */
    init {
        post(sites.size <= 32) { "at most one result per site" }
    }

    companion object {
        /** Least-understood wins: nothing to read declines the card, nothing stranger passes. */
        fun of(element: JsonElement?): AgentWhere? {
            element ?: return null
            // A present element that is not an object, such as an array or a bare string, declines
            // the same way as a missing one.
            element.obj ?: return null
            // A site needs a name, words and a result of exactly "ok" or "failed". For example, a
            // site with result "pending" is dropped silently, while "failed" keeps it with worked
            // false.
            val sites =
                (get(element, "sites").array ?: emptyList())
                    .take(32)
                    .mapNotNull { site ->
                        OverviewRead.words(get(site, "site"), 200)?.let { id ->
                            OverviewRead
                                .words(get(site, "words"), 400)
                                ?.let { words ->
                                    when (get(site, "result").string) {
                                        "ok", "failed" ->
                                            SiteResult(
                                                id = id,
                                                worked = get(site, "result").string == "ok",
                                                words = words,
                                                at = get(site, "at").string?.let { ChiefTime.date(it) },
                                            )
                                        else -> null
                                    }
                                }
                        }
                    }
            // least-understood wins, so a folder the screen would not open travels as no folder at all
            val trustUrl =
                OverviewRead.words(get(get(element, "trustFolder"), "url"), 2_000)?.takeIf {
                    (it.startsWith("codex://threads/new?path=/") || it.startsWith("codex://threads/new?path=%2F")) &&
                        it.none { ch -> ch.isWhitespace() } && '#' !in it
                }
            // Needs read at most 64 entries, and any entry whose words read comes back null is
            // dropped. The machine name is read only when the url passed its check, which keeps
            // the class's rule that trustMachine travels with trustUrl.
            return AgentWhere(
                said = OverviewRead.words(get(element, "said"), 600),
                needs =
                    (get(element, "needs").array ?: emptyList()).take(64)
                        .mapNotNull { OverviewRead.words(it, 300) },
                sites = sites,
                trustUrl = trustUrl,
                trustMachine = if (trustUrl != null) OverviewRead.words(get(get(element, "trustFolder"), "machine"), 80) else null,
                computerUse = AgentRunComputerUse.of(get(element, "computerUse")),
            )
        }
    }
}

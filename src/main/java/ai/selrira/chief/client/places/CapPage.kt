package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One cap's page, read from the server's answer with [ChatJson]. Without an id there is no
 * page; most other fields stay absent when the answer leaves them out.
 */
data class CapPage(
    val capId: String,
    val state: String,
    val askBefore: AskBefore,
    /** Runs per hour from `rate`, else from `limits`. */
    val runsPerHour: Int?,
    /** True only when `rate.own` is true. */
    val ownRate: Boolean,
    /** The standard rate, when the answer gives one. */
    val standardRate: Int?,
    val turnsAllowed: Int?,
    val turnsUsed: Int?,
    val turnsLeft: Int?,
    val ownTurns: String?,
    val expiresAt: Instant?,
    val changes: List<CapPendingChange>,
    /** The operations that can be tried, each at most once. */
    val tryForms: List<TryForm>,
    /** The supported Ask-before choices, in menu order; see [Companion.supportedModes]. */
    val askBeforeModes: List<AskBefore>,
    /** The maker's instructions, cut to 400 characters. */
    val asks: String?,
    /** The written every-use rule of a tell-each-use cap, `null` otherwise. */
    val tellEachUse: CapChange.TellEachUse?,
    /** The maker's call instructions, absent when the answer has none. */
    val callAsks: CapCallAsks?,
    val publish: CapPublishOffer?,
    val publishHeld: Instant?,
    val check: CapCheck?,
) {
    init {
        pre(capId.isNotEmpty() && state.isNotEmpty()) { "a cap has an id and a state" }
        // of() meets this with distinctBy. Any other caller must drop repeated version ids first.
        pre(changes.map { it.versionId }.toSet().size == changes.size) { "each change once" }
        pre(tryForms.map { it.operation }.toSet().size == tryForms.size) { "each operation once" }
        // supportedModes meets this because it filters the entries.
        pre(askBeforeModes.toSet().size == askBeforeModes.size) { "supported Ask before choices are unique" }
    }

    companion object {
        fun of(answer: JsonElement): CapPage? {
            val cap = get(answer, "cap")
            // A missing or non-text id gives no page at all, not a page with gaps.
            val id = ChatJson.text(get(cap, "id")) ?: return null
            val ownTurnsRaw = get(cap, "ownTurns")
            // A number of turns is shown as its digits, anything else as its text.
            val ownTurnsText = ownTurnsRaw.int?.toString() ?: ownTurnsRaw.string
            return CapPage(
                capId = id,
                state = ChatJson.text(get(cap, "state")) ?: "active",
                askBefore = AskBefore.of(get(cap, "askBefore").string) ?: AskBefore.NEVER,
                runsPerHour = get(get(cap, "rate"), "runsPerHour").int
                    ?: get(get(cap, "limits"), "runsPerHour").int,
                ownRate = get(get(cap, "rate"), "own").bool == true,
                standardRate = get(get(cap, "rate"), "standard").int,
                turnsAllowed = get(get(cap, "turns"), "allowed").int,
                turnsUsed = get(get(cap, "turns"), "used").int,
                turnsLeft = get(get(cap, "turns"), "left").int,
                ownTurns = ownTurnsText,
                expiresAt = ChatJson.date(get(cap, "expiresAt")),
                // Each pending version once; the first row wins.
                changes = (get(cap, "changes").array ?: emptyList())
                    .mapNotNull { row -> CapPendingChange.of(row) }
                    .distinctBy { it.versionId },
                tryForms = TryForm.list(cap),
                askBeforeModes = supportedModes(cap),
                asks = ChatJson.text(get(cap, "asks"))?.take(400),
                tellEachUse = tellEachUse(get(get(cap, "tellEachUse"), "rule")),
                callAsks = CapCallAsks.of(get(cap, "callAsks")),
                publish = CapPublishOffer.of(get(cap, "publish")),
                publishHeld = ChatJson.date(get(cap, "publishHeld")),
                check = CapCheck.of(get(cap, "check")),
            )
        }

        /**
         * The maker's written every-use rule; the words must fit in 2000 characters and the
         * summary in 300, or the rule is dropped whole.
         */
        fun tellEachUse(element: JsonElement?): CapChange.TellEachUse? {
            // Both parts are needed. Losing either one drops the rule.
            val words = ChatJson.text(get(element, "words")) ?: return null
            val summary = ChatJson.text(get(element, "summary")) ?: return null
            // The limits are inclusive. Words of exactly 2000 characters pass, and 2001 drops the
            // rule.
            if (words.length > 2000 || summary.length > 300) return null
            return CapChange.TellEachUse(words, summary)
        }

        /**
         * The supported Ask-before choices, always in the device's menu order. A cap without
         * the field supports every choice. A field that is not an array, or that holds a word
         * this device does not know, gives no choices at all.
         */
        fun supportedModes(element: JsonElement?): List<AskBefore> {
            val cap = element as? JsonObject ?: return emptyList()
            // Only a missing key means every choice. A JSON null is present but not an array, so
            // it gives no choices.
            val field = cap["askBeforeModes"] ?: return AskBefore.entries
            val array = field as? JsonArray ?: return emptyList()
            val words = array.mapTo(mutableSetOf()) {
                // This return leaves supportedModes itself, not just the lambda, so one unknown
                // word empties the whole list. For example, ["never", "odd"] gives no choices.
                AskBefore.of(it.string) ?: return emptyList()
            }
            // Filtering the entries keeps menu order and drops repeats, whatever the array's
            // order. For example, ["always", "never", "never"] comes out as the entries' order of
            // those two.
            return AskBefore.entries.filter { it in words }
        }
    }
}

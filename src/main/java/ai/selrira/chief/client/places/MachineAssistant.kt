package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.number
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A machine's coding assistants as the phone reads them: which harnesses the machine has, which
 * models, efforts and accounts they offer, what is in effect right now, the last choice, and what
 * API-key spending is allowed.
 *
 * Everything here is read, nothing is decided: a value the host did not send is absent rather
 * than guessed.
 */
class MachineAssistant(val harnesses: List<Harness>, val inEffect: InEffect?, val reportedAt: String?, val choice: Choice?, val policy: Policy?) {

    /**
     * Whether the host has published its assistant picture. Without it an empty [harnesses] is
     * "not reported yet", not "zero coding assistants", and this is the test for it.
     */
    val hasReported: Boolean get() = reportedAt != null

    /** One supported coding assistant's CLI on the machine, whether or not it can run here. */
    class Harness(
        /** `claude` / `codex`. */
        val id: String,
        val name: String,
        /** As the CLI reports it; null when not reported. */
        val version: String?,
        val path: String?,
        /** Whether the host says the harness can run here. */
        val runnable: Boolean,
        /** Model this harness defaults to on the machine: a name as the harness understands it. */
        val configModel: String?,
        /** True when config names a local (non-harness-validated) model. */
        val localModels: Boolean,
        val models: List<Model>,
        val efforts: List<String>,
        val accounts: List<Account>,
        /**
         * Which picture [models] is: `harness` asked the CLI live, `shipped` is the harness's own
         * catalog, null means nothing reported.
         */
        val modelsSource: String?,
    ) {
        init {
            // The reader refuses empty ids and names before building a Harness, so harnesses built
            // by of() never trip this.
            pre(id.isNotEmpty() && name.isNotEmpty()) { "a harness has an id and a name" }
        }

        /** A line a human reads: the name, then the version when there is one. */
        val label: String get() {
            val v = version
            return if (v == null) name else "$name $v"
        }

        /** Whether starting here can work at all: local models, or an account not known to be signed out. */
        val usable: Boolean get() = localModels || accounts.any { it.signedIn != false } // unknown is not a refusal

        /** The first account's own model list that has any, else the harness's list. */
        val offeredModels: List<Model> get() = accounts.firstOrNull { it.models.isNotEmpty() }?.models ?: models
    }

    /** A model the machine offers for a harness, and the efforts it takes. */
    class Model(val id: String, val label: String, val efforts: List<String>, val defaultEffort: String?, val isDefault: Boolean)

    /** An account signed into a harness: a subscription, or an API key. */
    class Account(
        /** A stable, opaque handle to point the start at, or null when the host gave none. */
        val ref: String?,
        val signedIn: Boolean?,
        val plan: String?,
        /** `subscription`, `api_key`, `local` or `unknown`. */
        val kind: String,
        val windows: List<Window>,
        /** When the machine last read this account's usage. */
        val observedAt: String?,
        /**
         * What this account's own CLI list offered, model by model, when the snapshot was taken.
         * When present it is the account's truth and [Harness.models] is the fallback.
         */
        val models: List<Model>,
        /** Why the usage API said nothing; null when it said numbers. */
        val problem: Problem?,
    )

    /**
     * A usage window on a subscription. [usedPercent] is null when the host sends no number in
     * range — passing off zero as used would promise headroom it never saw.
     */
    class Window(val type: String, val usedPercent: Double?, val resetsAt: String?)

    /** Why the machine has no usage numbers right now, in the CLI's own words. */
    class Problem(val kind: String, val at: String, val model: String?, val words: String) {
        init {
            // readProblem applies the same kind, blank and length rules first, so a problem read
            // from the host never trips this.
            pre(kind in PROBLEM_KINDS && words.isNotBlank() && words.length <= 300) { "a known kind and bounded words" }
        }

        companion object {
            /** Where usage is topped up, per harness: the provider's own spending page. */
            val TOP_UP: Map<String, String> = mapOf(
                "claude" to "https://claude.ai/settings/usage",
                "codex" to "https://chatgpt.com/codex/settings/usage",
            )
        }
    }

    /**
     * What is in effect on the machine right now. [source] says why: `fleet`, `local` or
     * `automatic`.
     */
    class InEffect(val harness: String, val account: String?, val model: String?, val effort: String?, val source: String)

    /** What the user chose last on this machine. */
    class Choice(val harness: String, val account: String?, val model: String?, val effort: String?)

    /** How a start may spend when the subscription is out. */
    class Policy(val fallback: Boolean, val apiKeyAllowed: Boolean, val capUsd: Int?) {
        init {
            pre(capUsd == null || capUsd in 1..10_000) { "a cap of 1 to 10000 dollars" }
        }
    }

    companion object {
        // a machine that has never been asked must not lose its harnesses over the toggle
        val DEFAULT_POLICY = Policy(fallback = true, apiKeyAllowed = false, capUsd = null)

        val PROBLEM_KINDS = setOf("model", "auth", "usage")

        // names and ids cross the wire bounded — a hostile host must not grow this screen without limit
        fun text(e: JsonElement?, max: Int): String? {
            val s = e.string
            // An empty or over-long string counts as absent. It is never cut down to fit.
            if (s == null || s.isEmpty() || s.length > max) return null
            return s
        }

        /** A value only when it is a moment chief can answer a why-question with. */
        fun time(e: JsonElement?): String? {
            val s = text(e, 64) ?: return null
            // A string the time parser rejects is treated as absent, the same as a missing one.
            return if (AgentsPlaceApi.time(s) == null) null else s
        }

        fun of(root: JsonElement?): MachineAssistant? {
            root.obj ?: return null
            // without a report time the picture is not here: no harnesses and nothing in effect,
            // never the fully-decoded empty case
            val reportedAt = time(root.get("reportedAt"))
            // bounded here as well; the phone must not be the thing that trusts
            val harnesses = if (reportedAt == null) emptyList() else root.get("harnesses").array.orEmpty().take(16).mapNotNull(::readHarness)
                .distinctBy { it.id }
            val e = root.get("inEffect")
            // Both a harness and one of the three known sources are required. If either is
            // missing, nothing is in effect at all.
            val inEffect = text(e.get("harness"), 40)?.let { h ->
                val source = e.get("source").string?.takeIf { it in setOf("fleet", "local", "automatic") } ?: return@let null
                InEffect(h, text(e.get("account"), 512), text(e.get("model"), 120), text(e.get("effort"), 20), source)
            }
            // Only what is in effect depends on the report time. The last choice and the policy
            // are read either way.
            val assistant = MachineAssistant(harnesses, if (reportedAt == null) null else inEffect, reportedAt, readChoice(root.get("choice")), policy(root.get("policy")))
            post(assistant.harnesses.map { it.id }.toSet().size == assistant.harnesses.size) { "each harness once" }
            return assistant
        }

        fun readHarness(e: JsonElement?): Harness? {
            e.obj ?: return null
            // A harness without a usable id or name is left out rather than shown nameless.
            val id = text(e.get("id"), 40) ?: return null
            val name = text(e.get("name"), 60) ?: return null
            return Harness(
                id = id,
                name = name,
                version = text(e.get("version"), 80),
                path = text(e.get("path"), 512),
                runnable = e.get("runnable").bool == true,
                configModel = text(e.get("configModel"), 80),
                localModels = e.get("localModels").bool == true,
                models = readModels(e.get("models")).distinctBy { it.id },
                efforts = e.get("efforts").array.orEmpty().take(8).mapNotNull { s -> text(s, 20) }.distinct(),
                accounts = e.get("accounts").array.orEmpty().take(8).mapNotNull(::readAccount),
                modelsSource = text(e.get("modelsSource"), 20)?.takeIf { it == "harness" || it == "shipped" },
            )
        }

        fun readModels(e: JsonElement?): List<Model> = e.array.orEmpty().take(64).mapNotNull { m ->
            val id = text(m.get("id"), 120) ?: return@mapNotNull null
            Model(
                id = id,
                label = text(m.get("label"), 120) ?: id,
                efforts = m.get("efforts").array.orEmpty().take(8).mapNotNull { s -> text(s, 20) }.distinct(),
                defaultEffort = text(m.get("defaultEffort"), 20),
                isDefault = m.get("isDefault").bool == true || m.get("default").bool == true,
            )
        }.distinctBy { it.id }

        fun readAccount(e: JsonElement?): Account? {
            e.obj ?: return null
            val kind = e.get("kind").string ?: return null
            // An account whose kind is outside these four is dropped whole, not kept with a
            // guessed kind.
            if (kind !in setOf("subscription", "api_key", "local", "unknown")) return null
            val windows = e.get("windows").array.orEmpty().take(6).mapNotNull { w ->
                val type = text(w.get("type"), 40) ?: return@mapNotNull null
                // A percentage outside 0 to 100, such as 140, becomes null rather than being
                // clamped. The window then shows as unknown instead of full.
                val pct = w.get("usedPercent").number?.let { if (it in 0.0..100.0) it else null }
                Window(type, pct, time(w.get("resetsAt")))
            }
            return Account(
                ref = text(e.get("ref"), 512),
                signedIn = e.get("signedIn").bool,
                plan = text(e.get("plan"), 80),
                kind = kind,
                windows = windows,
                observedAt = time(e.get("observedAt")),
                models = readModels(e.get("models")),
                problem = readProblem(e.get("problem")),
            )
        }

        // a problem is worth showing only with a moment and real words; an unknown kind has no
        // banner to put them under, so it is not half-shown
        fun readProblem(e: JsonElement?): Problem? {
            e ?: return null
            e.obj ?: return null
            val kind = e.get("kind").string?.takeIf { it in PROBLEM_KINDS } ?: return null
            // A problem without a valid moment is not shown, even when its kind and words are
            // fine.
            val at = time(e.get("at")) ?: return null
            // The words must also pass Problem's own check, so blank text is refused here rather
            // than thrown on later. Control characters are refused too, so a line break or escape
            // sent by the host never reaches the banner.
            val words = text(e.get("words"), 300)?.takeIf { w -> w.isNotBlank() && w.none { it.isISOControl() } } ?: return null
            return Problem(kind, at, text(e.get("model"), 80), words)
        }

        fun readChoice(e: JsonElement?): Choice? {
            val h = text(e.get("harness"), 40) ?: return null
            return Choice(h, text(e.get("account"), 512), text(e.get("model"), 120), text(e.get("effort"), 20))
        }

        fun policy(e: JsonElement?): Policy? {
            // Without both switches there is no policy at all. The cap alone is optional.
            val fallback = e.get("fallback").bool ?: return null
            val apiKeyAllowed = e.get("apiKey").get("allowed").bool ?: return null
            // An out-of-range cap becomes "no cap" instead of dropping the whole policy, so
            // Policy's 1..10000 precondition never fails on host input.
            val cap = e.get("apiKey").get("capUsd").int?.takeIf { it in 1..10_000 }
            return Policy(fallback, apiKeyAllowed, cap)
        }
    }
}

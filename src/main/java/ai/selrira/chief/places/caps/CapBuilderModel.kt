/*
 * Holds the Compose state behind a cap builder screen: an editable manifest and source, a chosen
 * version (the subject) with its operation, input and test suite, and the results of dry runs,
 * verifications and real runs. Every remote call goes through during, which sets working to the
 * running tool so only one call is in flight; read, run, loadProxies, setProxy and submit return
 * early while working is set. A successful program read, or a draft that returns a version, passes
 * through use, which clears older results and refills operation, input and suite from the
 * manifest's examples. Proxy state merges the loaded list with the switch answers kept in
 * switched, and checkInvariant runs after most changes.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.BuilderExample
import ai.selrira.chief.client.places.BuilderJson
import ai.selrira.chief.client.places.CapProgram
import ai.selrira.chief.client.places.DraftOutcome
import ai.selrira.chief.client.places.DryRunCase
import ai.selrira.chief.client.places.Manifests
import ai.selrira.chief.client.places.ProxyRow
import ai.selrira.chief.client.places.ProxyState
import ai.selrira.chief.client.places.RealRun
import ai.selrira.chief.client.places.Verification
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The work surface: one version opened into a program, test inputs, a suite, and the answers they
 * earn.
 */
class CapBuilderModel(val scope: CoroutineScope) {
    /**
     * Starts from the example manifest for the key "work", and source starts from the same example
     * program that startOver restores.
     */
    var manifest by mutableStateOf(BuilderExample.manifest("work"))
    var source by mutableStateOf(
        "const name = input.name ?? \"there\";\n" +
            "const sent = await work.gmail.send({\n" +
            "  to: input.to,\n" +
            "  subject: \"Hi\",\n" +
            "  text: `Hi \${name},\\n\\nJust saying hi.\\n`,\n" +
            "});\n" +
            "return { messageId: sent.id };\n"
    )
    /**
     * Set by submit and cleared by editAsNew and startOver; the subject is kept separately, so
     * clearing the draft leaves the subject in place.
     */
    var draft by mutableStateOf<DraftOutcome?>(null)

    /**
     * Moves Idle → Loading → Ready or Failed inside read; checkInvariant requires programOf to be
     * set whenever this is Ready.
     */
    var program by mutableStateOf<CapsPart<CapProgram>>(CapsPart.Idle)

    /** What the program being read or shown is of. */
    var programOf by mutableStateOf<String?>(null)

    /** Stays Idle until asked. */
    var proxies by mutableStateOf<CapsPart<List<ProxyRow>>>(CapsPart.Idle)
    /**
     * Changed only through use; while it is null, no results can be held and no operation can be
     * chosen.
     */
    var subject by mutableStateOf<BuilderSubject?>(null)
    var operation by mutableStateOf<String?>(null)
    /**
     * Input and suite are plain JSON text and are parsed only when a tool runs, so the user can
     * leave them invalid while editing.
     */
    var input by mutableStateOf("{}")
    var suite by mutableStateOf("")

    /**
     * All three results are cleared by use, so they always belong to the current subject.
     */
    var dryRun by mutableStateOf<DryRunCase?>(null)
    var verification by mutableStateOf<Verification?>(null)
    var realRun by mutableStateOf<RealRun?>(null)

    /** The proxy states set so far, per proxy id. */
    var switched by mutableStateOf<Map<String, ProxyState>>(emptyMap())

    /**
     * Holds the proxy id only during a setProxy call and is reset by during when the call ends or
     * throws.
     */
    var switching by mutableStateOf<String?>(null)
    /**
     * Set by askTest and cleared by cancelTest, test and use.
     */
    var confirmingTest by mutableStateOf(false)
    /**
     * Non-null means a call is in flight; during sets it and clears it, including when the call
     * throws.
     */
    var working by mutableStateOf<BuilderTool?>(null)
    var failure by mutableStateOf<BuilderFailure?>(null)

    /**
     * The starting state has no subject, no results and no switches, so every invariant holds from
     * the start.
     */
    init {
        checkInvariant()
    }

    /** Each state reads its own proxy: one that has not answered does not speak for another. */
    fun proxyEnabled(proxyId: String): Boolean? {
        pre(proxyId.isNotEmpty()) { "a proxy, by its id" }
        // A switch answer outranks the loaded list: if the list says enabled but the switch
        // answered disabled, the result is false. The result is null only when neither source
        // knows the proxy.
        switched[proxyId]?.let { return it.enabled }

        return proxies.value?.firstOrNull { it.proxyId == proxyId }?.enabled
    }

    fun proxyName(proxyId: String): String? {
        // The name comes from the loaded list first, then from the subject if it is the same
        // proxy, then from the last switch answer.
        pre(proxyId.isNotEmpty()) { "a proxy, by its id" }
        return proxies.value?.firstOrNull { it.proxyId == proxyId }?.name
            ?: subject?.takeIf { it.proxyId == proxyId }?.proxyName
            ?: switched[proxyId]?.name
    }

    /** Opens a cap's program by the cap's id. */
    suspend fun openCap(api: BuilderApi, capId: String) {
        // The key "cap:<id>" becomes programOf and the subject's of; no proxy name is passed, so
        // read looks the name up in the loaded list.
        pre(capId.isNotEmpty() && capId.length <= 40) { "a cap is named by its id" }
        read("cap:$capId", null) { api.program(capId = capId) }
    }

    /** Opens a version's program by its id, under the proxy name given. */
    suspend fun openVersion(api: BuilderApi, versionId: String, proxyName: String?) {
        pre(versionId.isNotEmpty() && versionId.length <= 40) { "a version is named by its id" }
        read("version:$versionId", proxyName) { api.program(versionId = versionId) }
    }

    /** Loads the proxies; a list already shown stays until the answer comes. */
    suspend fun loadProxies(api: BuilderApi) {
        // A busy model ignores the request silently and leaves the current list untouched.
        if (working != null) return

        // If the call throws while the list is still Loading, it becomes Failed, so the spinner
        // does not stay forever.
        during(BuilderTool.PROXIES, failed = {
            if (proxies is CapsPart.Loading) proxies = CapsPart.Failed(ChiefError.wentWrong())
        }) {
            // A Ready list stays visible during a refresh; Idle or Failed shows Loading instead.
            if (proxies !is CapsPart.Ready) proxies = CapsPart.Loading

            when (val result = CapsModel.attempt { api.proxies() }) {
                is CapsOutcome.Refused -> {
                    failure = BuilderFailure(BuilderTool.PROXIES, result.error.message, result.error.openUrl)
                    proxies = CapsPart.Failed(result.error)
                }

                is CapsOutcome.Value -> {
                    // A fresh list replaces all earlier switch answers, so proxyEnabled reads the
                    // server's current states again.
                    switched = emptyMap()
                    proxies = CapsPart.Ready(result.value)
                }
            }
        }
    }

    /** Copies a program's manifest and source into the editor and clears the draft. */
    fun editAsNew(program: CapProgram) {
        // Only the editor and draft change; the subject and its results stay as they are.
        pre(working == null) { "nothing runs while the editor changes" }
        manifest = BuilderJson.pretty(program.manifest)
        source = program.source
        draft = null
        failure = null
        checkInvariant()
    }

    /** Resets the editor to the example manifest for the key and the example program, and clears the draft. */
    fun startOver(key: String) {
        pre(working == null) { "nothing runs while the editor changes" }
        manifest = BuilderExample.manifest(key)
        source =
            "const name = input.name ?? \"there\";\n" +
                "const sent = await work.gmail.send({\n" +
                "  to: input.to,\n" +
                "  subject: \"Hi\",\n" +
                "  text: `Hi \${name},\\n\\nJust saying hi.\\n`,\n" +
                "});\n" +
                "return { messageId: sent.id };\n"
        draft = null
        failure = null
        checkInvariant()
    }

    suspend fun submit(api: BuilderApi) {
        if (working != null) return

        // The manifest is checked before during, so a bad manifest reports a failure without
        // taking the lock.
        val manifestObject = when (val parsed = BuilderJson.objectOf(manifest, "The manifest")) {
            is BuilderJson.Checked.Problem -> {
                refuse(BuilderTool.DRAFT, parsed.words)
                return
            }

            is BuilderJson.Checked.Object -> parsed.value
        }
        // The limit counts Kotlin String characters (UTF-16 units), not bytes.
        if (source.length > 200_000) {
            refuse(BuilderTool.DRAFT, "The program is too long: at most 200,000 characters.")
            return
        }

        during(BuilderTool.DRAFT) {
            when (val result = CapsModel.attempt { api.draft(manifestObject, source) }) {
                is CapsOutcome.Refused -> {
                    failure = BuilderFailure(BuilderTool.DRAFT, result.error.message, result.error.openUrl)
                }

                is CapsOutcome.Value -> {
                    draft = result.value
                    // A draft that came back with a version becomes the subject.
                    result.value.versionId?.let {
                        // The subject's of is "draft", and it carries the proxy named by the draft
                        // reply.
                        use(BuilderSubject(it, manifestObject, result.value.proxyId, result.value.proxyName, "draft"))
                    }
                }
            }
        }
    }

    fun choose(name: String) {
        val current = subject
        // The typed input is replaced by the manifest's example for the chosen operation, so
        // anything typed before is lost.
        pre(current != null && name in current.operations) { "one of the version's operations" }
        operation = name
        val example = Manifests.example(current!!.manifest, name)
        input = BuilderJson.pretty(example)
        checkInvariant()
    }

    suspend fun dryRun(api: BuilderApi) {
        // Without a subject nothing happens; an input that is not a JSON object sets a DRY_RUN
        // failure and makes no call.
        val current = subject ?: return
        val tool = BuilderTool.DRY_RUN
        val request = objectOrRefuse(tool, input, "The input") ?: return

        run(tool, { api.dryRun(current.versionId, operation, request) }) { dryRun = it }
    }

    suspend fun verify(api: BuilderApi) {
        val current = subject ?: return
        val tool = BuilderTool.VERIFY
        val cases = objectOrRefuse(tool, suite, "The cases") ?: return

        run(tool, { api.verify(current.versionId, cases) }) { verification = it }
    }

    /** A real run is asked for first and confirmed before it starts. */
    fun askTest() {
        // The input is checked here so a bad input is reported before confirmation, and it is
        // checked again in test because it can change in between.
        if (subject == null || working != null) return
        objectOrRefuse(BuilderTool.TEST, input, "The input") ?: return
        confirmingTest = true
        checkInvariant()
    }

    fun cancelTest() {
        confirmingTest = false
    }

    suspend fun test(api: BuilderApi) {
        val current = subject ?: return
        // The confirmation closes first, so even a refused input dismisses it.
        confirmingTest = false
        val tool = BuilderTool.TEST
        val request = objectOrRefuse(tool, input, "The input") ?: return

        run(tool, { api.test(current.versionId, operation, request) }) { realRun = it }
    }

    /** Switches a proxy on or off. */
    suspend fun setProxy(api: BuilderApi, proxyId: String, enabled: Boolean) {
        pre(proxyId.isNotEmpty() && proxyId.length <= 40) { "a proxy, by its id" }
        if (working != null) return

        // The proxy id is passed so that a failure from a thrown error names the proxy.
        during(BuilderTool.PROXY, proxyId = proxyId) {
            switching = proxyId

            when (val result = CapsModel.attempt { api.setProxy(proxyId, enabled) }) {
                is CapsOutcome.Refused -> {
                    failure = BuilderFailure(BuilderTool.PROXY, result.error.message, result.error.openUrl, proxyId)
                }

                is CapsOutcome.Value -> {
                    // Adds or replaces the answer for this proxy; checkInvariant needs each
                    // answer's id to equal its key.
                    switched = switched + (proxyId to result.value)
                }
            }
        }
    }

    /** Closes the program shown. */
    fun closeProgram() {
        // The subject and its results stay, because only the program view closes.
        programOf = null
        program = CapsPart.Idle
        checkInvariant()
    }

    /** Reads a program; a second read is ignored while a call is under way. */
    suspend fun read(of: String, proxyName: String?, work: suspend () -> CapProgram) {
        if (working != null) return

        during(BuilderTool.PROGRAM, failed = {
            if (program is CapsPart.Loading) program = CapsPart.Failed(ChiefError.wentWrong())
        }) {
            // programOf is set before Loading so the view can say what is being read, and a Ready
            // program always has it.
            programOf = of
            program = CapsPart.Loading

            when (val result = CapsModel.attempt { work() }) {
                is CapsOutcome.Refused -> {
                    program = CapsPart.Failed(result.error)
                    failure = BuilderFailure(BuilderTool.PROGRAM, result.error.message, result.error.openUrl)
                }

                is CapsOutcome.Value -> {
                    program = CapsPart.Ready(result.value)
                    // The given proxy name, else the name in the loaded list.
                    val name = proxyName ?: result.value.proxyId?.let { id ->
                        proxies.value?.firstOrNull { it.proxyId == id }?.name
                    }
                    // The subject's of is the read's key, such as "cap:abc" or "version:xyz".
                    use(BuilderSubject(result.value.versionId, result.value.manifest, result.value.proxyId, name, of))
                }
            }
        }
    }

    /**
     * Sets operation to the first of the subject's operations, or null when it has none, and
     * builds input and suite from that operation's example in the manifest.
     */
    fun use(subject: BuilderSubject) {
        this.subject = subject
        dryRun = null
        verification = null
        realRun = null
        confirmingTest = false
        operation = subject.operations.firstOrNull()
        val example = Manifests.example(subject.manifest, operation)
        input = BuilderJson.pretty(example)
        suite = BuilderExample.suite(operation, example)
        checkInvariant()
    }

    /**
     * On a parse problem it records a failure for the tool and returns null, without taking the
     * lock.
     */
    fun objectOrRefuse(tool: BuilderTool, text: String, label: String): JsonObject? =
        when (val checked = BuilderJson.objectOf(text, label)) {
            is BuilderJson.Checked.Object -> checked.value
            is BuilderJson.Checked.Problem -> {
                refuse(tool, checked.words)
                null
            }
        }

    /**
     * Records a failure with no link and leaves working unchanged.
     */
    fun refuse(tool: BuilderTool, words: String) {
        failure = BuilderFailure(tool, words)
        checkInvariant()
    }

    /**
     * keep runs only on a value; a refusal becomes a failure with the error's message and link.
     */
    suspend fun <T> run(tool: BuilderTool, work: suspend () -> T, keep: (T) -> Unit) {
        if (working != null) return

        during(tool) {
            when (val result = CapsModel.attempt { work() }) {
                is CapsOutcome.Refused -> failure = BuilderFailure(tool, result.error.message, result.error.openUrl)
                is CapsOutcome.Value -> keep(result.value)
            }
        }
    }

    /** One in flight at a time; the lock is released whether the call returns or throws. */
    suspend fun during(tool: BuilderTool, proxyId: String? = null, failed: () -> Unit = {}, block: suspend () -> Unit) {
        // Callers check working before they get here, so this precondition catches only a call
        // that skips that check.
        pre(working == null) { "one call at a time" }
        working = tool

        try {
            // The last failure is cleared when a new call starts, and a failure set by block stays
            // once the call ends.
            failure = null
            block()
        } catch (thrown: Throwable) {
            // On a throw, the lock and switch are released, failed can repair partial state, a
            // generic failure is recorded and the error is rethrown; checkInvariant is skipped on
            // this path.
            working = null
            switching = null
            failed()
            failure = BuilderFailure(tool, ChiefError.wentWrong().message, proxyId = proxyId)
            throw thrown
        }

        working = null
        switching = null
        checkInvariant()
    }

    /** A version's results never outlive the version, and the operation always belongs to it. */
    fun checkInvariant() {
        val current = subject
        // For example, a realRun left set after subject became null would fail here; use and the
        // results' setters keep the two together.
        invariant(current != null || (dryRun == null && verification == null && realRun == null && !confirmingTest)) {
            "results are of a version"
        }
        invariant(operation == null || (current != null && operation in current.operations)) {
            "the operation is the version's"
        }
        invariant(switched.all { (id, state) -> state.id == id }) { "each switched proxy under its own id" }
        // A non-null switching with working set to anything other than PROXY means a switch is
        // marked as running outside a switch call.
        invariant(switching == null || working == BuilderTool.PROXY) { "a switch is under way only while it runs" }
        invariant(program !is CapsPart.Ready || programOf != null) { "a program read says what it is of" }
    }

}

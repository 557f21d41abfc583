package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ComputerFacts
import ai.selrira.chief.client.places.FoundServer
import ai.selrira.chief.client.places.KeyAssistantStep
import ai.selrira.chief.client.places.KeyChange
import ai.selrira.chief.client.places.KeyFolder
import ai.selrira.chief.client.places.KeyNote
import ai.selrira.chief.client.places.KeyRemembering
import ai.selrira.chief.client.places.ServerAdded
import ai.selrira.chief.client.places.ServerToAdd
import ai.selrira.chief.sync.SyncMutationOp
import ai.selrira.chief.places.caps.BuilderChat
import ai.selrira.chief.places.caps.BuilderEntry
import ai.selrira.chief.places.caps.BuilderMemory
import ai.selrira.chief.sync.SyncEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * The Connections place: the keys as rows, the computers they sit on, the page open over the list
 * (a key, a service, a computer or the assistant), and every change made from there.
 */
class KeysModel(val api: ChiefApi, val scope: CoroutineScope) {
    enum class Phase { IDLE, LOADING, LOADED, FAILED }

    var phase by mutableStateOf(Phase.IDLE)
        private set
    var rows by mutableStateOf<List<KeyRow>>(emptyList())
        private set
    private var computers by mutableStateOf<List<ComputerFacts>?>(null)
    var failure by mutableStateOf<ChiefError?>(null)
        private set
    var notice by mutableStateOf<KeyNotice?>(null)
    var working by mutableStateOf<String?>(null)
        private set

    /** Changes to a key are recorded through this engine when there is one. */
    var sync: SyncEngine? = null

    val catalog = KeyCatalog(api)
    var servers by mutableStateOf<List<FoundServer>>(emptyList())
        private set

    /** The org a new connection is made in, and who hears which org it was made in. */
    var madeIn: String? = null
    var onMade: (String) -> Unit = {}

    /** What the person is finishing in the browser, until they come back. */
    var awaitingReturn by mutableStateOf<String?>(null)

    var detail by mutableStateOf<KeyDetailModel?>(null)
        private set
    var service by mutableStateOf<ServiceModel?>(null)
        private set
    var computer by mutableStateOf<String?>(null)
        private set

    val assistantChat = BuilderChat("keys-assistant", scope)
    var assisting by mutableStateOf(false)
        private set

    /** Where the assistant's latest run left it. */
    val assistantStep: KeyAssistantStep?
        get() = assistantChat.entries.filterIsInstance<BuilderEntry.Worked>().lastOrNull()?.answer
            ?.let(KeyAssistantStep::of)

    /** The privacy page's part about memory. */
    val privacyMemoryPage: String
        get() = api.server.origin + "/privacy#memory"

    /** The keys listed in their sections, as of [now]. */
    internal fun sections(now: Instant): ConnectionSections = ConnectionRules.sections(rows, computers, now)

    /** Reads every key, each with its record, and the computers they sit on. */
    suspend fun load() {
        if (phase != Phase.LOADED) phase = Phase.LOADING
        try {
            val listed = withContext(Dispatchers.IO) { listKeys(this@KeysModel) }
            val records = coroutineScope { detailsFound(listed.keys, this@KeysModel) }.toMap()
            rows = listed.keys.map { summary ->
                KeyRow(summary, records[summary.handle]?.takeIf { it.handle == summary.handle })
            }
            computers = listed.computers
            failure = null
            phase = Phase.LOADED
        } catch (e: ChiefError) {
            failure = e
            if (phase != Phase.LOADED) phase = Phase.FAILED
        }
        // The open key follows its new row.
        detail?.let { open -> rows.firstOrNull { it.handle == open.handle }?.let(open::update) }
    }

    fun say(notice: KeyNotice) {
        this.notice = notice
    }

    fun dismissNote() {
        notice = null
    }

    fun dismissNotice() {
        notice = null
    }

    fun clearError() {
        failure = null
    }

    /** Back from the browser, from finishing [flow]: what was finished there shows in a fresh read. */
    suspend fun cameBack(flow: String) {
        load()
        detail?.load()
    }

    /** Opens a key's page by its handle, reading the list first when the key is new to it. */
    suspend fun open(handle: String) {
        if (rows.none { it.handle == handle }) load()
        val row = rows.firstOrNull { it.handle == handle }
        if (row == null) {
            say(KeyNotice("That connection isn't here any more.", KeyNotice.Tone.WARN))
            return
        }
        val opened = KeyDetailModel(row, api)
        detail = opened
        opened.load()
    }

    fun close() {
        detail = null
    }

    /** Opens a service's page and reads it. */
    suspend fun openService(id: String) {
        val page = ServiceModel(id, api, { madeIn }, { onMade(it) }) { load() }
        service = page
        reloadService(page)
    }

    fun closeService() {
        service = null
    }

    fun openComputer(device: String) {
        computer = device
    }

    fun closeComputer() {
        computer = null
    }

    /** Starts a way that names a service at once; the page to finish on, if there is one. */
    suspend fun start(way: KeyWay): String? {
        val service = way.service ?: return null
        return busy("Connecting ${way.title}…") {
            val added = startAdded(this, service, madeIn)
            added.org?.id?.let(onMade)
            added.key?.let { key ->
                say(KeyNotice(KeyWords.connected(key.name ?: way.title), KeyNotice.Tone.OK, connected = key.handle))
                load()
            }
            added.openUrl
        }
    }

    /** Connects a server by its address; the page to finish on, if there is one. */
    suspend fun connect(url: String, title: String?, registryName: String?): String? =
        busy("Connecting ${title ?: "the server"}…") {
            val made = connectConnected(this, url, title, registryName, madeIn)
            made.org?.id?.let(onMade)
            val key = made.key
            when {
                made.openUrl != null -> made.openUrl
                key != null -> {
                    say(KeyNotice(KeyWords.connected(key.title ?: key.handle, count = key.tools), KeyNotice.Tone.OK, connected = key.handle))
                    load()
                    null
                }
                else -> {
                    say(KeyNotice(made.message ?: "Chief couldn't connect it: ${made.status}.", KeyNotice.Tone.WARN))
                    null
                }
            }
        }

    /** Adds a server with the sign-in the form gives; the page to sign in on, if there is one. */
    suspend fun addServer(add: ServerToAdd): String? = busy("Adding ${add.title ?: "the server"}…") {
        when (val added = addServerAdded(this, add)) {
            is ServerAdded.SignIn -> added.url
            is ServerAdded.Connected -> {
                say(KeyNotice(KeyWords.connected(added.name, count = added.tools), KeyNotice.Tone.OK, connected = added.handle))
                load()
                null
            }
            is ServerAdded.NeedsSecret -> {
                say(KeyNotice(added.message, KeyNotice.Tone.WARN))
                null
            }
        }
    }

    /** Adds an API by its address and the key it takes, through the same signed route as a server. */
    suspend fun addApi(endpoint: String, name: String, key: String) {
        val add = ServerToAdd(
            url = endpoint, title = name.ifBlank { null }, auth = if (key.isBlank()) "auto" else "bearer",
            token = key, headers = emptyMap(), arguments = emptyMap(), clientId = "", clientSecret = "", scope = "",
        )
        addServer(add)?.let { say(KeyNotice("Finish connecting it on its page.", KeyNotice.Tone.INFO, openUrl = it)) }
    }

    /** Files a webhook; true when it was added. */
    suspend fun addWebhook(newName: String, newUrl: String, newNotes: String): Boolean {
        if (!newUrl.trim().startsWith("https://")) {
            say(KeyNotice("A webhook's address starts with https://.", KeyNotice.Tone.WARN))
            return false
        }
        return busy("Adding ${newName.trim()}…") {
            val handle = addWebhookHandle(this, newName, newUrl.trim(), newNotes)
            say(KeyNotice(KeyWords.connected(newName.trim()), KeyNotice.Tone.OK, connected = handle))
            load()
            true
        } ?: false
    }

    /** Searches the MCP Registry for public servers. */
    suspend fun findServers(words: String) {
        if (words.isBlank()) return
        busy("Searching the MCP Registry…") { servers = findServersRegistry(this, words).all }
    }

    /** Checks a key; the page to open to fix it, if there is one. */
    suspend fun test(row: KeyRow): String? = busy("Testing ${row.title}…") {
        val checked = checkRow(this, row)
        val fix = if (checked.canFixWithAssistant) FixKeyTarget(row.keyId, row.title) else null
        say(
            KeyNotice(
                checked.message ?: if (checked.ok == false) "${row.title} didn't answer." else "${row.title} works.",
                if (checked.ok == false) KeyNotice.Tone.WARN else KeyNotice.Tone.OK,
                fix = fix,
            ),
        )
        load()
        checked.openUrl
    }

    /** Reconnects a key the way its kind does; the page to open, if there is one. */
    suspend fun reconnect(row: KeyRow): String? {
        val how = row.reconnect ?: return null
        return busy("Reconnecting ${row.title}…") { reconnectOpenUrl(this, how, row) }
    }

    suspend fun setEnabled(row: KeyRow, on: Boolean) =
        change(row, KeyChange(enabled = on), if (on) "${row.title} is on." else "${row.title} is off.")

    suspend fun rename(row: KeyRow, handle: String) =
        change(row, KeyChange(handle = handle.trim().lowercase()), "Agents call it ${handle.trim().lowercase()} now.")

    suspend fun saveNotes(row: KeyRow, notes: List<KeyNote>) =
        change(row, KeyChange(notes = notes), "Your notes are saved.")

    suspend fun saveMakers(row: KeyRow, makers: List<String>) =
        change(row, KeyChange(makers = makers), "Its makers are saved.")

    suspend fun setRemembering(row: KeyRow, remembering: KeyRemembering) =
        change(row, KeyChange(remember = remembering), "What Chief remembers from ${row.title} is saved.")

    suspend fun setFolder(row: KeyRow, folder: KeyFolder, include: Boolean) =
        change(
            row, KeyChange(folders = mapOf(folder.path to include)),
            if (include) "Chief reads ${folder.path} again." else "Chief leaves ${folder.path} out.",
        )

    /** Removes a key, and what it read too when asked. */
    suspend fun remove(row: KeyRow, deleteData: Boolean = false) {
        busy("Removing ${row.title}…") {
            write(row.keyId) { api.keys.remove(row.keyId, deleteData) }
            if (detail?.handle == row.handle) close()
            say(KeyNotice("${row.title} is removed.", KeyNotice.Tone.OK))
            load()
        }
    }

    /** Hands the assistant what it keeps between visits. */
    fun keepAssistant(memory: BuilderMemory) {
        assistantChat.attach(memory, api.keys.runs)
    }

    /** Has the assistant connect what the person said. */
    suspend fun assistant(words: String) {
        assisting = true
        assistantChat.send(words, null, api.keys.runs) { api.keys.assistant(message = words.trim().take(1000)) }
    }

    suspend fun replyToAssistant(reply: String) {
        val id = assistantStep?.assistantId ?: return
        assistantChat.send(reply, null, api.keys.runs) { api.keys.assistant(assistantId = id, reply = reply.trim().take(1000)) }
    }

    suspend fun goOnWithAssistant() {
        val id = assistantStep?.assistantId ?: return
        assistantChat.send("Go on", null, api.keys.runs) { api.keys.assistant(assistantId = id) }
    }

    suspend fun stopAssistant() = assistantChat.stop(api.keys.runs)

    suspend fun pickUpAssistant() = assistantChat.pickUp(api.keys.runs)

    suspend fun fixWithAssistant(row: KeyRow) = fix(row.keyId, row.title)

    fun launchFixWithAssistant(target: FixKeyTarget) {
        scope.launch { fix(target.keyId, target.title) }
    }

    fun closeAssistant() {
        assisting = false
        scope.launch { load() }
    }

    private suspend fun fix(keyId: String, title: String): Boolean {
        assisting = true
        return assistantChat.send("Fix $title", null, api.keys.runs) { api.keys.assistant(keyId = keyId) }
    }

    /** One change to a key, said when it lands; a page the change asks to open rides on the notice. */
    private suspend fun change(row: KeyRow, change: KeyChange, said: String) {
        busy("Saving ${row.title}…") {
            val updated = write(row.keyId) { api.keys.update(row.keyId, change) }
            say(KeyNotice(said, KeyNotice.Tone.OK, openUrl = updated.openUrl))
            load()
            // A renamed key's page follows it to its new handle.
            if (detail?.handle == row.handle && updated.handle != row.handle) open(updated.handle) else detail?.load()
        }
    }

    /** A write to a key, recorded through the sync engine when there is one. */
    private suspend fun <T> write(keyId: String, call: suspend () -> T): T {
        val engine = sync ?: return withContext(Dispatchers.IO) { call() }
        return engine.mutate(api, "connection", keyId, SyncMutationOp.PATCH, JsonObject(emptyMap())) {
            withContext(Dispatchers.IO) { call() }
        }
    }

    /** Runs one piece of work with its words showing; a refusal becomes the notice and gives null. */
    private suspend fun <T> busy(words: String, work: suspend () -> T): T? {
        working = words
        return try {
            work()
        } catch (e: ChiefError) {
            say(KeyNotice.failure(e))
            null
        } finally {
            working = null
        }
    }
}

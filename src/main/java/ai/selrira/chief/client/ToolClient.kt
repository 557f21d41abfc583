package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * Calls the Agent API. Every call names its tool, carries exactly one
 * token, names an org when it means to, and carries the journey when it
 * was asked to.
 *
 * A call that comes back as a sign-in challenge renews the token once
 * and is repeated.
 *
 * Construct with the host and an [AccessTokenProvider]. For calls that
 * attribute to the user's default org, pass an [OrgSource]; for a
 * specific org, use [inOrg].
 *
 * A tool name that isn't `chief_<words>` is refused before the call leaves.
 */
class ToolClient(
    val server: ChiefServer,
    private val tokens: AccessTokenProvider,
    private val http: ChiefHttp = ChiefHttp(),
    private val scope: OrgSource = OrgSource { null },
    private val org: String? = null,
) {
    init {
        pre(org == null || OrgIds.valid(org)) { "an org is named by its id" }
    }

    /**
     * Calls a tool by its name. The arguments are the tool's JSON object
     * and an empty one reaches tools that take none.
     *
     * Throws [ChiefError] when the service refuses the call or the
     * session has ended.
     */
    suspend fun call(
        tool: String,
        args: JsonObject = JsonObject(emptyMap()),
        attempt: JourneyAttempt? = null,
        timeout: Long? = null,
    ): JsonElement {
        pre(timeout == null || timeout in 1..120) { "a timeout of up to two minutes, as the HTTP client takes" }
        // Only lowercase letters and underscores may follow the prefix: "chief_list_runs" passes,
        // while "chief_" and "chief_List" fail.
        pre(tool.matches("^chief_[a-z_]+$".toRegex())) { "a tool's name is chief_<words>" }
        // Serialized once, so a repeat after renewal sends the same body.
        val body = args.toString()
        val trace = coroutineContext[DirectoryTimeoutTrace]
        var token = tokens.accessToken()
        // Runs at most twice: a 401 on the first pass renews the token and resends, while a 401 on
        // the second is thrown below like any other refusal.
        for (invalidated in 0 until 2) {
            val request = request(tool, body, token, attempt)
            trace?.phase = DirectoryTimeoutPhase.TRANSPORT
            val answer = if (timeout == null) http.send(request) else http.send(request, timeout)
            // One renewal after a sign-in challenge, then the answer stands.
            if (answer.status == 401 && invalidated == 0) {
                // The phase is cleared while renewing, so time spent there is not counted as
                // transport.
                trace?.phase = null
                // The rejected token is passed in, so the provider knows which token failed.
                token = tokens.renewAccessToken(token)
                continue
            }
            if (!answer.succeeded) throw ChiefError.answered(answer.status, answer.body, answer.headers["retry-after"])
            return ChiefJson.parse(answer.body, tool)
        }
        throw ChiefError(ChiefError.Code.UNAUTHORIZED, "Your session ended. Sign in again.", status = 401)
    }

    /**
     * A client whose calls are attributed to [org], an id from
     * [OrgIds].
     *
     * The id does not look the org up: it makes no request. It is sent
     * with each call to attribute it.
     */
    fun inOrg(org: String): ToolClient {
        pre(OrgIds.valid(org)) { "an org is named by its id" }
        return ToolClient(server, tokens, http, scope, org)
    }

    fun request(tool: String, body: String, token: String, attempt: JourneyAttempt?): Request {
        pre(token.isNotEmpty()) { "a token to call with" }
        val url = server.url("/agent/api/v1/$tool")
        val plain = ChiefHttp.request(url, "POST", body, token)
        val journey = if (attempt != null) attempt.stamp(plain.newBuilder()).build() else plain
        val org = org
        // A named org wins, so a request carries X-Chief-Org or X-Chief-Default-Org, never both.
        if (org != null) return journey.newBuilder().header("X-Chief-Org", org).build()
        // Without a named org, fall back to the scope's default org, if any.
        val def = scope.scopedOrg()
        pre(def == null || OrgIds.valid(def)) { "an org is named by its id" }
        return if (def != null) journey.newBuilder().header("X-Chief-Default-Org", def).build() else journey
    }
}

/*
 * Sends the owner's JSON requests and parses the replies. Every public call goes through send,
 * which checks the path, sends with the current access token, renews the token and resends after a
 * first 401, and turns any other failed answer into a ChiefError built from the status, the body
 * and the Retry-After header. request then adds the caller's headers and at most one org header:
 * X-Chief-Org when the client was made by inOrg, else X-Chief-Default-Org when the scope names an
 * org.
 */
package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * The owner's own routes under `/api/v1/…` (and `/api/v2/…` for [getV2]): JSON in, JSON out, with
 * the owner's token, renewed once after a sign-in challenge, and the org scope like [ToolClient].
 */
class OwnerClient(
    val server: ChiefServer,
    private val tokens: AccessTokenProvider,
    private val http: ChiefHttp,
    private val scope: OrgSource = OrgSource { null },
    private val org: String? = null,
) {
    suspend fun get(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        timeoutSeconds: Long = 30,
    ): JsonElement = ChiefJson.parse(send("GET", "/api/v1", path, query, null, timeoutSeconds).body, path)

    /** The same route on the newer surface. */
    suspend fun getV2(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        timeoutSeconds: Long = 30,
    ): JsonElement = ChiefJson.parse(send("GET", "/api/v2", path, query, null, timeoutSeconds).body, path)

    /** A GET whose reply is read under [maximumBytes]; gives the JSON and the bytes received. */
    suspend fun getBounded(
        path: String,
        query: List<Pair<String, String>>,
        timeoutSeconds: Long = 30,
        maximumBytes: Int,
        headers: Map<String, String> = emptyMap(),
    ): Pair<JsonElement, Int> {
        val answer = send("GET", "/api/v1", path, query, null, timeoutSeconds, maximumBytes, headers)
        return ChiefJson.parse(answer.body, path) to answer.receivedBytes
    }

    suspend fun post(
        path: String,
        body: JsonObject,
        timeoutSeconds: Long = 30,
        journeyId: String? = null,
    ): JsonElement {
        // Only a given journeyId adds a header; it goes out as x-chief-request-id.
        val headers = if (journeyId != null) mapOf("x-chief-request-id" to journeyId) else emptyMap()
        val answer = send("POST", "/api/v1", path, emptyList(), body.toString(), timeoutSeconds, null, headers)
        return ChiefJson.parse(answer.body, path)
    }

    /** A client whose calls are attributed to [org], an id from [OrgIds]. */
    fun inOrg(org: String): OwnerClient {
        pre(OrgIds.valid(org)) { "an org is named by its id" }
        // The copy shares server, tokens, http and scope; only org differs, and in request it wins
        // over the scope's default.
        return OwnerClient(server, tokens, http, scope, org)
    }

    private suspend fun send(
        method: String,
        base: String,
        path: String,
        query: List<Pair<String, String>>,
        body: String?,
        timeoutSeconds: Long,
        maximumBytes: Int? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpAnswer {
        // Only paths starting with "/" and holding no "..", so base + path stays under the chosen
        // version prefix.
        pre(path.startsWith("/") && ".." !in path) { "one of the owner's routes" }
        var token = tokens.accessToken()
        // At most two sends: a 401 on the first renews the token, passing the rejected one, and
        // sends again; a 401 on the second fails through ChiefError.answered like any other
        // status. E.g. 401 then 200 returns the second answer.
        for (invalidated in 0 until 2) {
            val answer = http.send(request(method, base + path, query, body, token, headers), timeoutSeconds, maximumBytes)
            if (answer.status == 401 && invalidated == 0) {
                token = tokens.renewAccessToken(token)
                continue
            }
            if (!answer.succeeded) throw ChiefError.answered(answer.status, answer.body, answer.headers["retry-after"])
            return answer
        }
        throw ChiefError(ChiefError.Code.UNAUTHORIZED, "Your session ended. Sign in again.", status = 401)
    }

    private fun request(
        method: String,
        path: String,
        query: List<Pair<String, String>>,
        body: String?,
        token: String,
        headers: Map<String, String>,
    ): Request {
        val builder = ChiefHttp.request(server.url(path, query), method, body, token).newBuilder()
        // header() replaces any earlier value of the same name, so a caller's header overrides one
        // ChiefHttp.request set.
        headers.forEach { (name, value) -> builder.header(name, value) }
        // The local copy of the property lets the null check smart-cast.
        val org = org
        if (org != null) return builder.header("X-Chief-Org", org).build()
        // The scope is asked on each request, so a change of default org applies from the next
        // call.
        val def = scope.scopedOrg()
        return if (def != null) builder.header("X-Chief-Default-Org", def).build() else builder.build()
    }
}

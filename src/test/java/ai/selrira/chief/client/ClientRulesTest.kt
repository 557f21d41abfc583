package ai.selrira.chief.client

import ai.selrira.chief.contract.ContractViolation
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

/** The rules the client layer's calls rest on: the server address, a tool call's one renewal, how a refusal
 *  reads, the event-stream lines and the JSON numbers. */
@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {
    @Test fun aServerAddressIsReadAsAnOriginOrRefused() {
        assertEquals("https://chief.example.com", ChiefServer.parse(" chief.example.com ")?.origin)
        assertEquals("http://host", ChiefServer.parse("HTTP://Host:80/Integrations/")?.origin)
        assertEquals("https://[::1]:8443", ChiefServer.parse("[::1]:8443")?.origin)
        for (refused in listOf("", "ftp://host", "https://ada:pw@host", "https://host/other", "https://host?x=1", "https://host#top")) {
            assertNull(refused, ChiefServer.parse(refused))
        }
    }

    /** Answers 401 to any token but [good]; counts the renewals. */
    private class Tokens(val renewed: String) : AccessTokenProvider {
        var renewals = 0
        override suspend fun accessToken() = "stale"
        override suspend fun renewAccessToken(attemptedRefreshToken: String?): String { renewals++; return renewed }
    }

    private fun <T> serving(good: String, run: (ChiefServer) -> T): T {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            val ok = exchange.requestHeaders.getFirst("Authorization") == "Bearer $good"
            val body = (if (ok) """{"tool":"${exchange.requestURI.path.substringAfterLast('/')}"}""" else """{"error":{"code":"unauthorized"}}""").toByteArray()
            exchange.sendResponseHeaders(if (ok) 200 else 401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        try { return run(checkNotNull(ChiefServer.parse("http://127.0.0.1:${http.address.port}"))) } finally { http.stop(0) }
    }

    @Test fun aToolCallRenewsItsTokenOnceAndOnlyOnce() {
        val fresh = Tokens(renewed = "fresh")
        val answer = serving("fresh") { runBlocking { ToolClient(it, fresh).call("chief_status") } }
        assertEquals("chief_status", answer["tool"].string)
        assertEquals(1, fresh.renewals)

        val refused = Tokens(renewed = "still-wrong")
        val error = serving("fresh") { server -> assertThrows(ChiefError::class.java) { runBlocking { ToolClient(server, refused).call("chief_status") } } }
        assertEquals(ChiefError.Code.UNAUTHORIZED, error.code)
        assertEquals(1, refused.renewals)

        serving("fresh") { server -> assertThrows(ContractViolation::class.java) { runBlocking { ToolClient(server, fresh).call("chief_Status") } } }
    }

    @Test fun aRefusalReadsItsCodeWordsAndWait() {
        val busy = ChiefError.answered(429, "", "7")
        assertEquals(ChiefError.Code.RATE_LIMITED, busy.code)
        assertEquals(7000L, busy.retryAfterMillis)
        assertEquals(true, busy.isTransient)
        val told = ChiefError.answered(400, """{"error":{"code":"not_found","message":" No such space. ","reason":"gone"}}""")
        assertEquals(ChiefError.Code.NOT_FOUND, told.code)
        assertEquals("No such space.", told.message)
        assertEquals("gone", told.reason)
        assertEquals(ChiefError.Code.UPSTREAM, ChiefError.answered(502, "<html>").code)
        assertEquals("Chief isn't available right now. Try again in a moment.", ChiefError.answered(503, "{}").message)
    }

    @Test fun eventLinesMakeEventsAndTheIdCarriesOver() {
        val parser = ServerSentEventParser()
        val first = listOf(": hello", "event: change", "id: 5", "data: a", "data:b", "retry: 10", "").map(parser::feed).last()!!
        assertEquals(listOf("5", "change", "a\nb"), listOf(first.id, first.event, first.data))
        assertNull(parser.feed(""))
        val second = listOf("data", "").map(parser::feed).last()!!
        assertEquals(listOf("5", "message", ""), listOf(second.id, second.event, second.data))
    }

    @Test fun jsonNumbersAreReadOnlyWhereTheyAreExact() {
        fun read(text: String) = Json.parseToJsonElement(text)
        assertEquals(300, read("3e2").int)
        assertNull(read("2.5").int)
        assertNull(read("\"3\"").int)
        assertNull(read("3000000000").int)
        assertEquals(3000000000L, read("3000000000").long)
        assertNull(read("9e15").long)
        assertNull(JsonPrimitive("true").bool)
        assertEquals(true, read("true").bool)
    }
}

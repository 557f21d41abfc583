package ai.selrira.chief.client

import ai.selrira.chief.contract.pre

/**
 * A server's answer: status, body, headers, and how many bytes were received.
 */
class HttpAnswer {
    val status: Int
    val body: String

    /** Header names as the server sent them. */
    val headers: Map<String, String>

    /** Bytes received for the body (0 unless the caller measured them). */
    val receivedBytes: Int

    constructor(status: Int, body: String, headers: Map<String, String>, receivedBytes: Int = 0) {
        this.status = status
        this.body = body
        this.headers = headers
        this.receivedBytes = receivedBytes
        // A status outside 100..599 fails the precondition. The check runs after every field is
        // assigned.
        pre(status in 100..599) { "an HTTP status" }
    }

    /** 2xx. */
    val succeeded: Boolean get() = status in 200..299
}

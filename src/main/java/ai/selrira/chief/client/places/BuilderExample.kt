/*
 * Builds readable sample texts for a capbox author: a test suite and a worker manifest. suite
 * assembles nested JSON objects and pretty-prints them through BuilderJson, while manifest fills a
 * fixed JSON template with the caller's key.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Well-formed examples of what a capbox is made of, as text a person reads.
 */
public object BuilderExample {

    /**
     * A suite that checks the capability one way.
     */
    public fun suite(operation: String?, input: JsonObject): String {
        // A null operation falls back to "run", so the step always names an operation.
        val opName = operation ?: "run"
        // The assert is kept as source text, a function of the outcome that passes only when
        // outcome.ok is strictly true.
        val step = ChiefJson.objectOf(
            "operation" to opName,
            "input" to input,
            "assert" to "(outcome) => outcome.ok === true",
        )
        // The case carries a fixed "now" and an empty fixture list, so its one step runs against a
        // set clock with no prepared data.
        val case = ChiefJson.objectOf(
            "id" to "example",
            "now" to "2026-10-23T09:00:00Z",
            "fixtures" to emptyList<JsonObject>(),
            "steps" to listOf(step),
        )
        // The suite's version 1 wraps the single case; pretty gives two-space indentation.
        val text = BuilderJson.pretty(
            ChiefJson.objectOf(
                "version" to 1,
                "cases" to listOf(case),
            ),
        )
        check(ContractKind.POSTCONDITION, text.contains("\"cases\"")) { "a suite with its cases" }
        return text
    }

    /**
     * A manifest for a worker that sends one email. Not minified; it is data a person reads.
     */
    public fun manifest(key: String): String {
        // The key must be 1 to 60 characters; otherwise the precondition fails before any text is
        // built.
        pre(key.isNotEmpty() && key.length <= 60) { "the example names a key by its handle" }
        // JsonPrimitive(key) renders as a quoted, escaped JSON string, so quotes in the key stay
        // inside the value; trimIndent strips the shared indent and the added "\n" ends the text
        // with a line break.
        return """
            {
              "capbox": "proxy/1",
              "name": "send_hi_email",
              "title": "Send a hi email",
              "summary": "Sends a short hello email from the owner to the addresses you give.",
              "permissions": { "work": { "key": ${JsonPrimitive(key)}, "allow": ["gmail.send"] } },
              "input": {
                "properties": {
                  "to": { "type": "array", "items": { "type": "string", "format": "email" }, "minItems": 1, "maxItems": 10, "description": "Who to email" },
                  "name": { "type": "string", "maxLength": 80, "description": "First name to greet; 'there' if left out" }
                },
                "required": ["to"]
              },
              "returns": {
                "properties": { "messageId": { "type": "string", "description": "The id of the sent message" } },
                "required": ["messageId"]
              },
              "examples": [{ "input": { "to": ["owner@example.com"], "name": "Sam" } }],
              "limits": { "runsPerHour": 5 }
            }
        """.trimIndent() + "\n"
    }
}

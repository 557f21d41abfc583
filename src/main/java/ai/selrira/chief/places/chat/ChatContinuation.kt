/*
 * Pairs a Core JSON value with a non-empty label, both checked on construction, and compares by
 * value.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A Core object to continue with, and the label that says what it continues. */
class ChatContinuation(
    val value: JsonElement,
    val label: String,
) {
    init {
        pre(value.obj != null) { "a continuation is Core's object" }
        pre(label.isNotEmpty()) { "a continuation says what it continues" }
    }

    /**
     * Equal when both value and label are equal, with hashCode built from the same two fields.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is ChatContinuation && value == other.value && label == other.label)

    override fun hashCode(): Int = value.hashCode() * 31 + label.hashCode()

    override fun toString(): String = "ChatContinuation(value=$value, label=$label)"
}

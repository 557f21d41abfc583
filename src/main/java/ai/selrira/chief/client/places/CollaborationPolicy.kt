package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

fun JsonElement?.policyNumber(maximum: Int): Int {
    val value = int?.takeIf { it in 1..maximum }
    return value ?: throw ChiefError.unreadable("consultation execution limit")
}

/**
 * Only an explicit JSON null means no target; a missing element, a quoted number or a value
 * outside 1..allocated fails the read.
 */
fun JsonElement?.optionalPolicyTokens(allocated: Long): Long? {
    if (this == JsonNull) return null
    val value = policyLong()?.takeIf { it in 1..allocated }
    return value ?: throw ChiefError.unreadable("consultation token target")
}

fun JsonElement?.policyWord(maximumUtf8Bytes: Int): String {
    val value = string?.takeIf {
        it.isNotBlank() &&
            it.toByteArray(Charsets.UTF_8).size <= maximumUtf8Bytes &&
            it.all { character -> !character.isISOControl() }
    }
    return value ?: throw ChiefError.unreadable("consultation route label")
}

/**
 * Quoted numbers are refused, so "5" as a string reads as null here.
 */
fun JsonElement?.policyLong(): Long? =
    (this as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

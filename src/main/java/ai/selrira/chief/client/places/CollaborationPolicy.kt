/*
 * Checks numeric and text policy values read from JSON against caller-supplied bounds and returns
 * them only when they fit. Otherwise each function throws ChiefError.unreadable naming the field.
 * Only optionalPolicyTokens lets an explicit JSON null through, as null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

fun policyNumber(element: JsonElement?, maximum: Int): Int {
    val value = element.int?.takeIf { it in 1..maximum }
    return value ?: throw ChiefError.unreadable("consultation execution limit")
}

fun optionalPolicyTokens(element: JsonElement?, allocated: Long): Long? {
    if (element == JsonNull) return null
    // Quoted numbers are refused by policyLong, so "5" fails while 5 with allocated 10 passes. A
    // missing field is not JsonNull and therefore throws.
    val value = policyLong(element)?.takeIf { it in 1..allocated }
    return value ?: throw ChiefError.unreadable("consultation token target")
}

fun policyWord(element: JsonElement?, maximumUtf8Bytes: Int): String {
    val value = element.string?.takeIf {
        it.isNotBlank() &&
            it.toByteArray(Charsets.UTF_8).size <= maximumUtf8Bytes &&
            it.all { character -> !character.isISOControl() }
    }
    return value ?: throw ChiefError.unreadable("consultation route label")
}

fun policyLong(element: JsonElement?): Long? =
    (element as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

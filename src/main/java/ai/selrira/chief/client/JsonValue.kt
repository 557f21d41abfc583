package ai.selrira.chief.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Only string primitives; a number or JSON null gives null rather than its text.
 */
val JsonElement?.string: String? get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

// A JSON number: a non-string primitive read as a double.
val JsonElement?.number: Double? get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/**
 * A quoted "true" is a string and reads as null.
 */
val JsonElement?.bool: Boolean? get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

/**
 * Any other element, or a null receiver, gives null.
 */
val JsonElement?.array: List<JsonElement>? get() = this as? JsonArray

/**
 * True only for JSON null; a Kotlin null receiver gives false.
 */
val JsonElement?.isNull: Boolean get() = this is JsonNull

val JsonElement?.obj: Map<String, JsonElement>? get() = this as? JsonObject

// An integral JSON number within Int's range; an exponent form counts when it is integral,
// a fraction never does.
val JsonElement?.int: Int? get() = number
    ?.takeIf { it == it.toLong().toDouble() && it.toLong() in Int.MIN_VALUE..Int.MAX_VALUE }
    ?.toInt()

// An integral JSON number below 9e15 in magnitude.
val JsonElement?.long: Long? get() = number
    ?.takeIf { it == kotlin.math.round(it) && kotlin.math.abs(it) < 9e15 }
    ?.toLong()

// The value under a key, when this is an object.
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

// The same read with the element first, as `get(element, key)`.
@JvmName("getElement")
fun get(element: JsonElement?, key: String): JsonElement? = element[key]

// The same test with the element first, as `isNull(element)`.
@JvmName("isNullElement")
fun isNull(element: JsonElement?): Boolean = element.isNull

/*
 * Checks JSON tool definitions against fixed limits. supportedToolSchema walks a schema
 * recursively and decides, for each type, which keywords may appear and which bounds are required.
 * It uses strictInt and strictNumber to read numeric keywords and boundedToolJson to size-check
 * const and enum values. The regexes beside it only check identifier shapes; none of these
 * functions uses them.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.abs

internal val toolHash = Regex("^[0-9a-f]{64}$")

internal val chiefToolName = Regex("^chief_[a-z_]+$")

internal val ruleName = Regex("^[A-Za-z0-9_.:-]{1,100}$")

/**
 * Matches exactly 26 characters drawn from digits and upper-case letters, excluding I, L, O and U.
 */
internal val recordId = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

/** Accepts only a small, bounded subset of JSON Schema for tool inputs. */
internal fun supportedToolSchema(node: JsonElement,
        depth: Int = 0): Boolean {
    // Each schema node must be an object. Nesting deeper than 8 rejects it, and so does any
    // keyword outside this list, so unknown keywords are never silently ignored.
    val k = node as? JsonObject ?: return false
    if (depth > 8 || !setOf("type", "properties", "required",
            "additionalProperties", "items", "minItems",
            "maxItems", "minLength", "maxLength", "minimum",
            "maximum", "const", "enum").containsAll(k.keys))
        return false
    val t = k["type"].string
    if (t !in setOf("object", "array", "string", "number",
            "integer", "boolean", "null")) return false
    // A const value, when present, must itself pass boundedToolJson; otherwise the trailing else
    // rejects the whole schema.
    if (!k.containsKey("const") || boundedToolJson(k["const"]!!)) {
            if (t == "object") {
                // An object must set additionalProperties to false and declare properties. There
                // may be at most 100 properties, and each must be a supported schema one level
                // deeper.
                if (k["additionalProperties"]
                        .bool != false) return false
                val p = k["properties"] as? JsonObject ?: return false
                if (p.size > 100 || p.values.any {
                        !supportedToolSchema(it, depth + 1) })
                    return false
            } else if (k.containsKey("properties") ||
                k.containsKey("required") ||
                k.containsKey("additionalProperties")) return false
            // required must list only declared property names, at most 100 and without repeats;
            // for example, ["a","a"] fails the distinct check.
            k["required"]?.let { r ->
                val names = r.array ?: return false
                val p = k["properties"] as? JsonObject ?: return false
                if (names.size > 100) return false
                if (names.any { it.string !in p.keys }) return false
                if (names.distinct().size != names.size) return false }
            if (t == "array") {
                // Arrays must declare maxItems, because a missing value gives null, which lies
                // outside 0..1000 and so rejects the schema.
                if (strictInt(k["maxItems"]) !in 0..1000) return false
                if (!supportedToolSchema(k["items"] ?: return false,
                        depth + 1)) return false
            } else if (k.containsKey("items") ||
                k.containsKey("minItems") ||
                k.containsKey("maxItems")) return false
            if (t == "string") {
                // Strings must likewise state a maxLength within 0..262144.
                if (strictInt(k["maxLength"]) !in 0..262_144) return false
            } else if (k.containsKey("minLength") ||
                k.containsKey("maxLength")) return false
            if (t !in setOf("number", "integer")) {
                if (k.containsKey("minimum") ||
                    k.containsKey("maximum")) return false
            }
            if (k.containsKey("enum")) {
                val values = k["enum"].array ?:
                    return false
                if (values.size !in 1..1000 ||
                    values.any { !boundedToolJson(it) }) return false
            }
            listOf("minItems", "maxItems", "minLength",
                "maxLength").forEach {
                k[it]?.let { n -> if (strictInt(n) !in 0..262_144)
                    return false }
            }
            listOf("minimum", "maximum").forEach {
                k[it]?.let { n -> if (strictNumber(n) == null)
                    return false }
            }
            // Paired bounds must not cross: minLength 10 with maxLength 5 returns false, while a
            // missing side skips the comparison.
            listOf("minItems" to "maxItems",
                "minLength" to "maxLength",
                "minimum" to "maximum").forEach { (a, b) ->
                val low = strictNumber(k[a])
                val high = strictNumber(k[b])
                if (low != null && high != null && low > high)
                    return false }
            return true } else return false }

/**
 * Returns null for quoted numbers such as "5" and for values that intOrNull cannot read as an Int,
 * such as 5.5.
 */
internal fun strictInt(node: JsonElement?): Int? {
    val primitive = node as? JsonPrimitive ?: return null
    if (primitive.isString) return null
    return primitive.intOrNull }

/** A non-string JSON number that is finite, or null. */
internal fun strictNumber(node: JsonElement?): Double? {
    val primitive = node as? JsonPrimitive ?: return null
    if (primitive.isString) return null
    // Infinity and NaN fail this comparison, so an overflowing literal yields null.
    return primitive.doubleOrNull?.takeIf { abs(it) <= Double.MAX_VALUE } }

internal fun boundedToolJson(node: JsonElement,
        depth: Int = 0): Boolean {
    // Limits nesting to 32 levels, objects to 1000 entries and arrays to 10000 items, and checks
    // every child recursively.
    if (depth > 32) return false
    if (node is JsonObject) return node.size <= 1_000 && node.values.all {
            boundedToolJson(it, depth + 1) }
    node.array?.let { items -> return items.size <= 10_000 && items.all {
            boundedToolJson(it, depth + 1) } }
    val primitive = node as? JsonPrimitive ?: return false
    // Strings, booleans and null pass as they are; numbers must be finite and smaller in magnitude
    // than 9.0E15.
    return when {
        primitive.isString || primitive.bool != null ||
            primitive == JsonNull -> true
        else -> strictNumber(primitive)?.let { abs(it) < 9.0E15 } == true
    }
}

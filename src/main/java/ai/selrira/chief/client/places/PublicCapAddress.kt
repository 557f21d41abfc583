/*
 * Holds one publicly published capability read from a JSON reply, compared by value. The
 * companion's `of` builds an instance from a JSON element and returns null when `id`, `name` or
 * `capId` cannot be read as text; the nested `Limits` groups four optional rate caps. `address`
 * uses the private `url` when present and otherwise forms `@publicName/name`: with no url,
 * publicName "team" and name "search" it gives "@team/search", and with publicName also null it
 * gives "@?/search". `equals`, `hashCode` and `toString` all cover the same twelve constructor
 * fields, including the private `url`.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The address of a capability published publicly. */
public class PublicCapAddress(
    public val id: String,
    public val name: String,
    private val url: String?,
    public val orgName: String?,
    public val publicName: String?,
    public val capId: String,
    public val title: String?,
    public val limits: Limits?,
    public val askWrites: Boolean?,
    public val status: String,
    public val problem: String?,
    public val mayUnpublish: Boolean,
) {
    /** The address to show. */
    public val address: String get() = url ?: ("@${publicName ?: "?"}/$name")

    /**
     * Four optional caps, each filled by `of` from the `int` accessor of the matching JSON field,
     * so any cap can be null independently of the others.
     */
    public class Limits(
        public val perCallerHour: Int?,
        public val perCallerDay: Int?,
        public val perHour: Int?,
        public val perDay: Int?,
    ) {
        // Two Limits are equal when all four caps match, with null matching only null.
        public override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Limits) return false
            return perCallerHour == other.perCallerHour &&
                perCallerDay == other.perCallerDay &&
                perHour == other.perHour &&
                perDay == other.perDay
        }

        // Folds the caps in declaration order with multiplier 31, counting null as 0; with
        // perCallerHour 1 and the rest null the steps give 1, 31, 961, 29791.
        public override fun hashCode(): Int {
            var result = perCallerHour?.hashCode() ?: 0
            result = 31 * result + (perCallerDay?.hashCode() ?: 0)
            result = 31 * result + (perHour?.hashCode() ?: 0)
            result = 31 * result + (perDay?.hashCode() ?: 0)
            return result
        }

        public override fun toString(): String {
            return "Limits(perCallerHour=$perCallerHour, perCallerDay=$perCallerDay, perHour=$perHour, perDay=$perDay)"
        }
    }

    public companion object {
        /**
         * Returns null only when `id`, `name` or `capId` is unreadable; every other field is
         * optional or falls back to a default.
         */
        public fun of(value: JsonElement): PublicCapAddress? {
            val id = ChatJson.text(value.get("id")) ?: return null
            val name = ChatJson.text(value.get("name")) ?: return null
            // A `limits` value that is an array, a primitive or JSON null yields null limits
            // rather than failing the whole parse.
            val capId = ChatJson.text(value.get("capId")) ?: return null
            // limits are read only when given as an object
            val limits = value.get("limits")?.takeIf { it is JsonObject }?.let { element ->
                Limits(element.get("perCallerHour").int, element.get("perCallerDay").int, element.get("perHour").int, element.get("perDay").int)
            }
            // `status` falls back to "unknown" when unreadable, `askWrites` stays null when
            // unreadable, and `mayUnpublish` is true only when its field reads exactly as true, so
            // a missing field means false.
            return PublicCapAddress(
                id = id, name = name, capId = capId, title = value.get("title").string, limits = limits, url = value.get("url").string,
                orgName = value.get("orgName").string, publicName = value.get("publicName").string, askWrites = value.get("askWrites").bool,
                status = ChatJson.text(value.get("status")) ?: "unknown", problem = value.get("problem").string,
                mayUnpublish = value.get("mayUnpublish").bool == true,
            )
        }
    }
    /**
     * Includes the private `url`, which is otherwise reachable only through `address`.
     */
    public override fun toString(): String {
        return "PublicCapAddress(id=${this.id}, name=${this.name}, url=${this.url}, orgName=${this.orgName}, publicName=${this.publicName}, capId=${this.capId}, title=${this.title}, limits=${this.limits}, askWrites=${this.askWrites}, status=${this.status}, problem=${this.problem}, mayUnpublish=${this.mayUnpublish})"
    }

    /**
     * Uses exactly the fields `equals` compares, in declaration order with multiplier 31 and null
     * as 0, so equal instances hash alike.
     */
    public override fun hashCode(): Int {
        var result = this.id.hashCode()
        result = 31 * result + (this.name.hashCode())
        result = 31 * result + (this.url?.hashCode() ?: 0)
        result = 31 * result + (this.orgName?.hashCode() ?: 0)
        result = 31 * result + (this.publicName?.hashCode() ?: 0)
        result = 31 * result + (this.capId.hashCode())
        result = 31 * result + (this.title?.hashCode() ?: 0)
        result = 31 * result + (this.limits?.hashCode() ?: 0)
        result = 31 * result + (this.askWrites?.hashCode() ?: 0)
        result = 31 * result + (this.status.hashCode())
        result = 31 * result + (this.problem?.hashCode() ?: 0)
        result = 31 * result + (this.mayUnpublish.hashCode())
        return result
    }

    /**
     * Compares every field; `limits` goes through `Limits.equals`, so two separately parsed
     * addresses with the same caps still compare equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublicCapAddress) return false
        if (this.id != other.id) return false
        if (this.name != other.name) return false
        if (this.url != other.url) return false
        if (this.orgName != other.orgName) return false
        if (this.publicName != other.publicName) return false
        if (this.capId != other.capId) return false
        if (this.title != other.title) return false
        if (this.limits != other.limits) return false
        if (this.askWrites != other.askWrites) return false
        if (this.status != other.status) return false
        if (this.problem != other.problem) return false
        if (this.mayUnpublish != other.mayUnpublish) return false
        return true
    }

}

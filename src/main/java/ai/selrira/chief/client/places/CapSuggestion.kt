/*
 * Reads words suggested for a cap out of a JSON reply and holds them as a value compared on all
 * six fields. The companion's of returns null instead of a partial object when a required field is
 * missing.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** Words someone suggested for a cap. */
public class CapSuggestion(
 val id: String,
 val capId: String,
 val cap: String?,
 val guest: String?,
 val words: String,
 val at: String?,
) {
	/**
	 * Two suggestions are equal only when all six fields match, a null field matching only null.
	 */
	override fun equals(other: Any?): Boolean {
	    if (this === other) return true
	    if (other !is CapSuggestion) return false
	    if (id != other.id) return false
	    if (capId != other.capId) return false
	    if (cap != other.cap) return false
	    if (guest != other.guest) return false
	    if (words != other.words) return false
	    if (at != other.at) return false
	    return true
	}

	/**
	 * Mixes the same six fields as equals, a null one counting as 0, so equal suggestions hash
	 * alike.
	 */
	override fun hashCode(): Int {
	    var result = id.hashCode()
	    result = 31 * result + capId.hashCode()
	    result = 31 * result + (cap?.hashCode() ?: 0)
	    result = 31 * result + (guest?.hashCode() ?: 0)
	    result = 31 * result + words.hashCode()
	    result = 31 * result + (at?.hashCode() ?: 0)
	    return result
	}

	override fun toString(): String =
	    "CapSuggestion(id=$id, capId=$capId, cap=$cap, guest=$guest, words=$words, at=$at)"

	public companion object {
	    public fun of(value: JsonElement): CapSuggestion? {
	        val id = ChatJson.text(get(value, "id")) ?: return null
	        val capId = ChatJson.text(get(value, "capId")) ?: return null
	        // Words must be a non-empty string: a reply whose words are "" yields null, just like
	        // one lacking id or capId.
	        val words = get(value, "words").string?.takeIf { it.isNotEmpty() } ?: return null
	        return CapSuggestion(
	            id = id, capId = capId, cap = get(value, "cap").string,
	            guest = get(value, "guest").string,
	            words = words,
	            at = get(value, "at").string,
	        )
	    }
	}
}

package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * One group of services: [id] identifies the group and [title] is its heading
 * as a person reads it.
 */
data class ServiceCategory(val id: String, val title: String) {
  companion object {
    /**
     * The category when both its id and title are present as text, and null otherwise.
     */
    fun of(value: JsonElement): ServiceCategory? {
      // A missing or non-text id or title drops the whole category instead of building one with a
      // blank field.
      val id = ChatJson.text(value["id"]) ?: return null
      val title = ChatJson.text(value["title"]) ?: return null
      return ServiceCategory(id, title)
    }
  }
}

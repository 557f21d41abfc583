package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * One way work lets into a service, rendered for its card.
 */
data class ServiceWay(
  val id: String,
  /** The kind word for how this way connects; empty when none was given. */
  val kind: String,
  /** A reference for the connection itself, when one was given. */
  val ref: String?,
  val title: String,

  /** The sign-in state for this way. */
  val signIn: WaySignIn,

  /** Whether this way is the recommended one. */
  val recommended: Boolean,

  /** The note on how this way differs from the others, when there is one. */
  val difference: String?,

  /** The guidance steps, when there are any for this way. */
  val guide: WayGuide?,

  /** The operations the way carries. */
  val can: WayCan,

  /** The form this way asks for. */
  val form: WayForm,

  /** Where to start connecting, when named. */
  val startPage: String?,

  /** The official server's entry point, when the way's start adds one. */
  val officialServer: String?,
) {

  companion object {
    /**
     * This way, or null when it has no id or no recognised sign-in state.
     */
    fun of(value: JsonElement): ServiceWay? {
      val id = ChatJson.text(value["id"]) ?: return null
      // A sign-in value WaySignIn does not recognise drops the whole way, just as a missing id
      // does.
      val signIn = WaySignIn.of(value["signIn"].string) ?: return null
      val tool = value["start"]["tool"]
      // The server is only read when the start tool adds an "official_mcp" key.
      val officialServer = if (
        tool["name"].string == "chief_key_add"
        && tool["input"]["service"].string == "official_mcp"
      ) {
        ChatJson.text(tool["input"]["server"])
      } else {
        // Any other tool name or service, or no start at all, leaves officialServer null even when
        // an input server is present.
        null
      }
      // Absent fields get fallbacks: kind becomes empty, title becomes the id, and recommended is
      // false unless given as true.
      return ServiceWay(
        id = id,
        kind = value["kind"].string.orEmpty(),
        ref = value["ref"].string,
        title = value["title"].string ?: id,
        signIn = signIn,
        recommended = value["recommended"].bool == true,
        difference = value["difference"].string,
        guide = WayGuide.of(value["guide"]),
        can = WayCan.of(value["can"]),
        form = WayForm.of(value["form"]),
        startPage = value["start"]["page"].string,
        officialServer = officialServer,
      )
    }
  }
}

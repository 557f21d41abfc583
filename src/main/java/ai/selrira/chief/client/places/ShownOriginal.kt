package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * A source shown in full. `provenance` is the provenance on the wire and `artifact` its artifact;
 * [passage] folds these into a [Passage]. [totalChars] is the size of the whole source.
 */
class ShownOriginal(
  val handle: String,
  val text: String,
  val next: String?,
  private val provenance: JsonElement?,
  val artifact: JsonElement?,
  val totalChars: Int?,
) {
  /** This original as a [Passage], so it can be cited. */
  val passage: Passage
    get() =
      Passage(
        handle = handle,
        text = text,
        source = provenance["source"].string ?: artifact["sourceType"].string,
        provenance = provenance,
        pinTitle = artifact["title"].string,
      )

  companion object {
    /** Returns null without a non-empty handle or a text. */
    fun of(answer: JsonElement): ShownOriginal? {
      val handle = answer["handle"].string?.takeIf { it.isNotEmpty() } ?: return null
      // Only a missing text rejects the answer, so an empty text is kept.
      val text = answer["text"].string ?: return null
      // A JSON null provenance or artifact is stored as Kotlin null, not as a null element. The
      // passage then takes its source from provenance before artifact.
      return ShownOriginal(
        handle = handle,
        text = text,
        next = answer["next"].string,
        provenance = answer["provenance"]?.takeUnless { it.isNull },
        artifact = answer["artifact"]?.takeUnless { it.isNull },
        totalChars = answer["totalChars"].int,
      )
    }
  }
}

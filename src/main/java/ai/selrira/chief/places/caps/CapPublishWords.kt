package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPublishOffer

/**
 * The lines that tell what publishing a capability means: it is listed, usable without signing
 * in, and its runs show in your Stream.
 */
object CapPublishWords {

  /**
   * The same wording for every capability. The last entry only reads as the end of the others, so
   * keep it last.
   */
  val LINES =
    listOf(
      "Anyone on the internet who has its address can use it, without signing in",
      "It is listed in the public directory, under the name you chose",
      "Each run counts against its limits and shows in your Stream",
      "Until you unpublish it",
    )

  /** The org's name, its public name if it has one, and a note when an admin has to approve. */
  fun org(org: CapPublishOffer.Org) =
    org.name + (org.publicName?.let { " (@$it)" } ?: "") +
      if (org.admin) "" else ": an admin approves it"
}

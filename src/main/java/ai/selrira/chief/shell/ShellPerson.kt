package ai.selrira.chief.shell

import ai.selrira.chief.client.Picture
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.FacePerson

/**
 * The person behind a byline: a [name] to show, and an [email] and a [picture] when known.
 */
class ShellPerson(
  val name: String,
  val email: String? = null,
  val picture: Picture? = null,
) {
  /**
   * Construction fails on an empty or whitespace-only name, so every face built from this has text
   * to show.
   */
  init {
    pre(name.isNotBlank()) { "a person has a name to show" }
  }

  /** This person, shaped for the shell's avatar, always shown as your own. */
  val face: FacePerson
    get() = FacePerson(name, picture, true, email)
}

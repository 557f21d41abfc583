package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectShareReview
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

// The fixed words of the project-sharing sheet. The details keep Chief's
// live code-reading apart from its project knowledge.
object ShareProjectWords {

  /** The header asked while the actual space is chosen. */
  fun chooseTitle(project: String): String {
    pre(project.isNotEmpty()) { "a project is named" }
    return "Share $project with a space"
  }

  fun confirmTitle(project: String, space: String): String {
    pre(project.isNotEmpty() && space.isNotEmpty()) { "a project and a space are named" }
    return "Share $project in $space?"
  }

  fun knows(project: String): String {
    pre(project.isNotEmpty()) { "a project is named" }
    return "What Chief knows of $project"
  }

  /** The single line describing the code access: named honestly when it is
   * available, stated as absent when it is not. */
  fun codeLine(review: ProjectShareReview): String {
    val code = review.code
    // Without code the line says so rather than being left out, so the sheet always shows one code
    // line.
    return if (code != null) "$code · read live on your computer, no copy kept"
    else "No repository is included"
  }

  /** The detail lines: how the code is read, where the project knowledge
   * comes from, the optional upkeep, and who can ask later. */
  fun detailLines(review: ProjectShareReview): List<String> {
    var source = "your own Chief notes"
    if (review.accounts.isNotEmpty()) {
      // Example: accounts [A, B] and 2 folders give "your own Chief notes, these connected
      // accounts (A, B) and 2 folders on your computer". Empty accounts and zero folders leave
      // only the notes.
      source += ", these connected accounts (" + review.accounts.joinToString(", ") + ")"
    }
    // Zero or negative counts add nothing. Exactly one is spelled out as "one folder".
    if (review.folders > 0) {
      source +=
        if (review.folders == 1) " and one folder on your computer"
        else " and ${review.folders} folders on your computer"
    }
    val lines =
      listOf(
        "Chief reads the code live on your computer when someone asks: code, documentation, README files, tests and schemas, uncommitted work included. It keeps no copy. When your computer is asleep, Chief says so.",
        "What Chief knows of ${review.projectName} comes from $source. Notes you marked private, secrets (.env files, keys, credentials) and database dumps are never read.",
        *(
          if (review.maintained) {
            // The upkeep line is present only when maintained, so the list holds three or four
            // lines.
            arrayOf("Chief keeps its overview of the project up to date, within your budget.")
          } else {
            emptyArray()
          }
        ),
        "Anyone who joins the space later can ask too. Stop sharing any time from the space: reads end, and messages already sent stay.",
      )
    check(ContractKind.POSTCONDITION, lines.size >= 3) { "the details in words" }
    return lines
  }

  /** The note after sharing: a confirmation when allowed, otherwise the
   * status as given. */
  fun shared(project: String, space: String, status: String): String =
    if (status == "allowed") "$project is shared in $space. Its people can ask Chief about it now."
    else "Chief has your choice ($status)."
}

package ai.selrira.chief.places.spaces

/** Place-scoped space-list row wording. */
class SpaceListRow(
  val id: String,
  val name: String,
  val line: String,
  val waiting: Int,
  val justYou: Boolean = false,
)

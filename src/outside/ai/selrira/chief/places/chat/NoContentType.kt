package ai.selrira.chief.places.chat

// Default content type for the list's items(): none.
object NoContentType : (Any?) -> Any? {
  /**
   * Every item gets null, so no row is told apart by content type.
   */
  override fun invoke(p1: Any?): Any? = null
}

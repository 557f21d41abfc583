package ai.selrira.chief.client.places

/** Whose a tag is: the space's, seen by everyone in it, or yours alone; [wire] is the scope sent. */
enum class SpaceTagScope(val wire: String) {
    SPACE("space"),
    MINE("mine"),
}

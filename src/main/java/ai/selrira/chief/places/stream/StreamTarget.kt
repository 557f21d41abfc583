package ai.selrira.chief.places.stream

/** Which story a line has. */
sealed class StreamTarget(val words: String) {
    /**
     * All three kinds keep the name as words, so only the subclass tells them apart.
     */
    class Key(name: String) : StreamTarget(name)
    class Space(name: String) : StreamTarget(name)
    class Cap(name: String) : StreamTarget(name)
}

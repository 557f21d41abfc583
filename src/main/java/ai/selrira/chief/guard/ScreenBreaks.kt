package ai.selrira.chief.guard

// App-scoped hook called whenever a contained screen breaks.
object ScreenBreaks {
    // A no-op until replaced.
    var heard: () -> Unit = {}
}

package ai.selrira.chief.places.chat

/**
 * The load state behind a space's sharing sheet. States that must read differently are
 * different shapes.
 */
sealed class SharingLoad {
    object Idle : SharingLoad()
    object Loading : SharingLoad()
    object Loaded : SharingLoad()
    class Failed(val words: String) : SharingLoad()
}

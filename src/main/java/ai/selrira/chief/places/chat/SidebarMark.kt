/*
 * Sealed set of sidebar marks: archive and mute toggles per key, marking one key read, or all
 * read.
 */
package ai.selrira.chief.places.chat

sealed class SidebarMark {
    data class Archive(val key: String, val on: Boolean, val name: String) : SidebarMark()
    data class Muted(val key: String, val on: Boolean) : SidebarMark()
    data class Read(val key: String) : SidebarMark()
    object ReadAll : SidebarMark()
}

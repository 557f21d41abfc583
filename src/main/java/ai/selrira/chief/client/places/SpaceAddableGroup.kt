package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/*
 * Addable caps gathered under one title. The kind crosses as the string the
 * server sent.
 */
public data class SpaceAddableGroup(
    val kind: String,
    private val spaceId: String?,
    val title: String,
    val caps: List<SpaceAddableCap>
) {
    /**
     * Fails on an empty title or no caps. Kind "k" with space "s" gives key "k:s". Without a space
     * the key is "k:".
     */
    init {
        pre(title.isNotEmpty() && caps.isNotEmpty()) { "a group has a title and a cap" }
    }

    /* What tells groups apart: the kind and the space, if any. */
    public val key: String get() = "$kind:${spaceId ?: ""}"
}

package ai.selrira.chief.client

/** Something that knows which organization the app targets right now. */
fun interface OrgSource {
    /** The organization this app currently targets. */
    fun scopedOrg(): String?
}

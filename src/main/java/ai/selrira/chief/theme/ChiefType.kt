package ai.selrira.chief.theme

/** Registry of named styles. */
object ChiefType {
    /**
     * These are aliases, so changes made in TypeScale show up here too.
     */
    val display = TypeScale.display
    val title = TypeScale.title
    val heading = TypeScale.heading
    val subheading = TypeScale.subheading
    val voice = TypeScale.voice
    val quote = TypeScale.quote

    val body = TypeScale.body
    val ui = TypeScale.ui
    /** Semibold ui. */
    val uiStrong = TypeStyle("uiStrong", Family.SANS, 15f, 20f, 600)
    val small = TypeScale.small
    /** Semibold small. */
    val compact = TypeStyle("compact", Family.SANS, 14f, 20f, 600)
    val label = TypeScale.label
    /** Tab-bar label, 11 / 14 / 500. */
    val tab = TypeStyle("tab", Family.SANS, 11f, 14f, 500)
    /** Tab-bar label when active, 11 / 14 / 600. */
    val tabStrong = TypeStyle("tabStrong", Family.SANS, 11f, 14f, 600)
    /** A badge count, 11 / 12 / 600. */
    val count = TypeStyle("count", Family.SANS, 11f, 12f, 600)
    /** The account menu's own name or address, 14 / 20 / 500. */
    val accountIdentity = TypeStyle("accountIdentity", Family.SANS, 14f, 20f, 500)
    /** An account menu action, 15 / 20 / 500. */
    val accountAction = TypeStyle("accountAction", Family.SANS, 15f, 20f, 500)

    val mono = TypeScale.mono

    /** The same styles under the names some screens use. */
    @get:JvmName("getBodyAlias") val Body = body
    @get:JvmName("getUiAlias") val Ui = ui
    @get:JvmName("getUiStrongAlias") val UiStrong = uiStrong
    @get:JvmName("getSmallAlias") val Small = small
    @get:JvmName("getCompactAlias") val Compact = compact
    @get:JvmName("getLabelAlias") val Label = label
    @get:JvmName("getMonoAlias") val Mono = mono
    @get:JvmName("getVoiceAlias") val Voice = voice
}

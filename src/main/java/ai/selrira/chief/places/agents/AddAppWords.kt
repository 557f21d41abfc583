/*
 * Holds the fixed wording for the step that adds Chief inside a chat app. Each App pairs a shown
 * name with setup steps, a web address and an optional caveat. A tab key picks one of three App
 * constants through app, and addIn builds the step heading from the chosen name.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

object AddAppWords {
    /** The heading for the step that adds Chief in [app]. */
    fun addIn(app: String): String {
        // Guards against a heading that ends with nothing after "in".
        pre(app.isNotEmpty()) { "an app, by name" }
        // The step number is fixed at 2, so CLAUDE's name yields "2 · Add it in Claude".
        return "2 · Add it in $app"
    }

    /**
     * Any other tab, including an unknown or misspelled one, falls back to CLAUDE, so a result
     * always comes back.
     */
    fun app(tab: String): App = when (tab) {
        "chatgpt" -> CHATGPT
        "gemini" -> GEMINI
        else -> CLAUDE
    }

    /**
     * limit is null when there is no caveat to show; here only CLAUDE has none.
     */
    class App(val name: String, val steps: String, val url: String, val limit: String?)

    @JvmField
    val CLAUDE = App(
        name = "Claude",
        steps = "In Claude, open Customize, then Connectors, and add a custom web connector. " +
            "Name it Chief and paste this address. Choose Sign in now and Register automatically if asked for an OAuth client, " +
            "then sign in to Chief and allow it.",
        url = "https://claude.ai/",
        limit = null,
    )

    @JvmField
    val CHATGPT = App(
        name = "ChatGPT",
        steps = "In ChatGPT on the web, open Plugins, choose the plus button, then Add custom MCP server. " +
            "Name it Chief, paste this address under Connection and choose OAuth. Create the plugin, then sign in to Chief and allow it. " +
            "Older layouts use Settings, then Apps, then Create.",
        url = "https://chatgpt.com/plugins",
        limit = "ChatGPT Pro connections can look things up. Saving to Chief and claiming inbox messages need write access, " +
            "which depends on your ChatGPT plan and workspace permissions.",
    )

    @JvmField
    val GEMINI = App(
        name = "Gemini",
        steps = "In Gemini on the web (gemini.google.com), open Settings and add a custom app. " +
            "Name it Chief and paste this address, then sign in to Chief and allow it. Then, in Gemini on your phone or the web, say “ask Chief …”.",
        url = "https://gemini.google.com/",
        limit = "Custom apps in Gemini are available in the US to personal Google accounts, 18 and over, in English. " +
            "Gemini asks you before anything that changes Chief, and keeps its activity for up to 18 months unless you change that in your Google account.",
    )
}

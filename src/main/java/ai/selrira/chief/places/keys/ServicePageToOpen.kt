/*
 * A web page to open and what the person completes there, checked by pre for an http or https
 * start and a non-empty what.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.contract.pre

class ServicePageToOpen(val url: String, val what: String) {
    init {
        pre(url.startsWith("https://") || url.startsWith("http://")) { "a page on the web" }
        pre(what.isNotEmpty())                                       { "what the person finishes there" }
    }
}

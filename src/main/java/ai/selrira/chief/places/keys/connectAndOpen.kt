/*
 * Connects the service, opening the browser only when a page comes back.
 */
package ai.selrira.chief.places.keys

internal suspend fun connectAndOpen(service: ServiceModel, browser: KeysBrowser) {
    service.connect()?.let { page -> browser.open(page.url, page.what) }
}

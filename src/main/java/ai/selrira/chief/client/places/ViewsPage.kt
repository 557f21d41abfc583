/*
 * Pairs one page of memory view summaries with an optional next value.
 */
package ai.selrira.chief.client.places

class ViewsPage(val views: List<MemoryViewSummary>, val next: String?)

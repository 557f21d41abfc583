/*
 * Reports a scan's outcome: text read, failure message, or cancellation.
 */
package ai.selrira.chief.app

sealed class ScanResult {
  class Read(val text: String) : ScanResult()
  class Failed(val message: String) : ScanResult()
  object Cancelled : ScanResult()
}

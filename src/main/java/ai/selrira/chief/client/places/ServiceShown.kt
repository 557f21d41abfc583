package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * A rendered card for one catalogue service.
 */
class ServiceShown(
  val service: CatalogService,

  /** Where a person goes to connect, when one is named. */
  val openUrl: String?,

  /** How this service lets work in; never empty. */
  val ways: List<ServiceWay>,

  /** What is already held from this service. */
  val held: List<HeldServiceKey>,
) {
  init {
    // recommended depends on this, since ways.first() throws on an empty list.
    pre(ways.isNotEmpty()) { "a service has a way in" }
  }

  /** The way offered first: the one marked recommended, the first one otherwise. */
  val recommended: ServiceWay
    get() {
      // When several ways are marked recommended, the earliest in list order wins.
      val way = ways.firstOrNull { it.recommended } ?: ways.first()
      check(ContractKind.POSTCONDITION, ways.contains(way)) { "one of its ways" }
      return way
    }
}

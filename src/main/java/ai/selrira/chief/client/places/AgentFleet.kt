package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/**
 * The fleet state: whether it is paused and until when, its machines and devices, live cycles,
 * waiting agents, sign-ins and the owner's zone.
 */
class AgentFleet(
  @get:JvmName("isPaused") val paused: Boolean,
  val pausedUntil: String?,
  val machines: List<FleetMachine>,
  val devices: List<FleetMachine>,
  val liveCycles: List<JsonElement>,
  val pauseWhy: String?,
  val agentsWaiting: List<FleetWaiting>,
  val signIns: List<SignIn>,
  val ownerZone: OwnerZone?,
) {
  /** machines + devices, deduped by lowercased deviceId. */
  val allMachines: List<FleetMachine>
    get() {
      // The set is new on each access, so the list is rebuilt every time. Machines come before
      // devices, so on a clash the machine entry is kept, with its deviceId in its own case. For
      // example, "AB" in machines and "ab" in devices keep only "AB".
      val seen = mutableSetOf<String>()
      return (machines + devices).filter { seen.add(it.deviceId.lowercase()) }
    }

  /** agentsWaiting deduped by waiting-agent id. */
  val waiting: List<FleetWaiting>
    get() = run { val d = mutableSetOf<String>(); agentsWaiting.filter { d.add(it.id) } }

  /** `pausedUntil` as an Instant. */
  val pausedUntilDate: Instant?
    get() = AgentsPlaceApi.time(pausedUntil)

  /**
   * liveCycles decoded to AgentRun values; entries that don't decode are skipped.
   */
  val liveRuns: List<AgentRun>
    get() = liveCycles.mapNotNull { element ->
      AgentRun.of(element)
    }

  companion object {
    /**
     * A missing `paused` counts as not paused; missing lists are empty, and entries the element
     * readers reject are dropped.
     */
    fun of(answer: JsonElement): AgentFleet = AgentFleet(
      paused = answer.get("paused").bool ?: false,
      pausedUntil = answer.get("pausedUntil").string,
      machines = answer.get("machines").array?.mapNotNull { FleetMachine.of(it) } ?: emptyList(),
      devices = answer.get("devices").array?.mapNotNull { FleetMachine.of(it) } ?: emptyList(),
      liveCycles = answer.get("liveCycles").array ?: emptyList(),
      pauseWhy = answer.get("pauseWhy").string,
      agentsWaiting = answer.get("agentsWaiting").array?.mapNotNull { FleetWaiting.of(it) } ?: emptyList(),
      signIns = answer.get("signIns").array?.mapNotNull { SignIn.of(it) } ?: emptyList(),
      ownerZone = answer.get("ownerZone")?.takeIf { it.obj != null }?.let {
        // Provenance is kept as the raw element, unread.
        OwnerZone(it["zone"].string, it["provenance"])
      },
    )
  }
}

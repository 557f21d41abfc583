package ai.selrira.chief.client

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

// The client header value: app version, version code and commit.
object JourneyHeaders {

    fun client(): String = "android/0.1.12935 (12935; ${"39b15d5f7943".ifEmpty { "unknown" }})"
        .also { value ->
            // A bounded string: cannot balloon the header budget.
            check(ContractKind.POSTCONDITION, value.isNotEmpty() && value.length <= 128) { "a bounded client string" }
        }

    // Supplies the installation id; optional, unset by default.
    @Volatile
    var installId: (() -> String?)? = null

    // Named apart on the JVM from the property's own setter.
    @JvmName("supplyInstallId")
    fun setInstallId(supplier: () -> String?) {
        installId = supplier
    }

    // Only a 36-character id counts; anything else, or a ChiefError from the supplier, reads as absent.
    fun install(): String? {
        val id = try {
            // Only a ChiefError is swallowed; any other exception from the supplier propagates.
            installId?.invoke()
        } catch (e: ChiefError) {
            null
        }
        // 36 is the length of a hyphenated UUID string.
        return id?.takeIf { it.length == 36 }
    }
}

package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * Long lines the where-to-run section shows.
 */
public object WhereWords {
    /**
     * The one-line shell command that installs the desktop app from [site],
     * logs it in and installs it as a service.
     */
    public fun serverCommand(site: String): String {
        // site goes straight in front of /desktop.sh in the curl address, so it must carry its
        // scheme.
        pre(site.startsWith("http://") || site.startsWith("https://")) { "this Chief's own address" }
        // The \$ keeps $HOME and $PATH for the user's shell to expand, and each && stops at the
        // first failing step.
        val out =
            "curl -fsSL $site/desktop.sh | sh && " +
                "PATH=\"\$HOME/.local/bin:\$PATH\" && chief-desktop login && chief-desktop install-service"
        check(ContractKind.POSTCONDITION, !out.contains('\n')) { "one line" }
        return out
    }
}

/*
 * Inserts one ProposalNamespaceDao row through the driver, then notifies listeners using the same
 * statement id, with NamespaceSqlEmitter supplying the table name.
 */
package app.proposal.db

import A5.l
import C5.g_2
import D5.m
import app.proposal.adapter.ProposalNamespaceDaoAdapter
import app.proposal.adapter.ProposalNamespaceInsert

/** Implementation of ProposalNamespaceDao queries. */
public class ProposalNamespaceDaoImpl(
    driver: g_2,
    public val adapter: ProposalNamespaceDaoAdapter
) : l(driver, 0) {
    /**
     * INSERT OR ABORT makes a conflicting row fail the statement; the insert argument receives
     * this DAO together with the five values.
     */
    public fun insertProposalNamespace(
        session_id: Long,
        key: String,
        chains: List<String>?,
        methods: List<String>,
        events: List<String>
    ): Unit {
        (driver as m).g(1451215169, """
            |INSERT OR ABORT INTO ProposalNamespaceDao(session_id, key, chains, methods, events)
            |VALUES (?, ?, ?, ?, ?)
            """.trimMargin(), ProposalNamespaceInsert(session_id, key, chains, this, methods, events, 1)
      )
      // Runs only after the insert returns and reuses its id, 1451215169.
      notifyQueries(1451215169, NamespaceSqlEmitter)
    }
}

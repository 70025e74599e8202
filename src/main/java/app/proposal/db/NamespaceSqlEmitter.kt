package app.proposal.db

/** Emits the ProposalNamespaceDao table name to listeners notified after an insert. */
public object NamespaceSqlEmitter : ((tableName: String) -> Unit) -> Unit {
    /**
     * Used as the notifier after inserts; calls emit exactly once.
     */
    override fun invoke(emit: (tableName: String) -> Unit): Unit = emit("ProposalNamespaceDao")
}

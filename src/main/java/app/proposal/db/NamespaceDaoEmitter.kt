package app.proposal.db

/** Emits the ProposalNamespaceDao table name. */
public object NamespaceDaoEmitter : ((tableName: String) -> Unit) -> Unit {
    /**
     * Calls the given callback once with the same fixed table name.
     */
    override fun invoke(emit: (tableName: String) -> Unit): Unit = emit("ProposalNamespaceDao")
}

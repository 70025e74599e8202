package app.proposal.db

/** Emits the ProposalNamespaceDao table name. */
public object NamespaceTableEmitter : ((tableName: String) -> Unit) -> Unit {
    /**
     * Calls the given callback once with the fixed table name.
     */
    override fun invoke(emit: (tableName: String) -> Unit): Unit = emit("ProposalNamespaceDao")
}

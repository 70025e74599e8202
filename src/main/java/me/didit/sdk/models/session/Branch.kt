package me.didit.sdk.models.session

/**
 * Parsed form of [BranchRaw]: one conditional rule set + the node to jump to.
 */
data class Branch(
    val id: String?,
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
    val `goto`: String
) {
    companion object {
        /**
         * Each raw rule and the logic string are parsed; goto is copied unchanged.
         */
        fun from(raw: BranchRaw): Branch = Branch(
            id = raw.id,
            rules = raw.rules.map { BranchingRule.from(it) },
            logic = LogicOperator.from(raw.logic),
            goto = raw.goto
        )
    }
}

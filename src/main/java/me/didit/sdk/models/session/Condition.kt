/*
 * Builds a typed condition from its raw form by converting each rule in list order and parsing the
 * logic string that joins them.
 */
package me.didit.sdk.models.session

/**
 * A condition containing one or more branching rules.
 */
data class Condition(
    val rules: List<BranchingRule>,
    val logic: LogicOperator
) {
    companion object {
        fun from(raw: ConditionRaw): Condition {
            return Condition(
                rules = raw.rules.map { BranchingRule.from(it) },
                logic = LogicOperator.from(raw.logic)
            )
        }
    }
}

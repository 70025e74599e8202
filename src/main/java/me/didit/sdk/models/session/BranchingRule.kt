/*
 * Converts a Gson-parsed rule into a typed rule by resolving its operator string and passing its
 * raw value to RuleValue.
 */
package me.didit.sdk.models.session

/**
 * Individual rule within a branching condition.
 */
data class BranchingRule(
    val field: String,
    val operator: ConditionOperator,
    val value: RuleValue?
) {
    companion object {
        /**
         * An operator string that matches no ConditionOperator value, such as "Equals", becomes
         * EQUALS rather than causing a failure.
         */
        fun from(raw: BranchingRuleRaw): BranchingRule {
            return BranchingRule(
                field = raw.field,
                operator = ConditionOperator.from(raw.operatorValue) ?: ConditionOperator.EQUALS,
                value = RuleValue.from(raw.value)
            )
        }
    }
}

package me.didit.sdk.models.session

/**
 * A conditional requirement made of [rules] combined under [logic].
 */
data class RequiredIf(
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
) {
    companion object {
        /**
         * Rules are mapped one-to-one in their raw order, and an empty list stays empty.
         */
        fun from(raw: RequiredIfRaw): RequiredIf =
            RequiredIf(
                rules = raw.rules.map(BranchingRule::from),
                logic = LogicOperator.from(raw.logic),
            )
    }
}

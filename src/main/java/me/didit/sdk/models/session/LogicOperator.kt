package me.didit.sdk.models.session

/**
 * Logic operators for conditions.
 *
 * @property value The operator string.
 */
enum class LogicOperator(val value: String) {
    AND("and"),
    OR("or");

    companion object {
        fun from(value: String): LogicOperator {
            // The match is case-sensitive, so "AND", "OR" or any unknown string all fall back to
            // AND.
            return entries.firstOrNull { it.value == value } ?: AND
        }
    }
}

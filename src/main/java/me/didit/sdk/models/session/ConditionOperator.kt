/*
 * Maps the operator strings used in branching rules to enum constants by exact, case-sensitive
 * match on their wire value.
 */
package me.didit.sdk.models.session

/**
 * Condition operator for branching rules.
 */
enum class ConditionOperator(val value: String) {
    EQUALS("equals"),
    NOT_EQUALS("not_equals"),
    CONTAINS("contains"),
    GREATER_THAN("greater_than"),
    GREATER_THAN_OR_EQUALS("greater_than_or_equals"),
    LESS_THAN("less_than"),
    LESS_THAN_OR_EQUALS("less_than_or_equals"),
    IN("in"),
    NOT_IN("not_in"),
    IS_EMPTY("is_empty"),
    IS_NOT_EMPTY("is_not_empty");

    companion object {
        /**
         * Scans all eleven entries and returns null for unknown text, so the caller chooses a
         * fallback.
         */
        fun from(value: String): ConditionOperator? = entries.find { it.value == value }
    }
}

package me.didit.sdk.core.network

/**
 * Exception thrown when API returns an error response.
 *
 * @property statusCode HTTP status code from the response
 * @property message Human-readable error message
 * @property fieldErrors Messages the response gives per field, by field name
 */
class ApiException(
    val statusCode: Int,
    override val message: String,
    val fieldErrors: Map<String, String> = emptyMap(),
) : Exception(message) {

    /**
     * Whether this error is a 403 Forbidden.
     */
    val isForbidden: Boolean
        get() = statusCode == 403
}

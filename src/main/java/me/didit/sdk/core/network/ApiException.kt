package me.didit.sdk.core.network

/**
 * Exception thrown when API returns an error response.
 *
 * @property statusCode HTTP status code from the response
 * @property message Human-readable error message
 */
class ApiException(
    val statusCode: Int,
    override val message: String
) : Exception(message) {

    /**
     * Whether this error is a 403 Forbidden.
     */
    val isForbidden: Boolean
        get() = statusCode == 403
}

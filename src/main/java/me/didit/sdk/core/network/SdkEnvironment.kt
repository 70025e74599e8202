/*
 * Pairs each backend environment with two base URLs: one for verification API calls and one for
 * the web flow.
 */
package me.didit.sdk.core.network

/** Which backend environment the SDK should contact. */
enum class SdkEnvironment(val verificationBaseUrl: String, val webBaseUrl: String) {
    PRODUCTION(
        verificationBaseUrl = "https://verification.sdk.example",
        webBaseUrl = "https://verify.sdk.example"
    ),
    STAGING(
        verificationBaseUrl = "https://verification.staging.sdk.example",
        webBaseUrl = "https://verify.staging.sdk.example"
    )
}

/*
 * Fetches sandbox scenarios through the SDK API service, maps each raw entry into a
 * SandboxScenario, and publishes the list on a StateFlow. reset clears both the cache and the
 * loading flag, so the next ensureLoaded fetches again.
 */
package me.didit.sdk.features.sandbox

import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger

/**
 * Process-lifetime cache of the sandbox scenario catalogue: fetched once and served from memory
 * afterwards until [reset] is called.
 *
 * The [StateFlow] is exposed so observers can react to the first fetch resolving.
 */
internal object SandboxCatalogRepository {

    @Suppress("ObjectPropertyName")
    private val _scenarios = MutableStateFlow<List<SandboxScenario>?>(null)
    val scenarios: StateFlow<List<SandboxScenario>?> = _scenarios.asStateFlow()

    private var isLoading = false

    suspend fun ensureLoaded(): Boolean {
        if (_scenarios.value != null) return true
        // A call made while another fetch is running returns true before any list is set, so
        // callers should watch scenarios for the value.
        if (isLoading) return true
        isLoading = true
        return try {
            // A null apiService gives a null result, which takes the failure branch and logs a
            // null code.
            val result = DiditSdk.apiService?.getSandboxScenarios()
            if (result?.isSuccessful == true) {
                // A missing body or scenarios field caches an empty list, which still counts as
                // loaded and stops later fetches.
                val list = result.body()?.scenarios?.map { SandboxScenario.from(it) } ?: emptyList()
                _scenarios.value = list
                true
            } else {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[SandboxCatalogRepository] Failed to fetch scenarios (${result?.code()})")
                }
                false
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[SandboxCatalogRepository] Failed to fetch scenarios: ${e.message}")
            }
            false
        } finally {
            isLoading = false
        }
    }

    fun reset() {
        _scenarios.value = null
        isLoading = false
    }
}

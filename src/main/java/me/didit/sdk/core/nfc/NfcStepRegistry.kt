/*
 * Chooses the NFC implementation at runtime. Render composes the renderer that the optional module
 * supplies, or CoreOnlyNfcRenderer if none loads. hasDeviceNfcSupport asks an optional
 * NfcSupportProvider and answers false when none loads. Both lookups build a class by name through
 * its no-argument constructor and swallow every exception, logging only when SdkLogger is enabled.
 */
package me.didit.sdk.core.nfc

import android.content.Context
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Resolves the NFC step renderer and the device NFC support provider from the optional NFC module,
 * loaded by reflection so that builds without that module still work.
 */
object NfcStepRegistry {
    private const val DEFAULT_RENDERER_CLASS = "me.didit.sdk.features.nfc.DefaultNfcStepRenderer"
    private const val DEFAULT_SUPPORT_PROVIDER_CLASS = "me.didit.sdk.features.nfc.DefaultNfcSupportProvider"

    /**
     * Dynamic Renderer Lookup: falls back to [CoreOnlyNfcRenderer] when the NFC module is missing.
     */
    @Composable
    fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit
    ) {
        // remember keeps the loaded renderer across recompositions, so the reflection runs once
        // while this call stays in the composition.
        val renderer = remember {
            loadRenderer() ?: CoreOnlyNfcRenderer
        }
        renderer.Render(currentFeatureIndex, totalFeatures, onClose, onComplete)
    }

    private fun loadRenderer(): NfcStepRenderer? {
        return try {
            val clazz = Class.forName(DEFAULT_RENDERER_CLASS)
            // Making the constructor accessible allows a non-public one. The as? cast yields null
            // for a class that is not an NfcStepRenderer, which also falls back.
            clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as? NfcStepRenderer
        } catch (e: ClassNotFoundException) {
            if (SdkLogger.isEnabled()) Log.w("AcmeSDK", "[NfcStepRegistry] NFC module is not present")
            null
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.v("AcmeSDK", "[NfcStepRegistry] Failed to load NFC module: ${e.message}")
            null
        }
    }

    fun hasDeviceNfcSupport(context: Context): Boolean {
        // The provider is loaded again on every call, and a failed load counts as no NFC support.
        return loadSupportProvider()?.isAvailable(context) ?: false
    }

    private fun loadSupportProvider(): NfcSupportProvider? {
        return try {
            val clazz = Class.forName(DEFAULT_SUPPORT_PROVIDER_CLASS)
            clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as? NfcSupportProvider
        } catch (e: ClassNotFoundException) {
            // A missing provider class is the expected case in builds without the module, so
            // nothing is logged here.
            null
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.v("AcmeSDK", "[NfcStepRegistry] Failed to load NFC support provider: ${e.message}")
            null
        }
    }
}

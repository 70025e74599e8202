package me.didit.sdk.core.state

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Global feature tracking state for transition screens and dynamic numbering.
 *
 * Tracks completion and start counts per feature type to support:
 * - Transition screens before a repeated feature
 * - Dynamic numbering of feature instances
 */
object FeatureTrackingState {

    private val completedCounts = mutableMapOf<String, Int>()
    private val startedCounts = mutableMapOf<String, Int>()
    /**
     * Keys are "type_instance", e.g. "document_2". An acknowledgement covers only that instance,
     * so after another completion the next instance needs its own.
     */
    private val transitionAcknowledged = mutableMapOf<String, Boolean>()

    // Features that show transition screens on retries
    private val featuresWithTransitionScreen = setOf("document", "proofOfAddress")

    /**
     * Get feature type string for a given SessionCurrentStep.
     */
    fun getFeatureType(step: SessionCurrentStep): String {
        // This when has no else branch, so a new SessionCurrentStep value will not compile until
        // it is mapped here.
        return when (step) {
            // Document feature (all document-related steps use same counting)
            SessionCurrentStep.OCR,
            SessionCurrentStep.OCR_BACK -> "document"

            // Face/Liveness feature (all use same counting)
            SessionCurrentStep.LIVENESS,
            SessionCurrentStep.FACE,
            SessionCurrentStep.FACE_MATCH,
            SessionCurrentStep.AGE_ESTIMATION -> "face"

            // Phone feature
            SessionCurrentStep.PHONE,
            SessionCurrentStep.PHONE_VERIFICATION -> "phone"

            // Email feature
            SessionCurrentStep.EMAIL,
            SessionCurrentStep.EMAIL_VERIFICATION -> "email"

            // Proof of Address feature
            SessionCurrentStep.PROOF_OF_ADDRESS -> "proofOfAddress"

            // Document AI OCR
            SessionCurrentStep.DOCUMENT_AI -> "documentAi"

            // Questionnaire
            SessionCurrentStep.QUESTIONNAIRE -> "questionnaire"

            // NFC feature
            SessionCurrentStep.NFC -> "nfc"

            // KYB features
            SessionCurrentStep.KYB_REGISTRY,
            SessionCurrentStep.KYB_COMPANY_AML -> "kybRegistry"
            SessionCurrentStep.KYB_DOCUMENTS -> "kybDocuments"
            SessionCurrentStep.KYB_KEY_PEOPLE -> "kybKeyPeople"

            // Unknown/other steps
            SessionCurrentStep.FINISHED,
            SessionCurrentStep.UNKNOWN,
            SessionCurrentStep.AML,
            SessionCurrentStep.DATABASE_VALIDATION,
            SessionCurrentStep.IP_ANALYSIS -> "unknown"
        }
    }

    /**
     * Get the number that the CURRENT feature instance will be.
     * Returns (completed count + 1), used for dynamic naming.
     */
    fun getUpcomingInstanceNumber(step: SessionCurrentStep): Int {
        val type = getFeatureType(step)
        // With no completions this returns 1; after two completed documents, OCR returns 3.
        return (completedCounts[type] ?: 0) + 1
    }

    /**
     * Check if the transition screen should be shown before this feature.
     * Returns true if:
     * - This feature type has already been completed (not first time)
     * - Transition screen hasn't been acknowledged yet
     * - This is a feature type that supports transition screens
     */
    fun shouldShowTransitionScreen(step: SessionCurrentStep): Boolean {
        val type = getFeatureType(step)

        // Only document and proofOfAddress ever return true; other types return false whatever
        // their counts.
        if (type !in featuresWithTransitionScreen) return false

        val completed = completedCounts[type] ?: 0
        val upcomingInstance = completed + 1
        // Must match the key format built in acknowledgeTransition and isTransitionAcknowledged.
        val acknowledgeKey = "${type}_$upcomingInstance"
        val acknowledged = transitionAcknowledged[acknowledgeKey] ?: false

        // The first instance (completed = 0) never shows a transition. With completed = 1 and
        // "document_2" unacknowledged, this returns true.
        val shouldShow = completed >= 1 && !acknowledged

        if (shouldShow && SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FeatureTracking] Should show transition for $type: completed=$completed, upcoming=$upcomingInstance")
        }

        return shouldShow
    }

    /**
     * Mark transition screen as acknowledged for the upcoming instance of a feature type.
     */
    fun acknowledgeTransition(step: SessionCurrentStep) {
        val type = getFeatureType(step)
        // Tied to the current completed count. Calling this after incrementCompleted acknowledges
        // the following instance instead of this one.
        val upcomingInstance = getUpcomingInstanceNumber(step)
        val key = "${type}_$upcomingInstance"
        transitionAcknowledged[key] = true
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FeatureTracking] Acknowledged transition for $key")
        }
    }

    /**
     * Increment started count for a feature type.
     */
    fun incrementStarted(step: SessionCurrentStep) {
        val type = getFeatureType(step)
        startedCounts[type] = (startedCounts[type] ?: 0) + 1
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FeatureTracking] Started $type: count=${startedCounts[type]}")
        }
    }

    /**
     * Increment completed count for a feature type.
     */
    fun incrementCompleted(step: SessionCurrentStep) {
        val type = getFeatureType(step)
        completedCounts[type] = (completedCounts[type] ?: 0) + 1
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FeatureTracking] Completed $type: count=${completedCounts[type]}")
        }
    }

    /**
     * Get completed count for a feature type.
     */
    fun getCompletedCount(step: SessionCurrentStep): Int {
        val type = getFeatureType(step)
        return completedCounts[type] ?: 0
    }

    /**
     * Check if transition has been acknowledged for a step.
     */
    fun isTransitionAcknowledged(step: SessionCurrentStep): Boolean {
        val type = getFeatureType(step)
        val upcomingInstance = getUpcomingInstanceNumber(step)
        val key = "${type}_$upcomingInstance"
        return transitionAcknowledged[key] ?: false
    }

    /**
     * Reset all tracking state.
     */
    fun reset() {
        // Also clears acknowledgements, so every type restarts at instance 1 with no transition
        // screen.
        completedCounts.clear()
        startedCounts.clear()
        transitionAcknowledged.clear()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FeatureTracking] Reset all tracking state")
        }
    }
}

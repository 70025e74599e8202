/*
 * Checks FeatureType.parseFeatures: aliases map raw names to features, hidden or unknown names
 * drop out, and FACE_MATCH is kept or dropped depending on its neighbours.
 */
package me.didit.sdk.ui.flow

import org.junit.Assert.assertEquals
import org.junit.Test

class FeatureTypeTest {
    @Test
    fun parseFeaturesAppliesAliasesAndDropsHiddenAndUnknown() {
        val parsed = FeatureType.parseFeatures(
            listOf("FACE", "LIVENESS", "OCR", "AML", "IP_ANALYSIS", "PHONE", "KYB_COMPANY_AML", "KYB_REGISTRY", "NOPE")
        )
        assertEquals(
            listOf(FeatureType.LIVENESS, FeatureType.ID_VERIFICATION, FeatureType.PHONE_VERIFICATION, FeatureType.KYB_REGISTRY),
            parsed
        )
    }

    @Test
    fun faceMatchIsSkippedOnlyBesideARawFaceFeature() {
        // FACE_MATCH is dropped beside AGE_ESTIMATION but kept after FACE, which itself parses as
        // LIVENESS.
        assertEquals(listOf(FeatureType.AGE_ESTIMATION), FeatureType.parseFeatures(listOf("AGE_ESTIMATION", "FACE_MATCH")))
        assertEquals(
            listOf(FeatureType.LIVENESS, FeatureType.FACE_MATCH),
            FeatureType.parseFeatures(listOf("FACE", "FACE_MATCH"))
        )
    }
}

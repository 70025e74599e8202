package me.didit.sdk.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import me.didit.sdk.DiditSdk
import me.didit.sdk.ui.theme.SyncSystemBarIconAppearance

/**
 * Hosts the verification flow. The flow's coordinator reports the result through the SDK object;
 * this Activity closes once the flow is complete.
 */
class VerificationActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Resources in this Activity load in the SDK's language.
        val config = android.content.res.Configuration(newBase.resources.configuration)
        config.setLocale(DiditSdk.sdkLocale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SyncSystemBarIconAppearance(window)
            VerificationFlow(onComplete = { finish() })
        }
    }
}

package me.didit.sdk.core.utils

import android.util.Log

/**
 * Internal SDK logger.
 * Logs are only shown when logging is enabled.
 */
internal object SdkLogger {
    const val TAG = "DiditSDK"
    /**
     * Logging is off until setEnabled(true) is called.
     */
    private var isEnabled = false

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun isEnabled(): Boolean = isEnabled

    /**
     * The message lambda runs only when logging is enabled, so disabled logging never builds the
     * string.
     */
    fun debug(message: () -> String) {
        if (isEnabled) {
            Log.d(TAG, message())
        }
    }

    fun info(message: () -> String) {
        if (isEnabled) {
            Log.i(TAG, message())
        }
    }

    fun warning(message: () -> String) {
        if (isEnabled) {
            Log.w(TAG, message())
        }
    }

    fun error(message: () -> String) {
        if (isEnabled) {
            Log.e(TAG, message())
        }
    }
}

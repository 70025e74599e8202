/*
 * Gates Android logging behind one switch: every method checks isEnabled before calling Log, and
 * the lambda variants build their message only when logging is on.
 */
package me.didit.sdk.core.utils

import android.util.Log

/**
 * Internal SDK logger.
 * Logs are only shown when logging is enabled.
 */
internal object SdkLogger {
    const val TAG = "DiditSDK"
    var isEnabled = false
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    /**
     * Renames the JVM method so it does not clash with the getter generated for the isEnabled
     * property.
     */
    @JvmName("isLoggingEnabled")
    fun isEnabled(): Boolean = isEnabled

    fun v(tag: String, message: String) {
        if (isEnabled) {
            Log.v(tag, message)
        }
    }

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

/*
 * Lazily builds one process-wide Coil image loader with SVG decoding, reusing that same instance
 * on every later call.
 */
package me.didit.sdk.ui.components

import android.content.Context
import coil.ImageLoader
import coil.decode.SvgDecoder

/**
 * Shared Coil ImageLoader for logo SVGs, with the SVG decoder registered.
 */
internal object LogoImageLoader {
    @Volatile
    private var instance: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        // Double-checked locking: the volatile read skips the lock once built, and the second
        // check stops racing threads from each building one.
        return instance ?: synchronized(this) {
            instance ?: ImageLoader.Builder(context.applicationContext)
                .components {
                    add(SvgDecoder.Factory())
                }
                .build()
                .also { instance = it }
        }
    }
}

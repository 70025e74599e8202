/*
 * Casts the stored source to the type its kind needs and builds a value on each call: a provided
 * value, a camera's physical request keys, a lifecycle-bound dispatcher, a Unit descriptor or, for
 * any other kind, a camera properties view. A source of the wrong type fails only when invoked.
 */
package app.camera2

import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.util.Log

import serial.UnitSerializer

import activity.DispatcherObserver
import activity.HostDispatcher
import activity.LifecycleHost
import bridge.PostedAction
import descriptor.Descriptor
import descriptor.DescriptorKind
import descriptors.DescriptorFactory
import properties.PropertiesOwner
import shared.BuilderAction
import shared.CameraMetadata
import tasks.IndexedTask
import views.CameraPropertiesView

// Builds one of several values from the source, chosen by kind.
class CameraValueSupplier(private val source: Any, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (this.kind) {
            0 -> (this.source as ProviderHolder).provider.get() as ProvidedValue
            1 -> {
                val metadata = this.source as CameraMetadata
                val cameraId = metadata.cameraId
                val cameraCharacteristics = metadata.characteristics
                // The physical camera request keys query exists from API 28, so older devices get
                // an empty set.
                if (Build.VERSION.SDK_INT < 28) {
                    emptySet<CaptureRequest.Key<*>>()
                } else {
                    try {
                        try {
                            // endSection sits in finally so the trace section is closed even when
                            // the lookup throws.
                            Trace.beginSection("Camera-" + cameraId + "#availablePhysicalCameraRequestKeys")
                            cameraCharacteristics.availablePhysicalCameraRequestKeys?.toSet() ?: emptySet<CaptureRequest.Key<*>>()
                        } finally {
                            Trace.endSection()
                        }
                    } catch (e: AssertionError) {
                        Log.w("CXCP", "Failed to getAvailablePhysicalCameraRequestKeys from Camera-$cameraId", e)
                        emptySet<CaptureRequest.Key<*>>()
                    }
                }
            }
            2 -> {
                val source = this.source as LifecycleHost
                val dispatcher = HostDispatcher(IndexedTask(source, 12))
                // The dispatcher is returned on every API level, but it is attached as a lifecycle
                // observer only from API 33.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Off the main thread, the registration is posted to the main looper, so it
                    // may happen after the dispatcher has been returned.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(PostedAction(10, source, dispatcher))
                    } else {
                        source.lifecycle.addObserver(DispatcherObserver(dispatcher, source))
                    }
                }
                dispatcher
            }
            // Unit gets a singleton descriptor with no element descriptors.
            3 -> DescriptorFactory.create("kotlin.Unit", DescriptorKind.SINGLETON, arrayOf<Descriptor>(), BuilderAction(this.source as UnitSerializer, 7))
            else -> CameraPropertiesView((this.source as PropertiesOwner).cameraProperties)
        }
    }
}

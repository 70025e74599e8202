/*
 * Packs many small zero-argument actions into one Function0: the object stores a target and a
 * switchId, and invoke picks the branch for that id, casts target to the type that branch expects
 * and runs it. A target of the wrong type for its id fails at the cast with a ClassCastException.
 * Some branches act only for their side effects and return Unit. Others return a computed value
 * such as a SavedStateHandle, a compiled Pattern, a disk cache, a directory or a list of
 * constructors. Apart from the DiskCacheSingleton shared by id 7, branches keep no state between
 * calls.
 */
package app.core

import android.content.Context
import android.os.StatFs
import android.view.inputmethod.BaseInputConnection
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import app.annotations.AnnotationSettings
import app.compose.layout.InputSession
import app.controls.ActionState
import app.deferred.LazyHolder
import app.diskcache.LruDiskCache
import app.dispatch2.Link
import app.dispatch2.NavBackStackEntry
import app.dispatch2.SavedStateFactory
import app.dispatch2.SavedStateHolder
import app.errors.ErrorTypeKind
import app.errors.ErrorTypes
import app.files.CacheDirs
import app.flags.FlagChecks
import app.gesture.GestureState
import app.gesture.IdleGesture
import app.imagecache.DiskCacheSingleton
import app.imageloader.ImageLoaderConfig
import app.input.InputAdapter
import app.javamodel.JavaClassModel
import app.javaresolve.ResolverComponents
import app.lookup.TypeLookup
import app.mapping.PlatformMapper
import app.metadata.DeserializedClass
import app.names.ClassId
import app.nodes.Holder
import app.protoflags.ProtoFlags
import app.reflect.ReflectSupport
import app.reflect.Reflector
import app.reflect.ResolutionImpl
import app.support.Scope
import app.types.ModelProvider
import app.viewinterop.AndroidViewHolder
import app.viewinterop.OnUpdateCommit
import app.viewinterop.ViewSnapshotObservers
import app.window.DeactivatableHost
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import kotlin.jvm.functions.Function0

/**
 * Ids 0 through 19 select fixed branches, and any other value falls to the last branch, which
 * treats target as a DeactivatableHost.
 */
class DispatchLambda0(
    val target: Any?,
    val switchId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (switchId) {
            0 -> {
                // Marks the step as fired on the main pass every time, and on the user playback
                // only when one exists.
                val units = (target as Host).units
                units.mainPass.stepFired = true
                units.userPlayback?.stepFired = true
                Unit
            }

            1 -> {
                val task = target as Task
                // Drops the entry stored under this task's key from the cache held by the task's
                // manager.
                task.cacheMgr.getCache().removeItem(task.cacheKey)
                Unit
            }

            2 -> {
                val st = target as ActionState
                // The callback receives the negation of isCapturing: true when no capture is in
                // progress and false while one is.
                st.onCancel.invoke(!st.isCapturing)
                Unit
            }

            3 -> {
                val entry = target as NavBackStackEntry
                // Both checks must pass before the holder is looked up: saved state must be
                // attached and the lifecycle must not be DESTROYED, otherwise an
                // IllegalStateException carrying the matching message is thrown.
                if (!entry.savedStateAttached) {
                    throw IllegalStateException("You cannot access the NavBackStackEntry's SavedStateHandle until it is added to the NavController's back stack (i.e., the Lifecycle of the NavBackStackEntry reaches the CREATED state).")
                }
                check(entry.lifecycleRegistry.state != Lifecycle.State.DESTROYED) {
                    "You cannot access the NavBackStackEntry's SavedStateHandle after the NavBackStackEntry is destroyed."
                }
                // The factory gets the entry's saved-state registry and lifecycle before the
                // provider uses it to create the holder.
                val factory = SavedStateFactory()
                factory.registry = entry.savedStateController.registry
                factory.lifecycle = entry.lifecycleRegistry
                val provider = ModelProvider(
                    entry.viewModelStore,
                    factory,
                    entry.defaultViewModelCreationExtras,
                )
                val modelClass = SavedStateHolder::class
                // Every call builds the same key from the qualified class name; a class without a
                // qualified name is rejected with IllegalArgumentException.
                val name = modelClass.qualifiedName
                    ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
                (provider.getViewModel("androidx.lifecycle.ViewModelProvider.DefaultKey:$name", modelClass) as SavedStateHolder).handle
            }

            // Returns null when the link has no non-literal regex; otherwise it compiles the
            // pattern case-insensitively, anew on each call.
            4 -> {
                (target as Link).containingRegexNonLiteral?.let {
                    Pattern.compile(it, Pattern.CASE_INSENSITIVE)
                }
            }

            5 -> {
                // Resets the gesture by writing IdleGesture into the backing MutableState.
                val st = target as GestureState
                (st.reduceGestureState as MutableState<Any?>).value = IdleGesture
                Unit
            }

            6 -> {
                (target as InputSession).onStop()
                Unit
            }

            7 -> {
                // The singleton object itself is the lock, so concurrent first calls create only
                // one LruDiskCache, and every later call returns the stored instance.
                val lock = DiskCacheSingleton
                val context = (target as ImageLoaderConfig).context
                synchronized(lock) {
                    var cache = DiskCacheSingleton.instance
                    if (cache == null) {
                        val fileSystem = FileSystem.SYSTEM
                        val io = Dispatchers.IO
                        // A null cacheDir aborts with IllegalStateException; mkdirs makes sure the
                        // parent exists before the subdirectory is taken from it.
                        val cacheDir = context.cacheDir ?: throw IllegalStateException("cacheDir == null")
                        cacheDir.mkdirs()
                        val file = CacheDirs.subdirectoryOf(cacheDir)
                        val directory: Path? = file.toOkioPath()
                        checkNotNull(directory) { "directory == null" }
                        var maxSize = 10485760L
                        try {
                            val dir = directory.toFile()
                            dir.mkdir()
                            // Worked size: a 64 GB volume gives about 1.28 GB at 2%, capped to
                            // 262144000, while a 256 MB volume gives about 5 MB, raised to
                            // 10485760.
                            val stats = StatFs(dir.absolutePath)
                            // 2% of the volume, kept between 10 MB and 250 MB
                            maxSize = (0.02 * stats.blockCountLong * stats.blockSizeLong).toLong()
                                .coerceIn(10485760L, 262144000L)
                        } catch (e: Exception) {
                            // keeps the default size when the volume can't be queried
                        }
                        // The cache uses the IO dispatcher and the system file system, and it is
                        // stored in the singleton before the lock is released.
                        cache = LruDiskCache(maxSize, io, fileSystem, directory)
                        DiskCacheSingleton.instance = cache
                    }
                    cache
                }
            }

            8 -> {
                val context = target as Context
                // Same null check and mkdirs as id 7, but it returns the cache directory itself
                // without choosing a subdirectory or building a cache.
                val cacheDir = context.cacheDir ?: throw IllegalStateException("cacheDir == null")
                cacheDir.mkdirs()
                cacheDir
            }

            // Returns the target unchanged, only cast to ArrayList.
            9 -> target as ArrayList<*>
            10 -> {
                val descriptor = target as DeserializedClass
                val context = descriptor.context
                // Only constructors whose proto flags have IS_SECONDARY set are kept, and each one
                // is loaded through the member loader.
                val secondaryConstructors = descriptor.classProto.constructorList
                    .filter { FlagChecks.isSet(ProtoFlags.IS_SECONDARY, it.flags, "IS_SECONDARY.get(it.flags)") }
                    .map { context.memberLoader.loadConstructor(it, false) }
                // The primary constructor comes first when present, and constructors supplied by
                // extraParts are placed ahead of all declared ones in the result.
                val declared = listOfNotNull(descriptor.primaryConstructor()) + secondaryConstructors
                context.components.extraParts.constructorsFor(descriptor) + declared
            }

            11 -> (target as LazyHolder).provider.provide()
            12 -> BaseInputConnection((target as InputAdapter).inputTarget, false)

            13 -> ReflectSupport.forDescriptor((target as Reflector).descriptor)

            14 -> {
                val resolution = target as ResolutionImpl
                // compute is given the resolution's own seed and a null second argument.
                resolution.compute(resolution.seed(), null)
            }

            15 -> {
                val lookup = target as TypeLookup
                lookup.module.find(lookup.key).toType()
            }

            16 -> {
                val host = target as AndroidViewHolder
                // Reads are observed only when an update block exists, the holder is attached to a
                // window and it is still the view's parent; otherwise nothing is registered.
                if (host.hasUpdateBlock && host.isAttachedToWindow && host.view.parent === host) {
                    ViewSnapshotObservers.of(host).observeReads(host, OnUpdateCommit, host.update)
                }
                Unit
            }

            17 -> {
                val settings = target as AnnotationSettings
                // The array always starts with the global level description and gains a second,
                // under-migration: prefixed entry only when a migration level is set, so it has
                // one or two elements.
                val parts = ArrayList<String>()
                parts.add(settings.globalLevel.description)
                val migrationLevel = settings.migrationLevel
                if (migrationLevel != null) {
                    parts.add("under-migration:" + migrationLevel.description)
                }
                parts.toTypedArray()
            }

            18 -> {
                val scope = target as Scope
                val fqName = scope.fqName()
                val javaAnnotation = scope.javaAnnotation
                val resolution = scope.resolution
                // Without a fully qualified name, an error type of kind
                // NOT_FOUND_FQNAME_FOR_JAVA_ANNOTATION is returned, carrying the annotation's
                // string form.
                if (fqName == null) {
                    ErrorTypes.createErrorType(ErrorTypeKind.NOT_FOUND_FQNAME_FOR_JAVA_ANNOTATION, javaAnnotation.toString())
                } else {
                    val components = resolution.components as ResolverComponents
                    val lookupComponents = resolution.components as ResolverComponents
                    // Three sources are tried in order: the platform mapping against the module
                    // built-ins, then the resolver on the annotation's Java class, then the last
                    // call with a top-level ClassId for the name; the first non-null descriptor
                    // supplies the default type.
                    val descriptor = PlatformMapper.mapJavaClass(fqName, components.module.builtIns())
                        ?: lookupComponents.resolverHolder.resolver.resolveClass(
                            JavaClassModel(javaAnnotation.annotation.annotationClass.java),
                        )
                        ?: org.slf4j.helpers.k_2.S(
                            lookupComponents.module,
                            ClassId.topLevel(fqName),
                            lookupComponents.deserialization.components().notFoundClasses,
                        )
                    descriptor.defaultType()
                }
            }

            19 -> (target as Holder).computeValue()
            else -> {
                // k is called only if the host was not visible before deactivation, and a null
                // context skips the call.
                val host = target as DeactivatableHost
                if (!(host.wasVisibleBeforeDeactivation as MutableState<Boolean>).value) {
                    host.context?.k()
                }
                Unit
            }
        }
    }
}

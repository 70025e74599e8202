/*
 * Implements a zero-argument function whose invoke branches on an integer kind and casts one
 * stored target to the type that branch expects, so one class can stand in for many small lambdas.
 * Most branches are short reads or predicates over the target. The largest branch decodes an image
 * in two BitmapFactory passes: the first reads bounds and mime type, and the second decodes pixels
 * with a sample size and density chosen from the requested size and the EXIF rotation or flip.
 * Other branches build a reflective caller from a function's mapped JVM signature, probe
 * window-extension classes for expected public methods, and map a retention enum argument to an
 * annotation value. A target that does not match its kind's expected type fails with a
 * ClassCastException only when invoke runs.
 */
package app.dispatch2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.inputmethod.BaseInputConnection
import androidx.compose.foundation.lazy.layout.F_2
import androidx.compose.runtime.A1_2
import androidx.compose.runtime.n0_2
import annotations.HasAnnotations
import bitmaputil.isHardwareConfig
import builtins.StandardTypeNames
import callbacks.Callback
import calls.AnnotationCaller
import calls.BoundInstanceMethodCaller
import calls.BoundJvmStaticCaller
import calls.BoundStaticCaller
import calls.CallMode
import calls.CallOrigin
import calls.Caller
import calls.InstanceMethodCaller
import calls.JvmStaticCaller
import calls.StaticCaller
import callsupport.CallerSupport
import constants.EnumConstantValue
import deserialized.DeserializedClass
import exif.ExifReader
import imagedecode.BitmapDecoder
import imagedecode.CatchingSource
import imagedecode.DecodeResult
import imagedecode.ExifData
import imagedecode.ExifInputStream
import imagedecode.ExifMimeTypes
import imagedecode.ExifPolicy
import imagedecode.ExifTransforms
import imagedecode.ResourceMetadata
import imagesize.ImageSize
import imagesize.ScaleMode
import imageutil.dimensionToPx
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import javaannotations.AnnotationArgumentNames
import javaannotations.RetentionDescriptor
import javaannotations.RetentionMappings
import javastructure.EnumArgument
import kotlinx.coroutines.CoroutineScope
import mathutil.roundToNearestInt
import names.ClassIdentifier
import names.Identifier
import nodes.NodeElement
import okio.buffer
import pager.PagerController
import reflectimpl.CallableImpl
import reflectimpl.ClassImpl
import reflectimpl.ConstructorSignature
import reflectimpl.FakeAnnotationConstructorSignature
import reflectimpl.FunctionImpl
import reflectimpl.FunctionSignature
import reflectimpl.JavaConstructorSignature
import reflectimpl.JavaMethodSignature
import reflectimpl.JvmSignature
import reflectimpl.ParameterImpl
import reflectimpl.PropertyAccessor
import reflectimpl.PropertyGetter
import reflectimpl.PropertyImpl
import reflectimpl.ReflectConstants
import reflectimpl.ReflectionError
import reflectimpl.SignatureMapper
import reflectimpl.TypeParameterImpl
import reflectutil.doesReturn
import retention.RetentionKind
import runtimeext.CoroutineContexts
import runtimeext.SchedulerState
import scrollstate.ScrollPosition
import snapshotstate.ValueTracker
import textinput.TextInputHost
import windowextensions.ExtensionsLoader
import windowlayout.FoldingFeatureChecker

/** Runs one of several merged lambda bodies, selected by [kind], against [target]. */
class ResultDispatcher(
  val target: Any?, 
  val kind: Int 
) : Function0<Any?> {

  /**
   * Wraps a plain function as kind 9, whose branch calls it and discards its result, so invoke
   * returns Unit.
   */
  constructor(function: Function0<*>) : this(function, kind = 9) {}

  override fun invoke(): Any? {
    return when (this.kind) {
    // Yields the second element of the pair held in the link's value, or null when that value is
    // null.
    0 -> ((target as Link).fragmentArgsAndPattern.value as Pair<*, *>?)?.second as String?
    1 -> (target as ScrollPosition).offset() > 0.0f
    // Keeps only back stack entries whose destination navigator name is exactly "composable".
    2 -> ((target as A1_2<*>).value as List<*>).filter {
      (it as BackStackEntry).destination.navigatorName == "composable"
    }
    3 -> {
      (target as Callback).invoke()
      Unit
    }
    // The false argument tells BaseInputConnection that the view is not a full editor.
    4 -> BaseInputConnection(
      (target as TextInputHost).view,
      false,
    )
    // Decodes the image twice from one buffered source: a peeked bounds-only pass, then a real
    // pass configured from what the first pass reported.
    5 -> {
      val decoder = this.target as BitmapDecoder
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      val decodeOptions = decoder.options
      val imageInput = decoder.source
      // The checks of safeSource.exception after each read rethrow whatever the wrapper has
      // stored, so a read failure surfaces as that exception rather than as a missing result.
      val safeSource = CatchingSource(imageInput.source())

      // The bounds and EXIF reads use peek, which does not consume bytes, so the final decode
      // still starts at the first byte.
      val bufferedSource = safeSource.buffer()

      // Read the image's bounds and mime type without decoding its pixels.
      BitmapFactory.decodeStream(bufferedSource.peek().inputStream(), null, options)
      (safeSource.exception as Exception?)?.let { throw it }
      // Turning bounds-only mode off keeps the outWidth, outHeight, outMimeType and outConfig
      // values from the first pass for use below.
      options.inJustDecodeBounds = false

      val outMimeType = options.outMimeType
      // RESPECT_PERFORMANCE reads EXIF only when a mime type was found and is in the supported
      // set, while RESPECT_ALL reads it for every image.
      val readExif = when (decoder.exifOrientationPolicy) {
        ExifPolicy.RESPECT_PERFORMANCE -> outMimeType != null && ExifMimeTypes.SUPPORTED.contains(outMimeType)
        ExifPolicy.IGNORE -> false
        ExifPolicy.RESPECT_ALL -> true
      }

      val exifData: ExifData = if (readExif) {
          // Read the orientation from the EXIF data.
          val stream = bufferedSource.peek().inputStream()
          val exif = ExifReader(ExifInputStream(stream))
          val orientation = exif.getIntAttribute(1, "Orientation")

          // The code treats orientations 2, 4, 5 and 7 as flipped, and takes the rotation
          // separately from rotationDegrees.
          val flipped = (orientation == 2 || orientation == 7 || orientation == 4 || orientation == 5)
          val rotationDegrees = exif.rotationDegrees()

          ExifData(flipped, rotationDegrees)
      } else {
          // Otherwise don't apply EXIF metadata.
          ExifData.NONE
      }

      // Read the rotated and flipped state.
      val rotationDegrees = exifData.rotationDegrees
      val flipped = exifData.isFlipped

      (safeSource.exception as Exception?)?.let { throw it }

      options.inMutable = false

      // inPreferredColorSpace exists only from API 26, and a null color space leaves the platform
      // default in place.
      if (Build.VERSION.SDK_INT >= 26) {
        decodeOptions.colorSpace?.let { options.inPreferredColorSpace = it }
      }

      options.inPremultiplied = decodeOptions.premultiplied

      var config: Bitmap.Config? = decodeOptions.config
      // Forcibly disable hardware bitmaps if we need to perform transformations on the bitmap.
      if ((flipped || rotationDegrees > 0) && (config == null || isHardwareConfig(config))) {
        config = Bitmap.Config.ARGB_8888
      }
      // Use RGB_565 for JPEG images when that is allowed.
      if (decodeOptions.allowRgb565 && config == Bitmap.Config.ARGB_8888 && options.outMimeType == "image/jpeg") {
        config = Bitmap.Config.RGB_565
      }
      // When the first pass reported RGBA_F16 on API 26 or later, that config is kept unless
      // hardware was requested, overriding the RGB_565 or ARGB_8888 choice above.
      options.inPreferredConfig = when {
        Build.VERSION.SDK_INT >= 26 && options.outConfig == Bitmap.Config.RGBA_F16 && config != Bitmap.Config.HARDWARE -> Bitmap.Config.RGBA_F16
        else -> config
      }

      val metadata = imageInput.metadata()
      val size = decodeOptions.size
      val context = decodeOptions.context
      if (metadata is ResourceMetadata && size == ImageSize.ORIGINAL) {
        // Decode a resource at its own density when the original size is requested.
        options.inSampleSize = 1
        options.inScaled = true
        options.inDensity = metadata.density
        options.inTargetDensity = context.resources.displayMetrics.densityDpi
      } else if (options.outWidth <= 0 || options.outHeight <= 0) {
        // Set the inSampleSize to 1 to decode the full image if we don't have its dimensions.
        options.inSampleSize = 1
        options.inScaled = false
      } else {
        // Fit the image and calculate the inSampleSize to minimize the amount of memory allocated.
        val srcWidth: Int
        val srcHeight: Int
        // A 90 or 270 degree rotation swaps the axes, so the source dimensions are taken as they
        // will appear after rotating.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
          srcWidth = options.outHeight
          srcHeight = options.outWidth
        } else {
          srcWidth = options.outWidth
          srcHeight = options.outHeight
        }

        val scale = decodeOptions.scale
        val dstWidth = if (size == ImageSize.ORIGINAL) srcWidth else dimensionToPx(size.width, scale)
        val dstHeight = if (size == ImageSize.ORIGINAL) srcHeight else dimensionToPx(size.height, scale)

        // highestOneBit rounds each ratio down to a power of two. For example, a 4000 by 3000
        // source with a 1000 by 1000 target gives ratios 4 and 2, so FILL samples by 2 and FIT
        // samples by 4.
        val widthRatio = Integer.highestOneBit(srcWidth / dstWidth)
        val heightRatio = Integer.highestOneBit(srcHeight / dstHeight)
        var sampleSize = when (scale) {
          ScaleMode.FILL -> minOf(widthRatio, heightRatio)
          ScaleMode.FIT -> maxOf(widthRatio, heightRatio)
        }
        // A destination larger than the source makes a ratio zero, so the sample size is clamped
        // to 1.
        if (sampleSize < 1) {
          sampleSize = 1
        }
        options.inSampleSize = sampleSize

        // These give the scale still needed after sampling. With FIT at sample 4, the 4000 by 3000
        // source becomes 1000 by 750, giving scales 1.0 and 1.333, and minOf picks 1.0, so no
        // density scaling is set.
        val widthScale = dstWidth / (srcWidth / sampleSize.toDouble())
        val heightScale = dstHeight / (srcHeight / sampleSize.toDouble())
        var scaleFactor = when (scale) {
          ScaleMode.FILL -> maxOf(widthScale, heightScale)
          ScaleMode.FIT -> minOf(widthScale, heightScale)
        }
        // When inexact sizes are allowed, the decoder never upscales past the sampled size.
        if (decodeOptions.allowInexactSize && scaleFactor > 1.0) {
          scaleFactor = 1.0
        }

        // BitmapFactory scales by inTargetDensity over inDensity, so one side is pinned at
        // Int.MAX_VALUE and the other is derived from the factor. For example, FILL at sample 2
        // gives scales 0.5 and 0.667, so the target density becomes about two thirds of
        // Int.MAX_VALUE.
        options.inScaled = scaleFactor != 1.0
        if (options.inScaled) {
          if (scaleFactor > 1) {
            options.inDensity = roundToNearestInt(Int.MAX_VALUE / scaleFactor)
            options.inTargetDensity = Int.MAX_VALUE
          } else {
            options.inDensity = Int.MAX_VALUE
            options.inTargetDensity = roundToNearestInt(Int.MAX_VALUE * scaleFactor)
          }
        }
      }

      // use closes the buffered source after the pixel decode, whether that decode succeeds or
      // throws.
      val outBitmap = bufferedSource.use {
          BitmapFactory.decodeStream(it.inputStream(), null, options)
      }

      (safeSource.exception as Exception?)?.let { throw it }

        val bitmap = outBitmap ?: error("BitmapFactory returned a null bitmap. Often this means BitmapFactory could not decode the image data read from the input source (e.g. network, disk, or memory) as it's not encoded as a valid image format.")
        // Setting the bitmap density to the display's density keeps BitmapDrawable from rescaling
        // it as if it came from another density.
        bitmap.density = context.resources.displayMetrics.densityDpi

        // Rotate or flip the bitmap if requested.

        val finalBitmap = if (flipped || rotationDegrees > 0) {
            // Flip and rotation both pivot on the bitmap's center, so the mapped bounds can start
            // at negative coordinates, which the translation below shifts back to the origin.
            val matrix = Matrix()
            val cx = bitmap.width / 2f
            val cy = bitmap.height / 2f

            // Build the matrix.
            if (flipped) matrix.postScale(-1f, 1f, cx, cy)
            if (rotationDegrees > 0) matrix.postRotate(rotationDegrees.toFloat(), cx, cy)

            // Update the bounds to fit the entire rotated and flipped bitmap.
            val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            matrix.mapRect(bounds)

            // Translate the matrix, so the top left corner is still at 0x0.
            if (bounds.left != 0f || bounds.top != 0f) matrix.postTranslate(-bounds.left, -bounds.top)

            // Create and draw the resulting bitmap.
            val dstWidth = if (rotationDegrees == 90 || rotationDegrees == 270) bitmap.height else bitmap.width
            val dstHeight = if (rotationDegrees == 90 || rotationDegrees == 270) bitmap.width else bitmap.height

            // The new bitmap keeps the source config, or ARGB_8888 when that config is null, and
            // the source is recycled once it has been drawn.
            val newBitmap = Bitmap.createBitmap(dstWidth, dstHeight, bitmap.config ?: Bitmap.Config.ARGB_8888)
            Canvas(newBitmap).drawBitmap(bitmap, matrix, ExifTransforms.PAINT)
            bitmap.recycle()

            newBitmap
        } else {
            bitmap
        }

        val drawable = BitmapDrawable(context.resources, finalBitmap)

        // The flag is true when the image was subsampled or density-scaled, so it is not at its
        // full source size.
        DecodeResult(
          drawable,
          options.inSampleSize > 1 || options.inScaled,
        )
    }
    6 -> {
      val tracker = (target as ValueTracker)
      // Pairs the tracker's current() result with the value held in latest, reading them in that
      // order.
      tracker.current() to tracker.latest.value
    }

    7 -> (target as PagerController).run {
      // True only when the pager has at least one item and is not blocked.
      !(items.itemCount() == 0 || isBlocked())
    }

    8 -> (target as DeserializedClass).run {
      context.components.extraMembers.forClass(classDescriptor).o0()
    }

    9 -> {
      (target as Function0<*>)()
      Unit
    }
    10 -> {
      val callable = target as CallableImpl
      // Wraps each of the descriptor's type parameters with this callable as owner, keeping their
      // order.
      callable.descriptor().typeParameters
        .map { TypeParameterImpl(callable, it) }
    }

    11 -> {
      val classImpl = target as ClassImpl
      // Anonymous classes and local class identifiers both give null; any other class gives the
      // short name of its class identifier.
      when {
        classImpl.jClass.isAnonymousClass -> null
        else -> classImpl.classId().let { if (it.isLocal) null else it.shortName().asString() }
      }
    }
    // Builds a caller for a reflected function: it maps the descriptor to a JVM signature,
    // resolves a constructor or method, and then picks a caller by staticness, the JVM_STATIC
    // annotation and binding.
    12 -> {
      val function = target as FunctionImpl
      val boundReceiver = function.boundReceiver
      val container = function.container

      val signature = SignatureMapper.mapSignature(function.descriptor())

      val member: Any? = when (signature) {
          is ConstructorSignature -> {
            // An annotation constructor returns an AnnotationCaller at once, built from the
            // container class and the parameter names and called positionally. The !! fails on a
            // parameter without a name.
            if (function.isAnnotationConstructor()) {
              return AnnotationCaller(
                container.jClass(),
                function.parameters.map { (it as ParameterImpl).name!! },
                CallMode.POSITIONAL_CALL,
                CallOrigin.KOTLIN,
              )
            }
            val desc = signature.memberSignature.desc
            val jClass = container.jClass()
            val parameterTypes = container.loadParameterTypes(desc)
            // A missing constructor yields null, which reaches the else branch below and throws
            // ReflectionError naming the descriptor.
            try {
              jClass.getDeclaredConstructor(*parameterTypes.toTypedArray())
            } catch (e: NoSuchMethodException) {
              null
            }
          }
          is FunctionSignature -> {
            val memberSignature = signature.memberSignature
            container.findMethodBySignature(memberSignature.name, memberSignature.desc)
          }
          is JavaMethodSignature -> signature.method
          is FakeAnnotationConstructorSignature -> {
            val methods = signature.methods
            // A fake annotation constructor from Java also returns early, using the annotation's
            // methods both for the parameter names and as the members to call.
            return AnnotationCaller(
              container.jClass(),
              methods.map { it.name },
              CallMode.POSITIONAL_CALL,
              CallOrigin.JAVA,
              methods,
            )
          }
          is JavaConstructorSignature -> signature.constructor
      }

      // Static methods without JVM_STATIC get plain static callers, and the bound form carries the
      // coerced receiver. Annotated statics get JvmStatic callers, whose bound form takes no
      // receiver here. Non-static methods get instance callers.
      val caller: Caller = when (member) {
        is Constructor<*> -> FunctionImpl.createConstructorCaller(function, member, function.descriptor(), false)
        is Method -> {
          when {
            Modifier.isStatic(member.modifiers) -> {
              if ((function.descriptor() as HasAnnotations).annotations.findAnnotation(ReflectConstants.JVM_STATIC) == null) {
                when {
                  function.isBound() -> BoundStaticCaller(member, CallerSupport.coerceReceiver(boundReceiver, function.descriptor()))
                  else -> StaticCaller(member)
                }
              } else {
                when {
                  function.isBound() -> BoundJvmStaticCaller(member)
                  else -> JvmStaticCaller(member)
                }
              }
            }
            function.isBound() -> BoundInstanceMethodCaller(member, CallerSupport.coerceReceiver(boundReceiver, function.descriptor()))
            else -> InstanceMethodCaller(member)
          }
        }
        else -> throw ReflectionError("Could not compute caller for function: ${function.descriptor()} (member = $member)")
      }
      // Wrapping happens last, so value-class handling applies to whichever caller was chosen
      // above.
      CallerSupport.wrapValueClassAware(caller, function.descriptor(), false)
    }
    13 -> PropertyGetter(target as PropertyImpl)
    14 -> JvmSignature.computeCaller(target as PropertyAccessor, false)
    15 -> ((target as n0_2<*>).value as Function0<*>).invoke() as F_2
    16 -> {
      // True only when the provider class declares a public getWindowExtensions returning the
      // WindowExtensions class. A missing class or method throws instead of returning false.
      val extensionsLoader = target as ExtensionsLoader
      val providerClass = extensionsLoader.loader.loadClass("androidx.window.extensions.WindowExtensionsProvider")
      val getExtensionsMethod = providerClass.getDeclaredMethod("getWindowExtensions")
      val extensionsClass = extensionsLoader.loader.loadClass("androidx.window.extensions.WindowExtensions")
      getExtensionsMethod.returnType == extensionsClass && getExtensionsMethod.modifiers.let(Modifier::isPublic)
    }

    17 -> {
      val checker = target as FoldingFeatureChecker

      // True only when getBounds returns Rect, getType and getState return Int, and all three are
      // public. A missing class or method throws.
      val foldingFeatureClass = checker.loader.loadClass("androidx.window.extensions.layout.FoldingFeature")
      val getBounds = foldingFeatureClass.getMethod("getBounds")
      val getType = foldingFeatureClass.getMethod("getType")
      val getState = foldingFeatureClass.getMethod("getState")

      with(checker) {
                val b1 = (getBounds.doesReturn(Rect::class) && getBounds.modifiers.let(Modifier::isPublic) &&
                getType.doesReturn(Int::class) && getType.modifiers.let(Modifier::isPublic) &&
                getState.doesReturn(Int::class) && getState.modifiers.let(Modifier::isPublic))
          b1
      }
    }

    18 -> {
      // A retention argument that is not an enum, or whose name has no entry in retentionByName,
      // leaves the resulting map empty.
      val argument = (target as RetentionDescriptor).argument as? EnumArgument
      val retention = if (argument != null) {
        (RetentionMappings.retentionByName as Map<*, *>)[Identifier.of(argument.value.name).asString()] as RetentionKind?
      } else {
        null
      }
      // The found retention is rebuilt as an enum constant of the standard annotation retention
      // type, using the same name.
      val retentionValue = if (retention != null) {
        EnumConstantValue(
          ClassIdentifier.topLevel(StandardTypeNames.ANNOTATION_RETENTION),
          Identifier.of(retention.name),
        )
      } else {
        null
      }
      retentionValue?.let { mapOf(AnnotationArgumentNames.RETENTION_VALUE to it) } ?: emptyMap<Any, Any>()
    }

    19 -> CoroutineContexts.fromContext((target as CoroutineScope).coroutineContext)
    20 -> {
     (target as SchedulerState).scheduled = false
     Unit
    }
    else -> !(target as NodeElement).isReleased()
    }
  }
}

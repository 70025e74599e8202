/*
 * Groups Compose building blocks for the sign-in screens with standalone helpers that share no
 * state. The composables show a copyable account address, an icon-and-text info block, a network
 * warning with a button, and a search field whose look follows the focus flag held in SearchState.
 * The other helpers hash byte data with SHA-256, read typed parcelables across API levels, turn
 * theme attributes into ints or motion interpolators, build JVM member keys, detect certain
 * chipsets, pad BigIntegers to fixed-width bytes and fill a Google sign-in request bundle.
 */
package app.signin

import account.AccountData
import android.animation.TimeInterpolator
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.animation.AnimationUtils
import android.view.animation.PathInterpolator
import androidx.annotation.AttrRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import com.google.android.material.resources.MaterialAttributes
import com.valtatix.sign.engine.model.tvf.NearSignTransaction.BufferData
import components.RoundedSurface
import encoding.encodeBytes
import icons.CopyIcon
import java.lang.reflect.Method
import java.math.BigInteger
import java.util.Arrays
import kotlin.reflect.jvm.internal.impl.builtins.jvm.JavaToKotlinClassMap
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.load.kotlin.TypeMappingConfigurationImpl
import kotlin.reflect.jvm.internal.impl.load.kotlin.computeInternalName
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.fqNameSafe
import kotlin.reflect.jvm.internal.impl.resolve.jvm.JvmClassName
import kotlinx.coroutines.flow.asStateFlow
import modifiers.tappable
import org.bouncycastle.crypto.digests.SHA256Digest
import sd.v0_2
import search.SearchState
import spacing.VerticalSpacer
import theme.AppTheme
import ud.g_2

// ---------------- UI Helpers ----------------

/* ---------- Address Row ---------- */
@Composable
fun showAccountAddress(accountData: AccountData) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        val clipboardManager = LocalClipboardManager.current
        var address = accountData.blockchainResult?.text
        // With no blockchainResult text the address is shortened, so "abcdefgh1234" shows as
        // "abcd...1234", while an address of eight characters or fewer repeats characters, such as
        // "abcdef" becoming "abcd...cdef".
        if (address == null) {
            // shortened form: first and last four characters
            address = accountData.address.take(4) + "..." + accountData.address.takeLast(4)
        }
        Text(
            text = address,
            style = AppTheme.typography.labelStyle,
        )
        CopyIcon(
            modifier = Modifier
                .padding(10.dp)
                .size(16.dp)
                .tappable {
                    // The full accountData.address is always copied, even when the row shows the
                    // blockchainResult text or the shortened form.
                    clipboardManager.setText(AnnotatedString(accountData.address))
                }
        )
    }
}

/* ---------- Info Section ---------- */
@Composable
fun showInfoSection(title: String, body: String, assets: List<Int>) {
    Column(modifier = Modifier
        .fillMaxWidth(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row {
            // Images are drawn one per resource id, in list order, each 60dp wide plus 5dp of
            // padding on both sides. An empty list gives an empty row, but the 20dp spacer below
            // is still added.
            assets.forEach {
                Image(
                    painter = painterResource(id = it),
                    contentDescription = null,
                    modifier = Modifier.padding(horizontal = 5.dp).size(60.dp),
                )
            }
        }
        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.titleStyle,
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = body,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.bodyStyle.copy(color = AppTheme.colors.text.secondary),
        )
    }
}

/* ---------- Warning Section ---------- */
@Composable
fun showUnsupportedNetworksWarning(onClick: () -> Unit) {
    Divider()
    VerticalSpacer(12.dp)
    Text(
        text = "Your connected wallet may not support some of the networks available for this dApp",
        modifier = Modifier.padding(horizontal = 12.dp),
        textAlign = TextAlign.Center,
        style = AppTheme.typography.warningStyle.copy(
            color = AppTheme.colors.text.tertiary,
        ),
    )
    VerticalSpacer(12.dp)
    showIconButton(onClick)
}

/* ---------- Search Bar ---------- */
@Composable
fun showSearchField(searchState: SearchState) {
    // remember keeps one FocusRequester across recompositions, so the requester attached to the
    // field stays the same object.
    val focusRequester = remember { FocusRequester() }
    val localFocus = LocalFocusManager.current
    val state by searchState.state.asStateFlow().collectAsState()

    // While focused, the field gets accent background and border colours. When unfocused, the
    // border uses the same colour as the background, so no outline shows.
    val bgColor = if (searchState.state.value.focused)
        AppTheme.colors.accentBackground
    else AppTheme.colors.neutralBackground

    val borderColor = if (searchState.state.value.focused)
        AppTheme.colors.accent
    else AppTheme.colors.neutralBackground

    BasicTextField(
        value = state.text,
        onValueChange = searchState::onSearchValueChange,
        modifier = Modifier
            .height(40.dp)
            .background(bgColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .onFocusChanged { searchState.onFocusChange(it.isFocused) }
            .focusRequester(focusRequester),
        singleLine = true,
        textStyle = AppTheme.typography.titleStyle.copy(
            color = AppTheme.colors.text.primary,
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = {
                localFocus.clearFocus()
            }
        ),
        cursorBrush = SolidColor(AppTheme.colors.accent),
        decorationBox = { innerTextField -> innerTextField() },
    )
}

@Composable
fun showIconButton(onClick: () -> Unit) {
    // RoundedCornerShape(70) is a percentage of the shape's size. The IconButton has empty
    // content, so the surface shows only a tappable area.
    RoundedSurface(RoundedCornerShape(70)) {
        IconButton(onClick = onClick) {}
    }
}

@JvmField
var reflectedClass: Class<*>? = null
@JvmField
var reflectedMethod: Method? = null
@JvmField
var reflectedSetMethod: Method? = null
@JvmField
var reflectedInvokeMethod: Method? = null

/**
 * Turns BufferData.data into bytes and returns the SHA-256 of those bytes, encoded through
 * encodeBytes. A list is read in order. A map is sorted by its keys parsed as integers, so keys
 * "10" and "2" give the order 2, 10. A non-numeric key throws NumberFormatException, and gaps in
 * the indices are simply not present. Each number keeps only its low 8 bits, so 255 becomes -1 and
 * 256 becomes 0. Any other element or container type throws IllegalArgumentException.
 */
fun digestDataBytes(bufferData: BufferData): String {
    val dataValue = bufferData.data
    val bytes: ByteArray = when (dataValue) {
        is List<*> -> dataValue.map { value ->
            when (value) {
                is Number -> value.toInt().toByte()
                else -> throw IllegalArgumentException("Invalid number type: ${value?.javaClass}")
            }
        }.toByteArray()

        is Map<*, *> -> dataValue.entries
            .sortedWith(compareBy { it.key.toString().toInt() })
            .map { entry ->
                when (entry.value) {
                    is Number -> (entry.value as Number).toInt().toByte()
                    else -> throw IllegalArgumentException("Invalid number type: ${entry.value?.javaClass}")
                }
            }
            .toByteArray()

        else -> throw IllegalArgumentException("Unsupported data format: ${dataValue.javaClass}")
    }
    var bt = SHA256Digest();
    // digestSize is 32 for SHA-256. doFinal writes the hash into this buffer and resets the
    // digest.
    val digest = ByteArray(bt.digestSize)
    bt.update(bytes, 0, bytes.size);
    bt.doFinal(digest, 0)
    return encodeBytes(digest)
}

fun toRequirementSet(table: v0_2): g_2 {
    // An empty table.b yields the g_2.b value instead of building a new g_2.
    if (table.b.size == 0){
        return g_2.b
    }else{
        return g_2(table.b)
    }
}

/**
 * On API 34 and higher, the typed getter does the class check itself. Below that, the untyped
 * getter is followed by isInstance, so a value of the wrong type returns null instead of failing
 * later with a cast error. A missing key returns null on both paths.
 */
fun getParcelableCompat(bundle: Bundle, key: String, clazz: Class<*>): Any? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        bundle.getParcelable(key, clazz)
    } else {
        val parcelable: android.os.Parcelable? = bundle.getParcelable(key)
        if (clazz.isInstance(parcelable)) {
            parcelable
        } else {
            null
        }
    }
}

fun parseControlPoint(controlPoints: Array<String>, index: Int): Float {
    val value = controlPoints[index].toFloat()
    // The inclusive range applies to all four points, the y values included, so "1.2" is rejected
    // and "1.0" is accepted. A non-numeric string fails earlier, inside toFloat.
    require(value in 0f..1f) {
        "Motion easing control point value must be between 0 and 1; instead got: $value"
    }
    return value
}

fun resolveIntAttribute(context: Context, @AttrRes attr: Int, defaultValue: Int): Int {
    val typedValue = MaterialAttributes.resolve(context, attr)
    // Only a decimal integer attribute is used. An attribute that does not resolve, or that has
    // any other type, such as hex or dimension, falls back to defaultValue.
    val value = typedValue?.takeIf { it.type == TypedValue.TYPE_INT_DEC }?.data ?: defaultValue
    return value
}
fun resolveInterpolator(context: Context, @AttrRes attr: Int, defaultValue: TimeInterpolator): TimeInterpolator {
    val typedValue = TypedValue()
    val isResolved = context.theme.resolveAttribute(attr, typedValue, true)
    // Resolution follows references (resolveRefs is true), so an attribute that is missing from
    // the theme returns defaultValue, and any resolved value that is not a string throws.
    if (!isResolved) return defaultValue
    return if (typedValue.type != TypedValue.TYPE_STRING) {
        throw IllegalArgumentException(
            "Motion easing theme attribute must be an " +
                    "@interpolator resource for ?attr/motionEasing*Interpolator attributes or a " +
                    "string for ?attr/motionEasing* attributes."
        )
    } else {
        val easing = typedValue.string.toString()
        if (easing.hasFunctionSyntax("cubic-bezier") || easing.hasFunctionSyntax("path")) {
            if (easing.hasFunctionSyntax("cubic-bezier")) {
                // Removes "cubic-bezier(" and the final ")". For "cubic-bezier(0.2,0,0,1,)" the
                // split gives five pieces, and dropLastWhile removes the trailing empty one, which
                // leaves the required 4.
                val cubicBezierControlPoints = easing.substring(
                    "cubic-bezier".length + 1,
                    easing.length - 1
                ).split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                require(cubicBezierControlPoints.size == 4) {
                    "Motion easing theme attribute must have 4 control points if using bezier curve format; "+
                            "instead got: " + cubicBezierControlPoints.size
                }
                val x1 = parseControlPoint(cubicBezierControlPoints, 0)
                val y1 = parseControlPoint(cubicBezierControlPoints, 1)
                val x2 = parseControlPoint(cubicBezierControlPoints, 2)
                val y2 = parseControlPoint(cubicBezierControlPoints, 3)
                PathInterpolator(x1, y1, x2, y2)
            } else if (easing.hasFunctionSyntax("path")) {
                // Removes "path(" and the final ")", leaving raw SVG-style path data for
                // PathParser.
                val path = easing.substring(
                    "path".length + 1,
                    easing.length - 1
                )
                val androidPath = android.graphics.Path()
                val nodes = PathParser.createNodesFromPathData(path)
                try {
                    // Parse failures are rethrown with the offending path text added to the
                    // message, and the cause is kept.
                    PathParser.PathDataNode.nodesToPath(nodes, androidPath)
                } catch (e: RuntimeException) {
                    throw java.lang.RuntimeException("Error in parsing $path", e)
                }
                PathInterpolator(androidPath)
            } else {
                throw IllegalArgumentException("Invalid motion easing type: $easing")
            }
        } else {
            // A string without either function form is loaded as an interpolator resource through
            // the resourceId that resolveAttribute filled in.
            AnimationUtils.loadInterpolator(context, typedValue.resourceId)
        }
    }
}

/**
 * Needs both the exact "name(" prefix and a trailing ")", so "path(M0 0)" matches "path", while
 * "path M0 0" and "cubic-bezier(0,0,1,1" do not.
 */
fun String.hasFunctionSyntax(name: String) = startsWith("$name(") && endsWith(")")

/**
 * Builds "<internal class name>.<jvmDescriptor>". Kotlin classes that map to Java classes use the
 * Java internal name, so kotlin.String with "length()I" gives "java/lang/String.length()I". All
 * other classes take their name from computeInternalName.
 */
fun buildJvmMemberKey(classDescriptor: ClassDescriptor, jvmDescriptor: String): String {
    val fqNameUnsafe = classDescriptor.fqNameSafe.toUnsafe()
    val javaClassId = JavaToKotlinClassMap.mapKotlinToJava(fqNameUnsafe)

    val typeName = if (javaClassId != null) {
        JvmClassName.byClassId(javaClassId).internalName
    } else {
        // fallback
        computeInternalName(classDescriptor, TypeMappingConfigurationImpl)
    }

    return "$typeName.$jvmDescriptor"
}

/**
 * Because && binds tighter than ||, the last two checks form one clause. The result is true for
 * API 31+ with a Spreadtrum SoC manufacturer, or hardware starting with "ums", or an Itel device
 * whose hardware starts with "sp". The SDK check is needed because Build.SOC_MANUFACTURER exists
 * only from API 31. As a getter, the value is recomputed on every read.
 */
val isUnisoc: Boolean get() = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && "Spreadtrum".equals(Build.SOC_MANUFACTURER, ignoreCase = true))
        || Build.HARDWARE.lowercase().startsWith("ums")
        || matchesManufacturerOrBrand("Itel")
        && Build.HARDWARE.lowercase().startsWith("sp")

fun matchesManufacturerOrBrand(name: String): Boolean {
    // Matches case-insensitively against either the manufacturer or the brand, so "itel" and
    // "ITEL" both count.
    return Build.MANUFACTURER.equals(name, ignoreCase = true) || Build.BRAND.equals(name, ignoreCase = true)
}

fun toFixedLengthBytes(byteArrayLength: Int, value: BigInteger): ByteArray {
    // toByteArray gives a minimal big-endian two's-complement form, so 255 becomes [0x00, 0xFF].
    // With a length of 32, this is placed right-aligned in 32 bytes, and the gap on the left stays
    // zero.
    val array = value.toByteArray()
    return if (array.size == byteArrayLength) {
        array
    } else if (array.size < byteArrayLength) {
        // prepend leading zeros
        val fixedLengthArray = ByteArray(byteArrayLength)
        System.arraycopy(array, 0, fixedLengthArray, byteArrayLength - array.size, array.size)
        fixedLengthArray
    } else if (array.size == byteArrayLength + 1 && array[0].toInt() == 0) {
        // The array starts with a zero sign byte, so trim it
        Arrays.copyOfRange(array, 1, array.size)
    } else {
        throw IllegalArgumentException("value is too large to be represented in $byteArrayLength bytes")
    }
}

fun createSignInBundle(
    serverClientId: String,
    hostedId: String?,
    nonce: String?
): Bundle {
    // Builds the request data for the Sign in with Google subtype. A null nonce or hostedId is
    // stored as a null entry rather than left out. Auto-select is always set to true, and the
    // subtype key marks the bundle as the SIWG credential variant.
    val bundle = Bundle()
    bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId)
    bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE", nonce)
    bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER", hostedId)
    bundle.putBoolean("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED", true)
    bundle.putString(
        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE",
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
    )
    return bundle
}

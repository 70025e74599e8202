/*
 * Provides static helpers for color math, credential hashing, polynomial fitting, protobuf
 * metadata type lookups, pointer velocity sampling and several UI render functions, plus an
 * abstract active flag for subclasses. Each render function casts the composer to r_2, calls e0
 * with a fixed key and computes change bits. It then either calls W() or builds its modifiers and
 * children. On both paths it finally stores a restart object holding its own arguments in the d
 * field of whatever u() returns. renderAddressGradient hands off to renderLabel when an avatar URL
 * exists and otherwise builds colors through parseHexColor and blendColor. computeCredentialHash
 * relies on encodeVarint, and fitPolynomial relies on dotProduct.
 */
package app.signin

import actionbutton.ButtonContent
import actionbutton.ButtonRestart
import actions.ClickAction
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.compose.runtime.B_2
import androidx.compose.runtime.l
import androidx.compose.runtime.m
import androidx.compose.runtime.r_2
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import app.wallet.ui2.WalletContentLambda
import callbacks.ClickInvoker
import checks.Requirements
import com.valtatix.appkit.ui.components.internal.snackbar.SnackBarEvent
import composables.LambdaFactory
import decoration.Borders
import dividers.LineDivider
import geometry.OffsetMath
import graphics.ColorMath
import graphics.ColorValue
import graphics.GradientBrush
import imagelabel.LabelRestart
import imageview.RemoteImage
import imaging.RequestBuilder
import java.io.ByteArrayOutputStream
import java.lang.reflect.Method
import java.util.Locale
import kotlin.NoWhenBranchMatchedException
import kotlin.collections.O_2
import kotlin.collections.z_2
import kotlin.jvm.functions.Function0
import kotlin.math.sqrt
import kotlin.text.StringsKt
import kotlin.text.v_2
import layouts.Arrangements
import layouts.BoxLayout
import layouts.RowLayout
import membersig.MemberKey
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64
import pointer.PointerChange
import pointer.PointerStates
import protometa.ProtoFunction
import protometa.ProtoProperty
import protometa.ProtoType
import protometa.ProtoValueParameter
import resources.PainterLoader
import restarts.ModifierRestart
import rounding.Rounder
import shapes.ShapeFactory
import signature.JvmSignature
import signaturekinds.FieldSignature
import signaturekinds.MethodSignature
import snackbars.SnackBarRestart
import spacing.Spacers
import surfaces.SurfaceBox
import texts.TextJoiner
import theme.ThemeColors
import theme.ThemeLocals
import tuples.Trio
import typetables.TypeTable
import uimodifier.Alignments
import uimodifier.ModifierMaterializer
import uimodifier.ModifierRoot
import uimodifier.UiModifier
import uinode.NodeUpdaters
import velocity.VelocityTracking
import wallet.HexFormatter
import material.TextLabel
import material.TintedIcon

abstract class UiHelpers {

    companion object {
        @JvmField
        var reflectMethod: Method? = null

        @JvmField
        var reflectClass: Class<*>? = null

        @JvmStatic
        fun blendColor(rgb: Trio<Int, Int, Int>, amount: Double): Trio<Int, Int, Int> {
            val r = rgb.first
            val g = rgb.second
            val b = rgb.third
            return Trio(
                Rounder.round(r + (255 - r) * amount),
                Rounder.round(g + (255 - g) * amount),
                Rounder.round(b + (255 - b) * amount)
            )
        }

        @JvmStatic
        fun buildGoogleIdBundle(
            serverClientId: String,
            filterByAuthorizedAccounts: Boolean,
            nonce: String?,
            autoSelectEnabled: Boolean
        ): Bundle {
            // Stores the four caller values under the googleid library's bundle key names. The
            // linked service id, ID token deposition scopes and hosted domain filter are always
            // written as null, and the verified phone number request is always false. A null nonce
            // is stored as is.
            return Bundle().apply {
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId)
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE", nonce)
                putBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS", filterByAuthorizedAccounts)
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_LINKED_SERVICE_ID", null)
                putStringArrayList("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN_DEPOSITION_SCOPES", null)
                putBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_REQUEST_VERIFIED_PHONE_NUMBER", false)
                putBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_AUTO_SELECT_ENABLED", autoSelectEnabled)
                putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_HOSTED_DOMAIN_FILTER", null)
            }
        }

        // Serializes body, auth info and signature as length-delimited protobuf fields 1..3
        // and returns the SHA-256 digest formatted by HexFormatter; empty string on any failure.
        @JvmStatic
        fun computeCredentialHash(
            bodyBytesBase64: String,
            authInfoBytesBase64: String,
            signatureBase64: String
        ): String {
            // Any exception, such as malformed Base64 rejected by Base64.decode, is caught and
            // turned into an empty string, so callers must treat an empty result as failure.
            return try {
                val output = ByteArrayOutputStream()

                val bodyBytes = Base64.decode(bodyBytesBase64)
                val authInfoBytes = Base64.decode(authInfoBytesBase64)
                val signatureBytes = Base64.decode(signatureBase64)

                // 0x0a, 0x12 and 0x1a are the protobuf tags for fields 1, 2 and 3 with wire type 2
                // (field number shifted left by 3, then ORed with 2). Each tag is followed by the
                // varint length and the raw bytes, and changing the field order changes the
                // digest.
                output.write(0x0a)
                output.write(encodeVarint(bodyBytes.size.toLong()))
                output.write(bodyBytes)

                output.write(0x12)
                output.write(encodeVarint(authInfoBytes.size.toLong()))
                output.write(authInfoBytes)

                output.write(0x1a)
                output.write(encodeVarint(signatureBytes.size.toLong()))
                output.write(signatureBytes)

                val serializedData = output.toByteArray()

                val digest = SHA256Digest()
                digest.update(serializedData, 0, serializedData.size)
                // For SHA-256, digestSize is 32, so the 32 hash bytes are joined with no
                // separator, using HexFormatter.instance for each byte.
                val hashBytes = ByteArray(digest.digestSize)
                digest.doFinal(hashBytes, 0)

                hashBytes.joinToString("", transform = HexFormatter.instance)
            } catch (e: Exception) {
                ""
            }
        }

        @JvmStatic
        fun dotProduct(a: FloatArray, b: FloatArray): Float {
            var sum = 0f
            for (index in a.indices) {
                sum += a[index] * b[index]
            }
            return sum
        }

        // Base-128 varint, least significant group first.
        @JvmStatic
        fun encodeVarint(value: Long): ByteArray {
            val bytes = mutableListOf<Byte>()
            var remaining = value
            // Example: 300 first emits (300 and 0x7F) or 0x80 = 0xAC, shifts down to 2 and then
            // writes 0x02, giving [0xAC, 0x02]. Any value from 0 to 127 gives a single byte. ushr
            // shifts in zeros, and the callers here pass array sizes, which are never negative.
            while (remaining > 0x7F) {
                bytes.add(((remaining and 0x7F) or 0x80).toByte())
                remaining = remaining ushr 7
            }
            bytes.add(remaining.toByte())
            return bytes.toByteArray()
        }

        // Least-squares polynomial fit of degree up to 2 using a QR decomposition;
        // the coefficients are written to result.
        @JvmStatic
        fun fitPolynomial(
            xValues: FloatArray,
            yValues: FloatArray,
            pointCount: Int,
            result: FloatArray
        ) {
            // With no points the call goes to Requirements.fail. The rest of the method assumes
            // pointCount is at least 1.
            if (pointCount == 0) {
                Requirements.fail("At least one point must be provided")
            }
            // The degree is capped by the amount of data: 1 point fits a constant, 2 points a line
            // and 3 or more a quadratic. result must hold at least maxDegree+1 values, and xValues
            // and yValues must hold at least pointCount values.
            val maxDegree = if (2 >= pointCount) pointCount - 1 else 2
            val degreeCount = maxDegree + 1

            // Row d holds x^d for every point. Each row is built by multiplying the previous row
            // by x, so row 0 is all ones.
            val vandermondeMatrix = Array(degreeCount) { FloatArray(pointCount) }
            for (pointIndex in 0 until pointCount) {
                vandermondeMatrix[0][pointIndex] = 1f
                for (degreeIndex in 1 until degreeCount) {
                    vandermondeMatrix[degreeIndex][pointIndex] =
                        vandermondeMatrix[degreeIndex - 1][pointIndex] * xValues[pointIndex]
                }
            }

            val orthogonalBasis = Array(degreeCount) { FloatArray(pointCount) }
            val rFactors = Array(degreeCount) { FloatArray(degreeCount) }

            // Gram-Schmidt step. Each Vandermonde row is copied and reduced by its projection onto
            // every earlier orthonormal row, with each projection taken against the already
            // reduced vector. It is then normalized, which fills in the Q rows and the matching R
            // rows.
            for (basisIndex in 0 until degreeCount) {
                val qVector = orthogonalBasis[basisIndex]
                System.arraycopy(vandermondeMatrix[basisIndex], 0, qVector, 0, pointCount)

                for (previousIndex in 0 until basisIndex) {
                    val previousVector = orthogonalBasis[previousIndex]
                    val projection = dotProduct(qVector, previousVector)
                    for (pointIndex in 0 until pointCount) {
                        qVector[pointIndex] -= previousVector[pointIndex] * projection
                    }
                }

                var norm = sqrt(dotProduct(qVector, qVector))
                // Repeated x values make a row depend on earlier rows, which drives its norm
                // toward zero. Clamping the norm to 1e-6 keeps inverseNorm finite.
                if (norm < 1e-6f) {
                    norm = 1e-6f
                }
                val inverseNorm = 1f / norm
                for (pointIndex in 0 until pointCount) {
                    qVector[pointIndex] *= inverseNorm
                }

                // Entries left of the diagonal are 0, and the rest are this Q row dotted with each
                // Vandermonde row, so R is upper triangular. The diagonal entry equals the
                // unclamped norm, because the Q row is orthogonal to the projections it removed.
                val rVector = rFactors[basisIndex]
                for (rIndex in 0 until degreeCount) {
                    rVector[rIndex] = if (rIndex < basisIndex) {
                        0f
                    } else {
                        dotProduct(qVector, vandermondeMatrix[rIndex])
                    }
                }
            }

            // Back substitution from the highest degree down: result[j] = (Q_j·y minus the sum of
            // R[j][k]*result[k] for k>j) / R[j][j], so higher coefficients must be written first.
            // result[i] is the coefficient of x^i. For example, x=(0,1) and y=(1,3) give maxDegree
            // 1, result[1]=2 and result[0]=1, that is y = 1 + 2x.
            for (degreeIndex in maxDegree downTo 0) {
                var sum = dotProduct(orthogonalBasis[degreeIndex], yValues)
                val rVector = rFactors[degreeIndex]
                for (subIndex in maxDegree downTo degreeIndex + 1) {
                    sum -= rVector[subIndex] * result[subIndex]
                }
                result[degreeIndex] = sum / rVector[degreeIndex]
            }
        }

        @JvmStatic
        fun getExpandedType(type: ProtoType, typeTable: TypeTable): ProtoType? {
            // When bit 256 is set, the inline expandedType is returned; otherwise, when bit 512 is
            // set, expandedTypeId is resolved through typeTable. With neither bit set the result
            // is null, and if both bits are set the inline value wins.
            return if ((type.flags and 256) == 256) {
                type.expandedType
            } else if ((type.flags and 512) == 512) {
                typeTable.get(type.expandedTypeId)
            } else {
                null
            }
        }

        @JvmStatic
        fun getFunctionReceiverType(function: ProtoFunction, typeTable: TypeTable): ProtoType? {
            // Same pattern as getExpandedType, using bits 32 (inline receiverType) and 64
            // (receiverTypeId looked up in typeTable). The result is null when neither bit is set.
            return if ((function.flags and 32) == 32) {
                function.receiverType
            } else if ((function.flags and 64) == 64) {
                typeTable.get(function.receiverTypeId)
            } else {
                null
            }
        }

        @JvmStatic
        fun getFunctionReturnType(function: ProtoFunction, typeTable: TypeTable): ProtoType {
            // Bit 8 returns the inline returnType and bit 16 looks up returnTypeId. Unlike the
            // receiver lookup, a missing type throws IllegalStateException instead of returning
            // null.
            if ((function.flags and 8) == 8) {
                return function.returnType
            }
            if ((function.flags and 16) == 16) {
                return typeTable.get(function.returnTypeId)
            }
            throw IllegalStateException("No returnType in ProtoBuf.Function")
        }

        @JvmStatic
        fun getPropertyReturnType(property: ProtoProperty, typeTable: TypeTable): ProtoType {
            // Uses the same bits 8 and 16 as getFunctionReturnType, and also throws when neither
            // bit is set.
            if ((property.flags and 8) == 8) {
                return property.returnType
            }
            if ((property.flags and 16) == 16) {
                return typeTable.get(property.returnTypeId)
            }
            throw IllegalStateException("No returnType in ProtoBuf.Property")
        }

        @JvmStatic
        fun getValueParameterType(parameter: ProtoValueParameter, typeTable: TypeTable): ProtoType {
            // Uses bit 4 for the inline type and bit 8 for typeId. Parameters with neither bit set
            // throw.
            if ((parameter.flags and 4) == 4) {
                return parameter.type
            }
            if ((parameter.flags and 8) == 8) {
                return typeTable.get(parameter.typeId)
            }
            throw IllegalStateException("No type in ProtoBuf.ValueParameter")
        }

        @JvmStatic
        fun parseHexColor(hex: String): Trio<Int, Int, Int> {
            // toLong(16) throws NumberFormatException for non-hex text. Only the low 24 bits are
            // kept, so "ff8000" gives (255, 128, 0) and any digits before the last six are
            // dropped.
            val value = hex.toLong(16)
            return Trio(
                ((value shr 16) and 0xffL).toInt(),
                ((value shr 8) and 0xffL).toInt(),
                (value and 0xffL).toInt()
            )
        }

        @JvmStatic
        fun renderActionButton(
            modifier: UiModifier,
            enabled: Boolean,
            onClick: ClickAction,
            composer: m?,
            changeFlags: Int
        ) {
            val baseComposer = composer as r_2
            baseComposer.e0(-1195121350)

            // Builds the change bits from three sources: 4 or 2 from f(modifier), 48 always, and
            // 256 or 128 from h(onClick), all merged with changeFlags. For example, f and h both
            // false with changeFlags 0 give 2|48|128 = 178. Then 178 and 731 = 146, so W() runs
            // whenever F() is also true.
            val recomposeFlags = (if (baseComposer.f(modifier)) 4 else 2) or changeFlags or 48 or
                    (if (baseComposer.h(onClick)) 256 else 128)

            if ((recomposeFlags and 731) == 146 && baseComposer.F()) {
                baseComposer.W()
            } else {
                baseComposer.c0(-570969206)

                baseComposer.c0(-901919385)
                // Both colors come from the ThemeColors in ThemeLocals.colors. Each read sits in
                // its own c0/q(false) pair nested in the c0 just above, and the q(false) after
                // them balances that outer c0.
                val contentColor = (baseComposer.j(ThemeLocals.colors) as ThemeColors).accent.primary
                baseComposer.q(false)

                baseComposer.c0(-901919385)
                val backgroundColor = (baseComposer.j(ThemeLocals.colors) as ThemeColors).buttonBackground
                baseComposer.q(false)

                baseComposer.q(false)

                val shape = ShapeFactory.roundedCorners(6)
                val elevation = 0f
                val modifier2 = androidx.compose.foundation.layout.c_2.n(ModifierRoot.instance, 18f)

                baseComposer.c0(1644159924)
                // isFuncChanged is true when the onClick bits are 256, meaning h(onClick) returned
                // true. In that case, or when Q() returns l.b, a new ClickInvoker wrapping onClick
                // is created and passed to n0. Otherwise the object from Q() is reused, so an
                // unchanged onClick keeps the same function instance.
                val isFuncChanged = (recomposeFlags and 896) == 256
                val rememberedValue = baseComposer.Q()

                val funcValue: Function0<*>
                if (isFuncChanged || rememberedValue == l.b) {
                    val defaultClick: Function0<*> = ClickInvoker(onClick, 17)
                    baseComposer.n0(defaultClick)
                    funcValue = defaultClick
                } else {
                    funcValue = rememberedValue as Function0<*>
                }
                baseComposer.q(false)

                // The click handling, including enabled, wraps modifier2, which is built from
                // ModifierRoot with 18. The caller's modifier is chained afterwards with then, so
                // it comes last in the chain.
                val clickableModifier = androidx.compose.foundation.a_2.f(
                    modifier2,
                    enabled,
                    null,
                    funcValue,
                    6
                )
                val finalModifier = clickableModifier.then(modifier)

                val buttonContent = LambdaFactory.create(
                    358763134,
                    baseComposer,
                    ButtonContent(contentColor)
                )

                SurfaceBox.render(
                    finalModifier,
                    shape,
                    backgroundColor,
                    0L,
                    elevation,
                    buttonContent,
                    baseComposer,
                    1572864,
                    56
                )
            }
            // Runs on both branches. When u() returns an object, its d field receives a
            // ButtonRestart with the four original arguments, passing changeFlags as given and not
            // recomposeFlags.
            val scopeUpdate = baseComposer.u()
            if (scopeUpdate != null) {
                scopeUpdate.d = ButtonRestart(modifier, enabled, onClick, changeFlags)
            }
        }

        @JvmStatic
        fun renderLabel(address: String, composer: m?, changeFlags: Int) {
            val mComposer = composer as r_2
            mComposer.e0(-1211371578)

            // The address bits 4 or 2 are computed only when the caller left bits 14 clear;
            // otherwise changeFlags is used unchanged. For example, changeFlags 0 with f(address)
            // false gives 2, and 2 and 11 = 2 passes the skip test.
            val flags = if ((changeFlags and 14) == 0) {
                (if (mComposer.f(address)) 4 else 2) or changeFlags
            } else changeFlags

            if (((flags and 11) == 2) && mComposer.F()) {
                mComposer.W()
            } else {
                val margin = 8f

                mComposer.c0(-901919385)
                val surface = (mComposer.j(ThemeLocals.colors) as ThemeColors).border
                mComposer.q(false)

                val modifier = ModifierRoot.instance
                val shape = ShapeFactory.circle
                val margined = Borders.border(modifier, margin, surface, shape)
                val padded = androidx.compose.foundation.layout.a_2.l(margined, margin)
                val fixHeight = androidx.compose.foundation.layout.c_2.n(padded, 64f)

                val alignment = Alignments.topStart
                val startIn = BoxLayout.measurePolicy(alignment, false)

                // This node sequence keeps a fixed order. First g0 runs, then k(registry) if S is
                // true or q0 otherwise. Next the measure policy, the locals from l() and the
                // materialized modifier are written through NodeUpdaters. The key hash is written
                // only when S is true or Q() differs from hash, and the q(true) at the end of the
                // branch balances g0.
                val hash = java.lang.Long.hashCode(mComposer.T)
                val parent = mComposer.l()
                val box = ModifierMaterializer.materialize(mComposer, fixHeight)

                val registry = NodeUpdaters.factory
                mComposer.g0()
                if (mComposer.S) {
                    mComposer.k(registry)
                } else {
                    mComposer.q0()
                }

                B_2.w(mComposer, startIn, NodeUpdaters.setMeasurePolicy)
                B_2.w(mComposer, parent, NodeUpdaters.setLocals)

                val invocation = NodeUpdaters.setKeyHash
                if (mComposer.S || mComposer.Q() != hash) {
                    org.bouncycastle.jcajce.provider.asymmetric.a_2.u(hash, mComposer, hash, invocation)
                }

                B_2.w(mComposer, box, NodeUpdaters.setModifier)

                // The image request uses the Context read through j from the composition local and
                // takes the passed string as its data. prepare runs before build.
                // renderAddressGradient passes the avatar URL into this parameter.
                val previewCreator = RequestBuilder(
                    mComposer.j(AndroidCompositionLocals_androidKt.b) as Context
                )
                previewCreator.data = address
                previewCreator.prepare()

                val request = previewCreator.build()

                RemoteImage.render(request, null, null, mComposer, 56, 4092)

                mComposer.q(true)
            }

            val composeScope = mComposer.u()
            if (composeScope != null) {
                composeScope.d = LabelRestart(address, changeFlags)
            }
        }

        // Shows the avatar image when a URL is given, otherwise a gradient derived from the address.
        @JvmStatic
        fun renderAddressGradient(
            address: String,
            avatarUrl: String?,
            composer: m?,
            changeFlags: Int
        ) {
            val mComposer = composer as r_2
            mComposer.e0(1241784293)

            // The bits for address (4 or 2) and for avatarUrl (32 or 16) are always recomputed and
            // ORed into changeFlags.
            var flags = changeFlags or
                    if (mComposer.f(address)) 4 else 2

            flags = flags or
                    if (mComposer.f(avatarUrl)) 32 else 16

            // Mask 91 covers both arguments' bits together with bits 1, 8 and 64. The masked value
            // equals 18 only when f returned false for both arguments (2|16) and those other bits
            // are clear.
            if ((flags and 91) == 18 && mComposer.F()) {
                mComposer.W()
            } else if (avatarUrl != null) {
                mComposer.c0(-476452797)
                // Shifts avatarUrl's bits into the slot renderLabel reads: 32 becomes 4 and 16
                // becomes 2, and mask 14 drops every other bit.
                val labelFlags = (flags shr 3) and 14
                renderLabel(avatarUrl, mComposer, labelFlags)
                mComposer.q(false)
            } else {
                mComposer.c0(-476398144)

                val margin = 8f
                mComposer.c0(-901919385)
                val surface = (mComposer.j(ThemeLocals.colors) as ThemeColors).border
                mComposer.q(false)

                val modifier = ModifierRoot.instance
                val shape = ShapeFactory.circle
                val margined = Borders.border(modifier, margin, surface, shape)
                val padded = androidx.compose.foundation.layout.a_2.l(margined, margin)
                val fixHeight = androidx.compose.foundation.layout.c_2.n(padded, 64f)

                // An empty address uses the fallback hex "4287f5". Any other address is lowercased
                // with Locale.ROOT and loses a leading "0x". For example, "0xAbCdEf12" becomes
                // "abcdef12", then "abcdef", which gives the base color (171, 205, 239).
                val colors = try {
                    val cleanHex = address.takeIf { it.isNotEmpty() }
                        ?.lowercase(Locale.ROOT)
                        ?.replace("^0x".toRegex(), "") ?: "4287f5"

                    val targetHex = if (cleanHex.length >= 6) {
                        cleanHex.substring(0, 6)
                    } else if (cleanHex.isNotEmpty()) {
                        // A non-empty string shorter than six characters goes through StringsKt.O
                        // with 6 and v_2.A(cleanHex). A string left empty after removing "0x"
                        // falls back to "4287f5".
                        StringsKt.O(cleanHex, 6, v_2.A(cleanHex))
                    } else {
                        "4287f5"
                    }

                    val baseColor = parseHexColor(targetHex)

                    val gradientColors = ArrayList<ColorValue>()

                    // Produces five stops at amounts 0, 0.15, 0.30, 0.45 and 0.60, moving from the
                    // base color toward white. For example, a red channel of 171 at 0.60 becomes
                    // 171 + 84*0.6 = 221.4 before rounding.
                    for (index in 0 until 5) {
                        val alpha = 0.15 * index.toDouble()
                        val blended = blendColor(baseColor, alpha)
                        val argbInt = ColorMath.rgb(blended.first, blended.second, blended.third)

                        val finalColor = ColorValue(argbInt)
                        gradientColors.add(finalColor)
                    }
                    gradientColors
                } catch (e: Exception) {
                    val baseColor = parseHexColor("4287f5")

                    val gradientColors = ArrayList<ColorValue>(5)

                    for (index in 0 until 5) {
                        val alpha = 0.15 * index.toDouble()
                        val blended = blendColor(baseColor, alpha)
                        val argbInt = ColorMath.rgb(blended.first, blended.second, blended.third)

                        val finalColor = ColorValue(argbInt)
                        gradientColors.add(finalColor)
                    }
                    gradientColors
                }

                // The gradient is applied with ShapeFactory.circle over the same bordered, padded
                // and sized chain that renderLabel builds. It is drawn by an empty BoxLayout box.
                val gradient = GradientBrush(colors, null, 0L, 9187343241974906880L)

                val backgroundModifier = androidx.compose.foundation.a_2.a(fixHeight, gradient, ShapeFactory.circle, 4)

                BoxLayout.emptyBox(backgroundModifier, mComposer, 0)
                mComposer.q(false)
            }

            val composeScope = mComposer.u()
            if (composeScope != null) {
                // WalletContentLambda receives address, the original changeFlags, 3 and avatarUrl.
                composeScope.d = WalletContentLambda(address, changeFlags, 3, avatarUrl)
            }
        }

        @JvmStatic
        fun renderLoadingIndicator(modifier: UiModifier, composer: m?, changeFlags: Int) {
            val mComposer = composer as r_2
            mComposer.e0(-1759774521)

            // ORing 6 always sets bits 2 and 4, so the skip test (flags and 11) == 2 depends only
            // on bits 1 and 8 of changeFlags. For example, changeFlags 0 gives 6, and 6 and 11 =
            // 2.
            val flags = changeFlags or 6

            if ((flags and 11) == 2 && mComposer.F()) {
                mComposer.W()
            } else {
                mComposer.c0(-901919385)
                val surface = (mComposer.j(ThemeLocals.colors) as ThemeColors).border
                mComposer.q(false)

                // The only drawn content is a LineDivider on the caller's modifier, in the theme
                // border color.
                LineDivider.render(modifier, surface, 0f, 0f, mComposer, 6, 12)
            }

            val composeScope = mComposer.u()
            if (composeScope != null) {
                composeScope.d = ModifierRestart(changeFlags, 3, modifier)
            }
        }

        @JvmStatic
        fun renderSnackBar(event: SnackBarEvent?, composer: m?, changeFlags: Int) {
            val mComposer = composer as r_2
            mComposer.e0(-1902910366)

            val flags = changeFlags or if (mComposer.f(event)) 4 else 2

            if ((flags and 11) == 2 && mComposer.F()) {
                mComposer.W()
            } else {
                // The row starts from ModifierRoot and not from a caller modifier. Each call wraps
                // the previous result, so the two a_2.b layers, the 1-unit border, the 8 padding
                // and the animation call apply in that sequence.
                val rounded = 100
                val shape = ShapeFactory.rounded(rounded)
                val barHeight = 40f
                val modifier = ModifierRoot.instance
                val heightAdjusted = androidx.compose.foundation.layout.c_2.f(modifier, barHeight)

                val borderWidth = 1f
                val bordered = androidx.compose.foundation.a_2.b(
                    heightAdjusted,
                    org.slf4j.helpers.k_2.X(mComposer).accent.container,
                    shape
                )

                val backgrounded = androidx.compose.foundation.a_2.b(
                    bordered,
                    org.slf4j.helpers.k_2.X(mComposer).border,
                    shape
                )

                val clipped = Borders.border(backgrounded, borderWidth, org.slf4j.helpers.k_2.X(mComposer).border, shape)

                val padModifier = 8f
                val padded = androidx.compose.foundation.layout.a_2.l(clipped, padModifier)
                val scaled = androidx.compose.animation.b_2.a(padded, null, 3)

                val alignment = Arrangements.start
                val alignmentCenter = Alignments.centerVertically
                // Children are placed in a Row using Arrangements.start and
                // Alignments.centerVertically. The node emission below follows the same order as
                // in renderLabel.
                val startIn = RowLayout.measurePolicy(alignment, alignmentCenter, mComposer, 54)

                val hash = java.lang.Long.hashCode(mComposer.T)
                val parent = mComposer.l()
                val box = ModifierMaterializer.materialize(mComposer, scaled)

                val registry = NodeUpdaters.factory
                mComposer.g0()
                if (mComposer.S) {
                    mComposer.k(registry)
                } else {
                    mComposer.q0()
                }

                B_2.w(mComposer, startIn, NodeUpdaters.setMeasurePolicy)
                B_2.w(mComposer, parent, NodeUpdaters.setLocals)

                val invocation = NodeUpdaters.setKeyHash
                if (mComposer.S || mComposer.Q() != hash) {
                    org.bouncycastle.jcajce.provider.asymmetric.a_2.u(hash, mComposer, hash, invocation)
                }

                B_2.w(mComposer, box, NodeUpdaters.setModifier)

                mComposer.c0(914763338)

                // A null event leaves the row without children, but the row node and its balancing
                // q calls are still emitted.
                if (event != null) {
                    // Both the icon resource and the tint are chosen by event.type.ordinal, so the
                    // two when blocks must cover the same ordinals. Only 0, 1 and 2 are handled,
                    // and any other ordinal throws NoWhenBranchMatchedException.
                    val iconResId = when (event.type.ordinal) {
                        0 -> 2131230993
                        1 -> 2131230964
                        2 -> 2131230933
                        else -> throw NoWhenBranchMatchedException()
                    }

                    val tintColor = when (event.type.ordinal) {
                        0 -> {
                            mComposer.c0(-354812848)
                            val color = org.slf4j.helpers.k_2.X(mComposer).iconTint
                            mComposer.q(false)
                            color
                        }
                        1 -> {
                            mComposer.c0(-354810287)
                            val color = org.slf4j.helpers.k_2.X(mComposer).status.tint
                            mComposer.q(false)
                            color
                        }
                        2 -> {
                            mComposer.c0(-354808018)
                            val color = org.slf4j.helpers.k_2.X(mComposer).mutedTint
                            mComposer.q(false)
                            color
                        }
                        else -> {
                            // This branch balances its c0 with q(false) before throwing.
                            mComposer.c0(-354890711)
                            mComposer.q(false)
                            throw NoWhenBranchMatchedException()
                        }
                    }

                    val vectorPainter = PainterLoader.load(mComposer, iconResId)
                    val contentDesc = "SnackBar icon"
                    val iconSize = 24f

                    TintedIcon.render(
                        vectorPainter,
                        contentDesc,
                        androidx.compose.foundation.layout.c_2.n(modifier, iconSize),
                        tintColor,
                        mComposer,
                        432
                    )

                    // The spacers on both sides of the text reuse the 8 padding value. The message
                    // gets c_2.c(modifier, 1.0f) and the body style from k_2.e0.
                    Spacers.horizontal(padModifier, mComposer, 6)

                    val messageText = event.message
                    val textStyle = org.slf4j.helpers.k_2.e0(mComposer).body

                    TextLabel.render(
                        messageText,
                        androidx.compose.foundation.layout.c_2.c(modifier, 1.0f),
                        0L,
                        0L,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        textStyle,
                        mComposer,
                        48,
                        0,
                        65532
                    )

                    Spacers.horizontal(padModifier, mComposer, 6)
                }

                // q(false) balances c0(914763338) and q(true) balances g0, and both run whether or
                // not event is null.
                mComposer.q(false)
                mComposer.q(true)
            }

            val composeScope = mComposer.u()
            if (composeScope != null) {
                composeScope.d = SnackBarRestart(changeFlags, 7, event)
            }
        }

        @JvmStatic
        fun isSamsungM55Device(): Boolean {
            // Either MANUFACTURER or BRAND may match the brand string, both compared ignoring
            // case. Only when one matches is DEVICE compared with the codename, also ignoring
            // case.
            val isSamsung = Build.MANUFACTURER.equals("Samsung", ignoreCase = true) ||
                    Build.BRAND.equals("Samsung", ignoreCase = true)

            if (!isSamsung) {
                return false
            }

            return Build.DEVICE.equals("m55xq", ignoreCase = true)
        }

        @JvmStatic
        fun toJvmSignature(signature: JvmSignature): MemberKey {
            // Method keys come from TextJoiner.concat of name and desc, while field keys join name
            // and desc with '#', so name "count" and desc "I" give "count#I". Any other
            // JvmSignature subtype throws NoWhenBranchMatchedException.
            if (signature is MethodSignature) {
                return MemberKey(TextJoiner.concat(signature.name, signature.desc))
            }
            if (signature is FieldSignature) {
                return MemberKey("${signature.name}#${signature.desc}")
            }
            throw NoWhenBranchMatchedException()
        }

        @JvmStatic
        fun updateVelocityTracker(state: VelocityTracking, pointerChange: PointerChange) {
            val yTracker = state.yAxis
            val xTracker = state.xAxis
            val isDown = PointerStates.pressedDown(pointerChange)
            val currentTime = pointerChange.uptime

            // A press-down starts a fresh gesture. Both trackers' samples are passed to z_2.p with
            // null, their index returns to 0 and lastUptime becomes 0, all before the down event's
            // own position is added below.
            if (isDown) {
                z_2.p(xTracker.samples, null)
                xTracker.index = 0
                z_2.p(yTracker.samples, null)
                yTracker.index = 0
                state.lastUptime = 0L
            }

            // Historical samples are added first, in history order, followed by the current
            // position, so each tracker receives times in ascending order. A null history is
            // replaced by O_2.a, and a release event adds no sample.
            if (!PointerStates.releasedUp(pointerChange)) {
                val allChanges = pointerChange.history ?: O_2.a
                val size = allChanges.size
                for (index in 0 until size) {
                    val change = allChanges[index]
                    val sampleTime = change.uptime
                    val pos = OffsetMath.offsetBy(change.position, 0L)

                    // The packed offset holds x as float bits in the high 32 bits and y in the low
                    // 32 bits.
                    xTracker.add(sampleTime, Float.fromBits((pos shr 32).toInt()))
                    yTracker.add(sampleTime, Float.fromBits((pos and 0xffffffffL).toInt()))
                }

                val pos = OffsetMath.offsetBy(pointerChange.position, 0L)
                xTracker.add(currentTime, Float.fromBits((pos shr 32).toInt()))
                yTracker.add(currentTime, Float.fromBits((pos and 0xffffffffL).toInt()))
            }

            // On release, a gap of more than 40 since the previous event clears both trackers. For
            // example, lastUptime 1000 with a release at 1050 gives 50 and clears them, while a
            // release at 1030 keeps the samples. The 0 written here is replaced at once by the
            // assignment below.
            if (PointerStates.releasedUp(pointerChange) && currentTime - state.lastUptime > 40L) {
                z_2.p(xTracker.samples, null)
                xTracker.index = 0
                z_2.p(yTracker.samples, null)
                yTracker.index = 0
                state.lastUptime = 0L
            }
            // Always records this event's time, so the next release measures its gap from here.
            state.lastUptime = currentTime
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to visibility.
     */
    open fun onVisibilityChanged(visible: Boolean) {
    }

    /**
     * Subclasses own the active flag, and nothing in this class reads or writes it.
     */
    abstract fun isActive(): Boolean
    abstract fun setActive(active: Boolean)
}

/*
 * Reads and writes ResponseContent as a JSON object with a single key that picks the case:
 * response or failure. To write a Response, it is encoded to JSON, encrypted with the secret given
 * at construction, Base64-encoded and wrapped in an EncryptedMessage. Deserialize undoes those
 * steps in reverse order, passing the same fixed byte string to the cipher. Only a JSON encoder or
 * decoder is accepted.
 */
package response

import com.coinbase.android.nativesdk.CoinbaseWalletSDKError
import crypto.AesCipher
import crypto.Base64Codec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encodeToString
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlin.text.Charsets

// A response is sent encrypted with the shared secret, a failure is sent as plain JSON.
class ResponseContentSerializer(private val secret: ByteArray?) : KSerializer<ResponseContent> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ResponseContent") {}

    override fun deserialize(decoder: Decoder): ResponseContent {
        // Any format other than JSON fails with DecodingFailed, because both branches below work
        // on the raw JSON tree.
        val decoder = decoder as? JsonDecoder ?: throw CoinbaseWalletSDKError.DecodingFailed
        val element = decoder.decodeJsonElement().jsonObject
        val value = decoder.json

        // Only the first key of the object picks the branch; any further keys are ignored.
        val key = element.keys.first()
        return when (key) {
            "response" -> {
                val json = element.getValue(key)
                val content = value.decodeFromJsonElement<EncryptedMessage>(json)
                // The secret is checked only in this branch. A failure can therefore be decoded
                // with a null secret, while a response without one throws MissingSharedSecret.
                val secret = secret ?: throw CoinbaseWalletSDKError.MissingSharedSecret
                // The fixed byte string passed here is also passed to encrypt in serialize, so the
                // two must stay identical.
                val decrypted = AesCipher(secret).decrypt(
                    Base64Codec.decode(2, content.encryptedMessage),
                    "encrypted data".toByteArray(),
                ).toString(Charsets.UTF_8)
                // The decrypted bytes are read as UTF-8 text and parsed as JSON with the decoder's
                // own Json settings.
                value.decodeFromString<Response>(decrypted)
            }
            "failure" -> {
                val json = element.getValue(key)
                value.decodeFromJsonElement<Failure>(json)
            }
            else -> throw CoinbaseWalletSDKError.DecodingFailed
        }
    }

    override fun serialize(encoder: Encoder, value: ResponseContent) {
        val encoder = encoder as? JsonEncoder ?: throw CoinbaseWalletSDKError.EncodingFailed
        val json = encoder.json
        val element = when (value) {
            is Failure -> {
                buildJsonObject {
                    put("failure", json.encodeToJsonElement<Failure>(value))
                }
            }
            is Response -> {
                // The secret is checked before anything is encoded, so a Response with no secret
                // throws MissingSharedSecret and nothing is written.
                val secret = secret ?: throw CoinbaseWalletSDKError.MissingSharedSecret
                val encoded = json.encodeToString<Response>(value)
                // toByteArray uses UTF-8 by default, which matches the UTF-8 decoding in
                // deserialize.
                val encrypted = AesCipher(secret).encrypt(
                    encoded.toByteArray(),
                    "encrypted data".toByteArray(),
                )
                buildJsonObject {
                    put("response", json.encodeToJsonElement(EncryptedMessage(Base64Codec.encode(encrypted))))
                }
            }
            else -> buildJsonObject {}
        }
        encoder.encodeJsonElement(element)
    }
}

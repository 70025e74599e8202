/*
 * Answers calls on the Flutter method channel "country_codes" with data from the JVM default
 * Locale. On attach, a new instance is registered as the channel's handler, and each call is
 * dispatched by method name. "getRegion" and "getLanguage" return the default country and language
 * codes. "getLocale" returns a list of language, region and a map from each ISO country code to
 * its name. Any other name gets notImplemented, and no state is kept between calls.
 */
package countrycodes

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class CountryCodesPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "country_codes")
        // A separate new instance handles calls rather than this one; the class has no fields, so
        // results do not depend on which instance answers.
        channel.setMethodCallHandler(CountryCodesPlugin())
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result): Unit {
        when (call.method) {
            "getRegion" -> result.success(Locale.getDefault().country)
            "getLanguage" -> result.success(Locale.getDefault().language)
            "getLocale" -> {
                val language = Locale.getDefault().language
                val region = Locale.getDefault().country
                // The optional argument is read as a language tag; a non-String argument throws
                // ClassCastException, and null falls back to the default locale's tag.
                val languageCode = call.arguments as String?

                val displayCountry = HashMap<String, String>()

                // With a default locale of en-US and no argument, this is "en-US".
                val defLocale = languageCode ?: Locale.getDefault().toLanguageTag()

                for (country in Locale.getISOCountries()) {
                    val locale = Locale(languageCode ?: defLocale, country)
                    // Names are rendered in the tag's language, e.g. tag "de" turns country "DE"
                    // into "Deutschland"; "" is stored if the lookup gives null.
                    displayCountry[country.uppercase()] = locale.getDisplayCountry(Locale.forLanguageTag(languageCode ?: defLocale)) ?: ""
                }

                // Callers read the result by position: 0 language, 1 region, 2 the name map.
                result.success(listOf(language, region, displayCountry))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Detaching performs no cleanup.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}

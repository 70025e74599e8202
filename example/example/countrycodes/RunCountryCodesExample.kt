package example.countrycodes

import countrycodes.CountryCodesPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Test

/**
 * The host's part for the country-codes plugin: attaches it to the stand-in Flutter engine and
 * calls each method on the `country_codes` channel as the Dart side would, printing the replies.
 * Started like a test (`bash tools/countrycodes.sh`), but it asserts nothing.
 */
class RunCountryCodesExample {
    @Test
    fun run() {
        val engine = FlutterEngine()
        CountryCodesPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(engine))
        val language = System.getProperty("language") ?: "fr"
        for ((method, argument) in listOf("getRegion" to null, "getLanguage" to null, "getLocale" to null,
            "getLocale" to language, "getTimeZone" to null)) {
            val reply = engine.dartExecutor.invokeMethod("country_codes", method, argument)
            val shown = (reply.value as? List<*>)?.let { (lang, region, names) ->
                "[$lang, $region, ${(names as Map<*, *>).size} country names, e.g. DE=${names["DE"]}, JP=${names["JP"]}]"
            } ?: reply.toString()
            println("[countrycodes] $method(${argument ?: ""}) -> $shown")
        }
    }
}

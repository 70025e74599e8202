/*
 * Tests attach the plugin to a fresh engine with the JVM default locale set to de-CH, then call
 * methods on the `country_codes` channel and check each reply. Region and language come from that
 * default locale. `getLocale` answers a list of the language, the region, and a map of country
 * names in the language asked, or in the default locale when no language is given. A method the
 * plugin does not know gets `notImplemented`.
 */
package countrycodes

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The plugin answers Dart's calls on the `country_codes` channel of the engine it is attached to. */
class CountryCodesPluginTest {
    /**
     * This is read when the test instance is built, before `attach` changes it, so `restore` puts
     * back the JVM-wide default that other tests rely on.
     */
    private val saved = Locale.getDefault()
    private val engine = FlutterEngine()

    @Before
    fun attach() {
        Locale.setDefault(Locale.forLanguageTag("de-CH"))
        CountryCodesPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(engine))
    }

    @After
    fun restore() = Locale.setDefault(saved)

    private fun call(method: String, arguments: Any? = null) =
        engine.dartExecutor.invokeMethod("country_codes", method, arguments)

    @Test
    fun getRegion() {
        val reply = call("getRegion")
        assertEquals("success", reply.kind)
        assertEquals("CH", reply.value)
    }

    @Test
    fun getLanguage() {
        assertEquals("de", call("getLanguage").value)
    }

    @Test
    fun getLocaleNamesCountriesInTheLanguageAsked() {
        val reply = call("getLocale", "fr").value as List<*>
        // The first two entries are the default locale's language and country, whatever language
        // is asked for the names.
        assertEquals(listOf("de", "CH"), reply.take(2))
        val names = reply[2] as Map<*, *>
        // The map has one entry per ISO country code.
        assertEquals(Locale.getISOCountries().size, names.size)
        assertEquals("Allemagne", names["DE"])
    }

    @Test
    fun getLocaleWithoutLanguageNamesCountriesInTheDeviceLocale() {
        val names = (call("getLocale").value as List<*>)[2] as Map<*, *>
        assertEquals("Deutschland", names["DE"])
        assertEquals("Schweiz", names["CH"])
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", call("getCurrency").kind)
    }
}

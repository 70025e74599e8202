/*
 * Maps language codes onto a fixed set of entries, each carrying a code, a native display name and
 * an Android resource code, and picks one for the device locale. Both fromCode and
 * fromDeviceLocale pass their input through normalizeLanguageCode before a case-insensitive match.
 * That step folds the aliases "cnr" and "iw" and any underscores into the hyphenated codes stored
 * on the entries.
 */
package me.didit.sdk.core.localization

import java.util.Locale

/**
 * All languages supported by the SDK.
 */
enum class SupportedLanguage(
    val code: String,
    val displayName: String,
    /** Locale code used for Android resources (e.g., "iw" for Hebrew); defaults to [code]. */
    val androidResourceCode: String = code,
) {
    ENGLISH("en", "English"),
    ALBANIAN("sq", "Shqip"),
    ARABIC("ar", "العربية"),
    BULGARIAN("bg", "Български"),
    BENGALI("bn", "বাংলা"),
    BOSNIAN("bs", "Bosanski"),
    CATALAN("ca", "Català"),
    /**
     * Input "cnr" is rewritten to "sr-ME" by normalizeLanguageCode, so it resolves to this entry.
     */
    MONTENEGRIN("sr-ME", "Crnogorski"),
    CZECH("cs", "Čeština"),
    DANISH("da", "Dansk"),
    GERMAN("de", "Deutsch"),
    GREEK("el", "Ελληνικά"),
    SPANISH("es", "Español"),
    ESTONIAN("et", "Eesti"),
    PERSIAN("fa", "فارسی"),
    FINNISH("fi", "Suomi"),
    FRENCH("fr", "Français"),
    /**
     * Incoming "iw" is normalized to "he", so both forms resolve to this entry, while resource
     * lookup keeps "iw".
     */
    HEBREW("he", "עברית", androidResourceCode = "iw"),
    HINDI("hi", "हिन्दी"),
    CROATIAN("hr", "Hrvatski"),
    HUNGARIAN("hu", "Magyar"),
    ARMENIAN("hy", "Հայերեն"),
    INDONESIAN("id", "Bahasa Indonesia"),
    ITALIAN("it", "Italiano"),
    JAPANESE("ja", "日本語"),
    GEORGIAN("ka", "ქართული"),
    KAZAKH("kk", "Қазақша"),
    KOREAN("ko", "한국어"),
    KYRGYZ("ky", "Кыргызча"),
    LITHUANIAN("lt", "Lietuvių"),
    LATVIAN("lv", "Latviešu"),
    MACEDONIAN("mk", "Македонски"),
    MONGOLIAN("mn", "Монгол"),
    MALAY("ms", "Bahasa Melayu"),
    DUTCH("nl", "Nederlands"),
    NORWEGIAN("no", "Norsk"),
    POLISH("pl", "Polski"),
    PORTUGUESE("pt", "Português"),
    PORTUGUESE_BRAZIL("pt-BR", "Português (Brasil)"),
    ROMANIAN("ro", "Română"),
    RUSSIAN("ru", "Русский"),
    SLOVAK("sk", "Slovenčina"),
    SLOVENIAN("sl", "Slovenščina"),
    SOMALI("so", "Soomaali"),
    SERBIAN("sr", "Српски"),
    SWEDISH("sv", "Svenska"),
    THAI("th", "ไทย"),
    TURKISH("tr", "Türkçe"),
    UKRAINIAN("uk", "Українська"),
    UZBEK("uz", "Oʻzbek"),
    VIETNAMESE("vi", "Tiếng Việt"),
    CHINESE("zh", "中文"),
    CHINESE_SIMPLIFIED("zh-CN", "简体中文"),
    CHINESE_TRADITIONAL("zh-TW", "繁體中文");

    /**
     * Only these three entries are right-to-left.
     */
    val isRtl: Boolean
        get() = this == ARABIC || this == PERSIAN || this == HEBREW

    companion object {
        val default: SupportedLanguage = ENGLISH

        /**
         * Returns null when nothing matches; for example "pt_br" becomes "pt-br" and matches
         * PORTUGUESE_BRAZIL ignoring case.
         */
        fun fromCode(code: String): SupportedLanguage? {
            val normalized = normalizeLanguageCode(code)
            return entries.firstOrNull {
                it.code.equals(normalized, ignoreCase = true)
            }
        }

        private fun normalizeLanguageCode(code: String): String {
            if (code.equals("cnr", ignoreCase = true)) return "sr-ME"
            if (code.equals("iw", ignoreCase = true)) return "he"
            return code.replace("_", "-")
        }

        fun fromDeviceLocale(): SupportedLanguage {
            val locale = Locale.getDefault()
            val langCode = normalizeLanguageCode(locale.language)
            val country = locale.country

            // Try BCP47 country match first
            if (country.isNotEmpty()) {
                // A zh/TW locale tries "zh-TW" first and gets CHINESE_TRADITIONAL; a de/AT locale
                // finds no "de-AT" and falls through to "de".
                fromCode("$langCode-$country")?.let { return it }
            }

            // Try language only
            fromCode(langCode)?.let { return it }

            // Reached when neither form matches, so this method never returns null.
            return ENGLISH
        }
    }
}

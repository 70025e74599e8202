package data

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import model.Entry

/** One stored value in [preferences] under [key]; [entries] gives it again after each save. */
class Repository(val preferences: SharedPreferences, val dispatcher: CoroutineDispatcher, val key: String) {
    private val saves = MutableStateFlow(0)

    val entries: Flow<Entry?> = saves.map { preferences.getString(key, null)?.let { text -> Entry(text) } }

    internal fun save(text: String) {
        preferences.edit().putString(key, text).commit()
        saves.value++
    }
}

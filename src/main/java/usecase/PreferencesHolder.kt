/*
 * Holds one SharedPreferences instance, exposed read-only, and adds no behavior.
 */
package usecase

import android.content.SharedPreferences

class PreferencesHolder(val sharedPreferences: SharedPreferences)

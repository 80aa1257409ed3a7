package se.jalnevio.app.impl

import android.content.Context
import android.content.SharedPreferences
import se.jalnevio.app.SettingsInterface
import java.util.Date

/**
 * Settings in the app's SharedPreferences. The application creates this before it has a base
 * context, so the preferences are looked up on each use, not here.
 */
class SharedPreferenceSettings(private val context: Context) : SettingsInterface {
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    override fun getString(key: String, defaultValue: String): String {
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    override fun setString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    // Dates are stored as milliseconds since the epoch.
    override fun getDate(key: String, defaultValue: Date): Date {
        return Date(preferences.getLong(key, defaultValue.time))
    }

    override fun setDate(key: String, value: Date) {
        preferences.edit().putLong(key, value.time).apply()
    }
}

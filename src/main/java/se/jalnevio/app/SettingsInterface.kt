package se.jalnevio.app

import java.util.Date

/**
 * Key-value settings of the app, kept across starts.
 */
interface SettingsInterface {
    fun getString(key: String, defaultValue: String): String
    fun setString(key: String, value: String?)
    fun getDate(key: String, defaultValue: Date): Date
    fun setDate(key: String, value: Date)
}

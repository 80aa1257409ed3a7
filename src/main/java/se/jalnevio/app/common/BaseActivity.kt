package se.jalnevio.app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import se.jalnevio.app.JalnevioActivityInterface
import se.jalnevio.app.JalnevioApplication

/**
 * Base for activities that take the stored theme colour and react to cache and role broadcasts
 * while resumed.
 */
abstract class BaseActivity: AppCompatActivity(), JalnevioActivityInterface {
    val appState:JalnevioApplication
        get() = application as JalnevioApplication

    /**
     * The stored theme colour. parseColor throws on a value it cannot parse, e.g. a theme_color
     * without a leading '#'; the default colour stands in for it.
     */
    val themeColor: Int
        get() {
            val theme = appState.appSettings.getString("app-theme_color", "#10A5C5")
            return try { Color.parseColor(theme) } catch (e: IllegalArgumentException) { Color.parseColor("#10A5C5") }
        }

    fun reTheme() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add flag indicating that this app will be responsible for drawing its system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // assign the colors
        // statusBarColor only takes effect with translucent status cleared and the
        // draw-backgrounds flag set, as done above.
        window.statusBarColor = themeColor

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        reTheme()
    }

    override fun onResume() {
        val filter = IntentFilter()
        filter.addAction("se.jalnevio.app.CACHE_UPDATED")
        filter.addAction("se.jalnevio.app.ROLE_CHANGED")
        // Registered here and unregistered in onPause so the pair stays balanced. Broadcasts sent
        // while paused are not seen.
        registerReceiver(cacheUpdatedReceiver, filter)
        super.onResume()
    }

    override fun onPause() {
        unregisterReceiver(cacheUpdatedReceiver)
        super.onPause()
    }

    override fun getContext(): Context {
        return this
    }

    private val cacheUpdatedReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
        
            when (intent?.action) {
                "se.jalnevio.app.CACHE_UPDATED" -> {
                    // intent cannot be null here because the when matched its action.
                    val success = intent!!.getBooleanExtra("SUCCESS", false)
                    onCacheUpdate(success)
                }
                "se.jalnevio.app.ROLE_CHANGED" -> {
                    onRoleChange()
                }
            }
        }
    }
}

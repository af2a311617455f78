/*
 * Shows a full-screen about page whose image and localized text are chosen from the app variant
 * string held by TorteTor. onCreate hides the system bars, using the API 30 insets controller or,
 * on older releases, the legacy visibility flags. It then keeps the screen on and fills the image
 * and text views. Any touch on the screen ends the activity. The credits button is hidden, though
 * it is still wired to open the attributions screen.
 */
package com.tortetor.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import com.tortetor.settings.AttributionsActivity
import com.tortetor.utils.TorteTor
import androidx.core.content.ContextCompat
import app.resources.ids.ColorRes
import app.resources.ids.DrawableIds
import app.resources.ids.LayoutIds
import app.resources.ids.ViewIds

class AboutActivity : Activity() {
    /**
     * Shows the about screen in full screen, with the image and text of the current app variant.
     *
     * @param savedInstanceState
     * saved state, may be `null`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityAbout)
        // On API 30 and later the window draws behind the system bars and hides both of them; they
        // come back briefly when the user swipes from an edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val windowInsetsController = window.insetsController
            if (windowInsetsController != null) {
                windowInsetsController.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                windowInsetsController.hide(WindowInsets.Type.statusBars())
                windowInsetsController.hide(WindowInsets.Type.navigationBars())
            }
        } else {
            // Releases before API 30 use the older visibility flags on the decor view to hide the
            // navigation and status bars.
            val decorView: View = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        window.navigationBarColor = getColor(ColorRes.navigationBar)
        // Keeps the display awake while the about page is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val variant = TorteTor.appVariant
        // Any variant other than "seer", "vox" and "sls", including an unexpected value, falls
        // back to the original icon.
        when(variant) {
            "seer" -> {
                val icon = findViewById<ImageView>(ViewIds.aboutImage)
                icon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.seerIcon))
            }
            "vox" -> {
                val icon = findViewById<ImageView>(ViewIds.aboutImage)
                icon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.voxIcon))
            }
            "sls" -> {
                val icon = findViewById<ImageView>(ViewIds.aboutImage)
                icon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.slsIcon))
            }
            else -> {
                val icon = findViewById<ImageView>(ViewIds.aboutImage)
                icon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.originalIcon))
            }
        }
        // The text is set from a localized string key, chosen per variant with the same fallback
        // to the original description.
        when(variant) {
            "sls" -> {
                findViewById<LocalizedLabel>(ViewIds.aboutText).setLocalizedText("SLSSplashDescription")
            }
            "vox" -> {
                findViewById<LocalizedLabel>(ViewIds.aboutText).setLocalizedText("TorteTorVOXAbout")
            }
            "seer" -> {
                findViewById<LocalizedLabel>(ViewIds.aboutText).setLocalizedText("HowDoesSeerWork")
            }
            else -> {
                findViewById<LocalizedLabel>(ViewIds.aboutText).setLocalizedText("OriginalSplashDescription")
            }
        }
        val creditsButton: View? = findViewById<View?>(ViewIds.creditsButton)
        // The button may be absent from the layout, so it is only set up when it is found.
        if (creditsButton != null) {
            creditsButton.visibility = View.GONE
            creditsButton.setOnClickListener { view -> openAttributions(this, view) }
        }
    }

    /**
     * Opens the attributions activity.
     */
    private fun openAttributions(activity: Activity, unusedView: View) {
        startActivity(
            Intent(activity, AttributionsActivity::class.java)
        )
    }

    /**
     * Finishes the activity.
     *
     * @param event
     * Motion event.
     * @return true
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any touch that reaches the activity closes it, and returning true marks the event as
        // consumed.
        finish()
        return true
    }
}

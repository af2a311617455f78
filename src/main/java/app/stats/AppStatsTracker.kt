package app.stats

import android.app.Activity
import com.tortetor.utils.TorteTor

/** Counts the screens shown, in the app's one analytics log (TorteTor.logAnalyticsEvent). */
class AppStatsTracker private constructor() {
    fun track(activity: Activity) {
        TorteTor.logAnalyticsEvent("screen_view", activity.javaClass.simpleName, null, null)
    }

    companion object {
        private val instance = AppStatsTracker()

        fun getInstance(): AppStatsTracker = instance
    }
}

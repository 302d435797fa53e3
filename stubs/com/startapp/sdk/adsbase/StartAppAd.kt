// Stand-in for the ad SDK's StartAppAd, which no registry here serves: it shows no ad and counts the calls.
package com.startapp.sdk.adsbase

import android.app.Activity

object StartAppAd {
    /**
     * The real StartAppAd has no such counter; tests read it to see back presses reach the SDK.
     */
    var shown = 0

    @JvmStatic
    fun onBackPressed(activity: Activity) { shown++ }
}

// Stand-in for the ad SDK's StartAppAd, which no registry here serves: it shows no ad.
package com.startapp.sdk.adsbase

import android.app.Activity

object StartAppAd {
    @JvmStatic
    fun onBackPressed(activity: Activity) {}
}

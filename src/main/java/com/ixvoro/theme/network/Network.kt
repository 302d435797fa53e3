/*
 * Two system checks: whether the active network is connected, and whether a package is installed,
 * where NameNotFoundException counts as not installed.
 */
package com.ixvoro.theme.network

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

fun isNetworkConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}

fun isInstalled(context: Context, packageName: String): Boolean = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

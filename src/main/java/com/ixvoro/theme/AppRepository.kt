/*
 * Builds the theme catalog screen: a two-column grid driven by MainAdapter, a horizontal preview
 * pager, a rate prompt, an about dialog and store, share, feedback and uninstall launches.
 * create() must run first, because it sets the content view that the lazy view lookups depend on.
 * It then starts WebRepository.load with this instance, and success() or failed() hand results to
 * the adapter. Timestamps and a counter in the main_pref preferences decide when the rate alert
 * may appear. The destroyed flag stops dialogs from opening after destroy().
 */
package com.ixvoro.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.animation.Animator
import android.animation.ObjectAnimator
import android.widget.Button
import android.widget.RatingBar

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvoro.theme.adapter.MainAdapter
import com.ixvoro.theme.adapter.PreviewAdapter
import com.ixvoro.theme.model.App
import com.ixvoro.theme.network.WebRepository
import com.ixvoro.theme.network.isInstalled
import com.ixvoro.theme.network.isNetworkConnected
import com.ixvoro.theme.snaprecycler.RVPagerSnapHelperListenable
import com.startapp.sdk.adsbase.StartAppAd

import kotlin.random.Random

/**
 * Every view lookup, preference access, dialog and launch goes through the given activity.
 */
class AppRepository(val activity: Activity) {
    /**
     * Decided once in create() and cleared when the alert opens, so each create() shows at most
     * one rate alert, even if success() runs again.
     */
    private var isRate: Boolean = false
    /**
     * Set by destroy(). showRateAlert and info check it before showing a dialog.
     */
    private var destroyed: Boolean = false

    private val pref: SharedPreferences by lazy { activity.getSharedPreferences("main_pref", Context.MODE_PRIVATE) }
    /**
     * Resolved on first use, which must come after setContentView in create(). Otherwise
     * findViewById returns null and the non-null cast throws.
     */
    private val recyclerView: RecyclerView by lazy { activity.findViewById(R.id.recycler_main) as RecyclerView }
    private val recyclerViewScreen: RecyclerView by lazy { activity.findViewById(R.id.recycler_screen) as RecyclerView }
    private val mainAdapter: MainAdapter by lazy { MainAdapter(this) }
    fun create(){
        // Runs first so that the lazy recyclers used below can find their views.
        activity.setContentView(R.layout.main)
        val layoutManager = GridLayoutManager(activity, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // view type 2 takes a single column, everything else spans the full width
                return if (mainAdapter.getItemViewType(position) == 2) 1 else 2
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mainAdapter
        screenPager()
        // Decided before the load starts, so success() already knows whether to prompt.
        isRate = shouldShowRate()
        // Runs last, once the adapter is attached and isRate is set, because success() relies on
        // both.
        WebRepository.load(this)
    }

    fun destroy(){
        destroyed = true
    }

    private fun screenPager() {
        recyclerViewScreen.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewScreen.adapter = PreviewAdapter(this, previews)
        val snap = RVPagerSnapHelperListenable()
        snap.attachToRecyclerView(recyclerViewScreen)
        // Elevation exists only from Lollipop on. 6 dp is converted to pixels, so a density of 3
        // gives 18 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val d = activity.resources.displayMetrics.density
            recyclerViewScreen.elevation = 6.0f * d
        }
    }

    internal fun failed() {
        mainAdapter.error()
    }

    /**
     * Fills the grid first, then prompts only if create() allowed it.
     */
    internal fun success(themes: List<App>) {
        mainAdapter.success(themes)
        if (isRate) showRateAlert()
    }

    private fun showRateAlert() {
        // The flag is cleared and the show time saved before any view work. This restarts the
        // one-hour gap in shouldShowRate even when the destroyed check below skips the dialog.
        isRate = false
        pref
                .edit()
                .putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis())
                .apply()
        val v = activity.layoutInflater.inflate(R.layout.rate, null)
        val a = AlertDialog.Builder(activity).setView(v).create()
        val rating = v.findViewById(R.id.rating) as RatingBar
        val later = v.findViewById(R.id.tv_later) as Button
        val now = v.findViewById(R.id.tv_now) as Button
        // Now waits for a rating above zero. Later waits for the intro animation to finish.
        later.isEnabled = false
        now.isEnabled = false
        // Inside the lambda, rating is the new float value and shadows the RatingBar of the same
        // name.
        rating.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, _ ->
            if (rating > 0) {
                now.isEnabled = true
            }
        }
        later.setOnClickListener { a.dismiss() }
        now.setOnClickListener {
            // A rating above 3 opens the store, and anything else opens feedback. For example, 4
            // stars rates and 3 stars sends feedback.
            if (rating.rating > 3) {
                rate()
            } else {
                feedback()
            }
        }
        // Sweeps the bar through 1 to 5 stars over one second, after half a second's delay.
        val animation = ObjectAnimator.ofFloat(rating, "rating", 1f, 2f, 3f, 4f, 5f)
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = 1000
        animation.startDelay = 500
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                later.isEnabled = true
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // runOnUiThread runs the block at once on the main thread, or posts it there from any
        // other thread.
        if (destroyed) return
        activity.runOnUiThread {
            a.show()
            animation.start()
        }
    }

    internal fun open(app: App) = openGooglePlay(app.appPackage)

    private fun openGooglePlay(appPackageName: String) {
        // The market URI needs a store app. If nothing handles it, startActivity throws and the
        // web listing opens instead.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: Exception) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Shows the full-size pager at the chosen screenshot. backPressed hides it again.
     */
    internal fun fromSmall(position: Int) {
        recyclerViewScreen.visibility = View.VISIBLE
        recyclerViewScreen.scrollToPosition(position)
    }

    internal fun applyTheme() {
        val packName = PACKAGE
        // A null or blank package means there is no target. Online, only an error with OK is
        // shown. Offline, Retry runs the load again.
        if (packName == null || packName.isBlank()) {
            if (isNetworkConnected(activity.applicationContext)) {
                AlertDialog.Builder(activity).setTitle(R.string.error_alert).setMessage(R.string.error_alert_msg2)
                        .setPositiveButton(android.R.string.ok, null).create().show()
            } else {
                AlertDialog.Builder(activity).setTitle(R.string.error_alert).setMessage(R.string.error_alert_msg)
                        .setPositiveButton(R.string.retry) { _, _ -> WebRepository.load(this) }
                        .setNegativeButton(R.string.cancel, null).create().show()
            }
            return
        }
        // Starts CLASS inside the installed package as a new task, passing this app's package name
        // as the "package" extra. It then stamps the apply time, which shouldShowRate requires to
        // be nonzero.
        if (isInstalled(activity.applicationContext, packName)) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW)
                        .apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            setClassName(packName, CLASS!!)
                        }
                        .putExtra("package", activity.packageName))
                pref
                        .edit()
                        .putLong(KEY_APPLY_TIME, System.currentTimeMillis())
                        .apply()
            } catch (e: Exception) {}
        } else {
            // The target is not installed, so the dialog offers its store page.
            AlertDialog.Builder(activity).setTitle(R.string.error_noapp).setMessage(R.string.error_noapp_msg)
                    .setPositiveButton(R.string.yes) { _, _ -> openGooglePlay(packName) }
                    .setNegativeButton(R.string.no, null).create().show()
        }
    }

    private fun feedback() {
        try {
            val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"))
            // The subject is built from this app's name. A chooser lets the user pick the mail
            // client.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback of " + activity.getString(R.string.app_name))
            sendIntent.putExtra(Intent.EXTRA_TEXT, "")
            activity.startActivity(Intent.createChooser(sendIntent, "Send Feedback via"))
        } catch (e: Exception) {}
    }

    /**
     * Raises the count and stamps the rate time before opening this app's listing. Prompts then
     * stop until a later apply, or for good once the count passes 3.
     */
    internal fun rate() {
        pref.edit()
                .putInt(KEY_RATE_COUNT, pref.getInt(KEY_RATE_COUNT, 0) + 1)
                .putLong(KEY_RATE_TIME, System.currentTimeMillis()).apply()
        openGooglePlay(activity.packageName)
    }

    internal fun share() {
        try {
            // text_template receives the store web link as its format argument.
            val shareText = activity.getString(R.string.text_template, "https://play.google.com/store/apps/details?id=" + activity.packageName)
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shareText), "Share..."))
        } catch (e: Exception) {}
    }

    private fun delete() {
        try {
            // ACTION_DELETE with a package URI asks the system to uninstall this app.
            activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName)))
        } catch (e: Exception) {}
    }

    internal fun info() {
        // The privacy link and the delete option each dismiss the dialog before launching.
        val v = activity.layoutInflater.inflate(R.layout.about, null)
        val d = AlertDialog.Builder(activity).setView(v).create()
        v.findViewById<View>(R.id.tv_privacy_policy).setOnClickListener {
            try {
                d.dismiss()
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.24/")))
            } catch (e: Exception) {}
        }
        v.findViewById<View>(R.id.tv_delete).setOnClickListener {
            d.dismiss()
            delete()
        }
        if (destroyed) return
        activity.runOnUiThread { d.show() }
    }

    /**
     * Returns true only if a theme was applied, that apply is newer than the last rating, the
     * count is at most 3, and the last prompt was over an hour ago. For example, a prompt 90
     * minutes ago gives 5,400,000 ms, which is above 3,600,000 and passes, while one 30 minutes
     * ago fails.
     */
    private fun shouldShowRate(): Boolean {
        val applyTime = pref.getLong(KEY_APPLY_TIME, 0)
        if (applyTime == 0L) {
            return false
        }
        if (applyTime > pref.getLong(KEY_RATE_TIME, 0)) {
            if (pref.getInt(KEY_RATE_COUNT, 0) > 3) {
                return false
            }
            // If the alert was never shown, the stored 0 makes the gap the full epoch time, so
            // this passes.
            return System.currentTimeMillis() - pref.getLong(KEY_RATE_SHOW_TIME, 0) > 1000 * 60 * 60
        }
        return false
    }


    internal fun backPressed(): Boolean{
        // The back press is consumed only while the preview pager is visible, and hiding the pager
        // is its whole effect.
        if (recyclerViewScreen.visibility == View.VISIBLE) {
            recyclerViewScreen.visibility = View.GONE
            // nextInt(3) returns 0, 1 or 2, so about one hide in three also passes the press to
            // StartAppAd.
            if (Random.nextInt(3) == 1) StartAppAd.onBackPressed(activity)
            return true
        }
        return false
    }

    companion object {

        /**
         * Read by applyTheme. The empty default counts as no target.
         */
        internal var PACKAGE: String? = ""
        internal var CLASS: String? = ""


        /**
         * Keys under main_pref: three epoch-millisecond times and the rate counter.
         */
        const val KEY_RATE_TIME = "rate_epochtime"
        const val KEY_RATE_SHOW_TIME = "show_epochtime"
        const val KEY_RATE_COUNT = "count"
        const val KEY_APPLY_TIME = "apply_epochtime"
        /**
         * Handed to PreviewAdapter in this order.
         */
        val previews = listOf("scr_1.webp", "scr_2.webp", "scr_3.webp", "scr_4.webp", "scr_5.webp")
    }

}

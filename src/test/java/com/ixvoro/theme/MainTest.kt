/*
 * Robolectric tests that drive Main against a local HTTP server on port 8765. The server answers
 * with the catalogue file, a chosen body, or nothing until it is started. Each test starts Main,
 * waits for the catalogue result by polling the main looper, then clicks header buttons, cells or
 * dialogs. It checks the started intents, dialogs, preferences and AppRepository statics. Tests
 * that never call serve() exercise the failed-load path.
 */
package com.ixvoro.theme

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.*
import android.net.*
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.*
import com.ixvoro.blue.texture.Main
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * The same text is both served and parsed for expectations, so the assertions follow whatever
     * the file contains.
     */
    private val catalogue = File("stubs/catalogue.json").readText()
    private val app = RuntimeEnvironment.getApplication()
    private val pref = app.getSharedPreferences("main_pref", 0)
    private val play = "details?id=" + BuildConfig.APPLICATION_ID
    private var server: HttpServer? = null

    /**
     * PACKAGE is static and outlives a test, so it is reset here; the poll in
     * applyWithoutCatalogueExplainsAndRetriesOffline waits for it to become non-empty.
     */
    @Before fun clear() { AppRepository.PACKAGE = "" }

    /**
     * Frees port 8765 so the next serve() can bind it again.
     */
    @After fun stop() { server?.stop(0) }

    /** Answers at the catalogue_url setting with [body], as the stand-in under stubs/ does. */
    private fun serve(body: String = catalogue, begin: Boolean = true) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            // A length of 0 makes the response chunked, so a body of any size works, and every
            // path gets the same body.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
            // With begin false the port is bound but nothing is answered until start() is called.
            if (begin) start()
        }
    }

    /**
     * idle() runs the main-looper tasks that are due now; idleFor also advances the paused clock
     * by ms, so delayed posts run too.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (ms > 0) idleFor(Duration.ofMillis(ms)) else idle() }

    /** Starts Main and waits for the catalogue's answer, which a [destroy]ed Main gets after its end. */
    private fun start(destroy: Boolean = false): Main {
        val controller = Robolectric.buildActivity(Main::class.java).setup()
        // Main is destroyed before the server starts, so the catalogue answer arrives after the
        // activity has ended.
        if (destroy) controller.pause().stop().destroy().also { server!!.start() }
        val list = list(controller.get())
        // Polls up to 501 times at 10 ms each, about 5 s, idling the looper so runOnUiThread
        // callbacks land. The count reaches 2 either with one or more themes or with the error
        // row.
        for (i in 0..500) if (list.adapter!!.itemCount < 2) { Thread.sleep(10); idle() }
        return controller.get()
    }

    private fun list(main: Main) = main.findViewById<RecyclerView>(R.id.recycler_main)

    /**
     * Child 0 is the header only while the list sits at its top.
     */
    private fun header(main: Main, id: Int) = list(main).getChildAt(0).findViewById<View>(id)

    private fun click(main: Main, id: Int) = header(main, id).performClick()

    private fun started() = shadowOf(app).nextStartedActivity

    private fun dialog() = ShadowDialog.getLatestDialog()

    private fun message() = shadowOf(dialog() as AlertDialog).message.toString()

    private fun yes() = (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }

    @Test fun startShowsHeaderThenCatalogueInTwoColumns() {
        serve()
        val main = start()
        // The full-size pager stays hidden until a thumbnail is clicked.
        assertEquals(View.GONE, main.findViewById<View>(R.id.recycler_screen).visibility)
        assertEquals(5, (header(main, R.id.small_previews) as ViewGroup).childCount)
        val json = JSONObject(catalogue)
        assertEquals(json.getString("package"), AppRepository.PACKAGE)
        assertEquals(json.getString("class"), AppRepository.CLASS)
        val list = list(main)
        assertEquals(json.getJSONArray("apps").length() + 1, list.adapter!!.itemCount)
        val (a, b) = listOf(list.getChildAt(1), list.getChildAt(2))
        assertEquals(json.getJSONArray("apps").getJSONObject(1).getString("name"), (b as TextView).text)
        // The same top with a to the left of b puts the first two cells in one row, that is, two
        // columns.
        assertTrue(a.top == b.top && a.left < b.left)
    }

    @Test fun failedLoadShowsErrorRow() {
        // No server is running, so the load fails; the body that follows lacks package and fails
        // as well.
        assertEquals(1, list(start()).adapter!!.getItemViewType(1))
        serve("{\"apps\": []}")
        assertEquals(1, list(start()).adapter!!.getItemViewType(1))
    }

    @Test fun openThemeFallsBackToHttpsPage() {
        serve()
        val main = start()
        list(main).getChildAt(1).performClick()
        // Child 1 is the first catalogue entry. Without checkActivities every intent counts as
        // started, so the market URI is recorded.
        assertEquals("market://details?id=com.example.theme.red", started().dataString)
        val https = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.theme.red"))
        shadowOf(app).checkActivities(true)
        // Now only the https intent resolves, so the market start fails and the test expects the
        // https page instead.
        shadowOf(app.packageManager).addResolveInfoForIntent(https, ResolveInfo().apply { activityInfo = ActivityInfo() })
        list(main).getChildAt(1).performClick()
        assertEquals(https.data, started().data)
    }

    @Test fun previewPagerOpensAtPictureAndBackClosesIt() {
        val main = start()
        val screen = main.findViewById<RecyclerView>(R.id.recycler_screen)
        (header(main, R.id.small_previews) as ViewGroup).getChildAt(2).performClick()
        // Lets the pager's scroll to picture 2 settle.
        idle(100)
        assertEquals(2, (screen.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        main.onBackPressed()
        assertTrue(screen.visibility == View.GONE && !main.isFinishing)
        // Every press with the pager visible hides it again; over these presses
        // StartAppAd.onBackPressed must be called at least once.
        repeat(40) { screen.visibility = View.VISIBLE; main.onBackPressed() }
        assertTrue(com.startapp.sdk.adsbase.StartAppAd.shown > 0)
        // The pager is already hidden, so back finishes Main.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test fun applyStartsInstalledLauncherElseOffersIt() {
        serve()
        val main = start()
        click(main, R.id.btn_apply)
        // The launcher is not installed, so confirming the dialog opens its market page.
        yes()
        assertEquals("market://details?id=com.example.launcher", started().dataString)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.launcher" })
        click(main, R.id.btn_apply)
        val intent = started()
        // Once installed, apply starts CLASS directly, passes this app's id as the "package"
        // extra, and stores the apply time.
        assertEquals(AppRepository.CLASS, intent.component!!.className)
        assertEquals(BuildConfig.APPLICATION_ID, intent.getStringExtra("package"))
        assertTrue(pref.getLong(AppRepository.KEY_APPLY_TIME, 0) > 0)
    }

    @Test fun applyWithoutCatalogueExplainsAndRetriesOffline() {
        val main = start()
        click(main, R.id.btn_apply)
        // The catalogue failed with the network up, which gives error_alert_msg2; with no active
        // network the message is error_alert_msg.
        assertEquals(app.getString(R.string.error_alert_msg2), message())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(main, R.id.btn_apply)
        assertEquals(app.getString(R.string.error_alert_msg), message())
        serve()
        // Confirming retries the load, which now reaches the server started just before.
        yes()
        for (i in 0..500) if (AppRepository.PACKAGE == "") { Thread.sleep(10); idle() }
        assertEquals(2, list(main).adapter!!.getItemViewType(1))
    }

    /** Whether a started Main prompts for a rating, with the given stored times and count. */
    private fun prompts(apply: Long, rated: Long = 0, count: Int = 0, shown: Long = 0, destroy: Boolean = false): Boolean {
        // commit() writes synchronously, so Main reads these values when it starts.
        pref.edit().putLong(AppRepository.KEY_APPLY_TIME, apply).putLong(AppRepository.KEY_RATE_TIME, rated)
                .putInt(AppRepository.KEY_RATE_COUNT, count).putLong(AppRepository.KEY_RATE_SHOW_TIME, shown).commit()
        // Comparing with the previous latest dialog counts only a prompt raised by this start.
        val before = dialog()
        start(destroy)
        return dialog() != before
    }

    @Test fun ratePromptRules() {
        serve()
        val now = System.currentTimeMillis()
        // Cases, in order: never applied; rated after applying; count 4; shown 30 min ago
        // (1,800,000 ms). Then count 3 with a prompt about 62 min ago (3,700,000 ms) prompts, and
        // a destroyed Main does not.
        assertFalse(prompts(0))
        assertFalse(prompts(now - 10, rated = now))
        assertFalse(prompts(now, count = 4))
        assertFalse(prompts(now, shown = now - 1_800_000))
        assertTrue(prompts(now, count = 3, shown = now - 3_700_000))
        stop()
        // Rebinds the port without answering, so the catalogue reply comes only after the destroy
        // in start(destroy = true).
        serve(begin = false)
        assertFalse(prompts(now, destroy = true))
    }

    @Test fun ratePromptAnimatesAndSplitsStars() {
        serve()
        assertTrue(prompts(System.currentTimeMillis()))
        val rate = dialog()
        val later = rate.findViewById<View>(R.id.tv_later)
        val stars = rate.findViewById<RatingBar>(R.id.rating)
        // The prompt opens with Later enabled and five stars set.
        assertTrue(later.isEnabled && stars.rating == 5f)
        stars.rating = 4f
        rate.findViewById<View>(R.id.tv_now).performClick()
        // Four stars go to the Play page, while three stars start a chooser that wraps a SENDTO
        // intent.
        assertEquals("market://$play", started().dataString)
        stars.rating = 3f
        rate.findViewById<View>(R.id.tv_now).performClick()
        assertEquals(Intent.ACTION_SENDTO, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        later.performClick()
        assertFalse(rate.isShowing)
    }

    @Test fun rateCountsAndOpensOwnPage() {
        val main = start()
        click(main, R.id.btn_rate)
        assertEquals("market://$play", started().dataString)
        // Rating from the header stores a count of 1 and a rate time.
        assertEquals(1, pref.getInt(AppRepository.KEY_RATE_COUNT, 0))
        assertTrue(pref.getLong(AppRepository.KEY_RATE_TIME, 0) > 0)
    }

    @Test fun shareSendsPlayUrl() {
        val main = start()
        click(main, R.id.btn_share)
        // Sharing goes through a chooser, and the plain-text intent is its EXTRA_INTENT.
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        val text = app.getString(R.string.text_template, "https://play.google.com/store/apps/$play")
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun infoLinksPolicyAndDeletes() {
        val main = start()
        click(main, R.id.btn_info)
        dialog().findViewById<View>(R.id.tv_privacy_policy).performClick()
        assertEquals(Intent.ACTION_VIEW, started().action)
        click(main, R.id.btn_info)
        val about = dialog()
        // Delete closes the about dialog and starts ACTION_DELETE; the policy link above starts a
        // VIEW intent.
        about.findViewById<View>(R.id.tv_delete).performClick()
        assertFalse(about.isShowing)
        assertEquals(Intent.ACTION_DELETE, started().action)
    }
}

/*
 * Parses the catalogue on a new thread and reports back on the UI thread. Any failure becomes null
 * and goes to failed(). On success, PACKAGE and CLASS are set before success() runs.
 */
package com.ixvoro.theme.network

import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App
import org.json.JSONObject
import java.net.URL

object WebRepository {
    /** Reads the catalogue at the catalogue_url setting off the main thread; answers on the UI thread. */
    fun load(repository: AppRepository) {
        val activity = repository.activity
        // The URL is built on the calling thread, so a malformed setting throws here instead of
        // reaching failed().
        val url = URL(activity.getString(R.string.catalogue_url))
        Thread {
            val answer = try {
                val json = JSONObject(url.readText())
                val apps = json.getJSONArray("apps")
                // A body of {"apps": []} lacks "package", so getString throws and the load counts
                // as failed.
                Triple(json.getString("package"), json.getString("class"), List(apps.length()) {
                    apps.getJSONObject(it).run { App(getString("name"), getString("package")) }
                })
            } catch (e: Exception) {
                null
            }
            activity.runOnUiThread {
                if (answer == null) {
                    repository.failed()
                } else {
                    AppRepository.PACKAGE = answer.first
                    AppRepository.CLASS = answer.second
                    repository.success(answer.third)
                }
            }
        }.start()
    }
}

/*
 * Creates the activity and hands its creation, back presses and destruction to AppRepository,
 * which builds the screen and owns its behavior.
 */
package com.ixvoro.blue.texture

import android.app.Activity
import android.os.Bundle
import com.ixvoro.theme.AppRepository

class Main : Activity() {
    private val appRepository: AppRepository by lazy{ AppRepository(this) }
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        appRepository.create()
    }

    override fun onBackPressed() {
        // A true result means the press was handled, so the default finish is skipped.
        if (appRepository.backPressed()) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        appRepository.destroy()
        super.onDestroy()
    }
}

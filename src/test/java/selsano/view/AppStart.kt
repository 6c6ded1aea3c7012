package selsano.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric: the backend stand-in runs, its account is the logged-in user,
 * and MainActivity opens the settings screen. Prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val backend = AppHost.startBackend()
        // Logs in as the backend's first account.
        AppHost.logIn(backend, backend.accounts.keys.first())
        val activity = AppHost.launch()
        println("The settings screen shows:")
        printTexts(activity.window.decorView)
        // Stopping frees the port for the next backend.
        backend.stop()
    }

    private fun printTexts(view: View) {
        // Only visible, non-empty texts are printed. isShown also requires every parent to be
        // visible.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

package selsano.view

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.facebook.internal.FacebookInitProvider
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import selsano.view.ui.settings.fragment.SettingsViewModel
import stubs.Backend

/**
 * Does the host's part for the app under Robolectric: runs the backend stand-in on the port of the
 * app's backend_url, creates the Facebook SDK's init provider, and stores a logged-in user in place
 * of the login screen, which is not part of this code.
 */
object AppHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Listens on the port of backend_url, so the app's requests reach it unchanged.
     */
    fun startBackend() = Backend(URL(context.getString(R.string.backend_url)).port)

    /** Stores the backend's account with this e-mail, less its password, as the logged-in user. */
    fun logIn(backend: Backend, email: String) {
        // The toString round trip copies the account, so removing the password leaves the
        // backend's own account intact.
        val user = JSONObject(backend.accounts.getValue(email).toString()).apply { remove("password") }
        // commit writes synchronously, so the user is stored before launch.
        context.getSharedPreferences(SettingsViewModel.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(SettingsViewModel.KEY_USER, user.toString()).commit()
    }

    fun launch(intent: Intent? = null): MainActivity {
        // A process has one Application, but Robolectric makes one per test: drop the statics that keep the first.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Initializes the Facebook SDK before the activity can use it.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "selsano.view.FacebookInitProvider")
        // setup creates, starts, resumes and shows the activity, so the screen is laid out when
        // this returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
}

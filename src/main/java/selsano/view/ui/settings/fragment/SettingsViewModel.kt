/*
 * Stores the user as a single JSON string under KEY_USER in a private preferences file and
 * rebuilds it on each read. Backend work goes through call, which runs each request on a new
 * thread and returns a fresh LiveData. That LiveData gets a value only on success, so a screen
 * observes it together with the shared error LiveData. editProfile and deleteAccount POST a JSON
 * body, and the text getters GET a path and read its text field.
 */
package selsano.view.ui.settings.fragment

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import selsano.view.R
import selsano.view.data.model.internal.user.User
import selsano.view.data.model.request.user.EditProfileRequest

/**
 * Keeps the logged-in user on the device and talks to the app's backend (JSON over HTTP at the
 * backend_url resource). A refusal or an unreachable backend is posted to getErrorMessage.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Joined to each path by plain concatenation, so backend_url must end with a slash for paths
     * such as user/edit.
     */
    private val baseUrl = application.getString(R.string.backend_url)
    private val errorMessage = MutableLiveData<String>()

    /**
     * Null when nothing is stored. Absent keys become null, and store leaves out keys whose value
     * is null because JSONObject.put with null removes the key.
     */
    fun getLoggedInUser(): User? = preferences.getString(KEY_USER, null)?.let {
        val json = JSONObject(it)
        User(
            json.optString("fullName", null), json.optString("email", null),
            json.optString("profileImagePath", null),
            if (json.has("contactPermission")) json.getBoolean("contactPermission") else null,
            json.optString("providerToken", null)
        )
    }

    fun saveProfileImage(path: String) {
        getLoggedInUser()?.let { store(it.copy(profileImagePath = path)) }
    }

    fun logOut() {
        preferences.edit().remove(KEY_USER).apply()
    }

    /**
     * On the device, the name and e-mail come from the backend's answer and the consent comes from
     * contactPermission, not from request. The other fields of user are kept.
     */
    fun editProfile(contactPermission: Boolean, request: EditProfileRequest, user: User): LiveData<Boolean> {
        val body = JSONObject().put("name", request.name).put("surname", request.surname)
            .put("email", request.email).put("oldPassword", request.oldPassword)
            .put("newPassword", request.newPassword).put("newPasswordAgain", request.newPasswordAgain)
            .put("contactPermission", request.contactPermission).put("providerToken", request.providerToken)
        // An answer without fullName or email makes getString throw inside the thread, which posts
        // the generic error instead.
        return call("user/edit", body) { account ->
            store(user.copy(fullName = account.getString("fullName"), email = account.getString("email"),
                contactPermission = contactPermission))
            true
        }
    }

    /**
     * Returns true on any 200 answer. The stored user is not cleared here.
     */
    fun deleteAccount(): LiveData<Boolean> =
        call("user/delete", JSONObject().put("email", getLoggedInUser()?.email)) { true }

    fun getAdText() = text("texts/ad")

    fun getTagText() = text("texts/tag")

    fun getAudienceRepresentativeText() = text("texts/audienceRepresentative")

    fun getContactText() = text("texts/contact")

    fun getContracts(type: String) = text("contracts/$type")

    fun getErrorMessage(): LiveData<String> = errorMessage

    private fun store(user: User) {
        val json = JSONObject().put("fullName", user.fullName).put("email", user.email)
            .put("profileImagePath", user.profileImagePath).put("contactPermission", user.contactPermission)
            .put("providerToken", user.providerToken)
        preferences.edit().putString(KEY_USER, json.toString()).apply()
    }

    private fun text(path: String): LiveData<String> = call(path, null) { it.getString("text") }

    /**
     * GETs the path, or POSTs the body to it, off the main thread and posts the result of a
     * successful answer.
     */
    private fun <T> call(path: String, body: JSONObject?, result: (JSONObject) -> T): LiveData<T> {
        val data = MutableLiveData<T>()
        thread {
            try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Only 200 counts as success. Any other code reads the error stream, which needs a
                // JSON body with a message.
                val ok = connection.responseCode == HttpURLConnection.HTTP_OK
                val stream = if (ok) connection.inputStream else connection.errorStream
                val answer = JSONObject(stream.bufferedReader().use { it.readText() })
                if (ok) data.postValue(result(answer)) else errorMessage.postValue(answer.getString("message"))
            } catch (error: Exception) {
                errorMessage.postValue(getApplication<Application>().getString(R.string.unexpected_error_msg))
            }
        }
        // Returned before the request ends. Values arrive later through postValue on the main
        // thread.
        return data
    }

    companion object {
        const val PREFERENCES = "user"
        const val KEY_USER = "loggedInUser"
    }
}

/*
 * Drives the settings screen under Robolectric against a backend that is started before each test
 * and stopped after it. open writes the backend's account into preferences as the logged-in user
 * and launches MainActivity. Tests then click views and dialog buttons and check the views,
 * toasts, dialogs, the stored user and the backend's accounts. idle runs main-looper work, but
 * backend requests answer from another thread, so those checks poll with waitUntil.
 */
package selsano.view

import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.facebook.AccessToken
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import selsano.view.ui.common.dialog.WebViewDialogFragment
import selsano.view.ui.settings.fragment.SettingsViewModel
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val email = "ali@example.com"
    /**
     * success is the toast expected after a saved change, and error is the generic failure text.
     */
    private val success = "İşlem başarılı."
    private val error = "Beklenmeyen bir hata oluştu. Lütfen tekrar deneyin."
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = AppHost.startBackend()
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun openShowsTheUserAndLogsTheScreen() {
        val activity = open()
        // The name and e-mail come from the account stored by open, and the version comes from the
        // app.
        assertEquals(listOf("Ali Veli Can", email, "Versiyon 4.6.0"), listOf(R.id.tvNameValue, R.id.tvEmailValue, R.id.tvAppVersion).map { text(activity, it) })
        assertTrue(activity.findViewById<View>(R.id.imgProfileImage).isShown)
        // Opening the screen logs it both to the Analytics log and as a DmpHelper page view.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("profil/ayarlar") })
        assertTrue(ShadowLog.getLogsForTag("DmpHelper").any { it.msg.contains("Settings") })
    }

    @Test
    fun guestSeesNoAccountRows() {
        // With no stored user, the account rows are gone while the info rows and the version stay.
        val activity = open(null)
        listOf(R.id.imgProfileImage, R.id.tvEditProfileImage, R.id.tvAccountSettingsSection, R.id.lytName, R.id.lytEmail, R.id.lytPassword, R.id.tvLogOut)
            .forEach { assertEquals(View.GONE, activity.findViewById<View>(it).visibility) }
        listOf(R.id.lytAd, R.id.lytTag, R.id.lytAudienceRepresentative, R.id.lytContact, R.id.tvAppVersion)
            .forEach { assertTrue(activity.findViewById<View>(it).isShown) }
    }

    @Test
    fun backArrowNavigatesUpFromTheStart() {
        val activity = open()
        click(activity, R.id.imgBtnBack)
        // The settings screen is the start destination, so up navigation leaves it current.
        assertEquals(R.id.settingsFragment, activity.findNavController(R.id.navHostFragment).currentDestination?.id)
    }

    @Test
    fun cameraPictureBecomesTheProfileImage() {
        val activity = open()
        val started = pickImage(activity, R.id.tvOptionCamera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        // The test writes the picture itself where the screen is expected to read it, then
        // delivers RESULT_OK with an empty intent.
        val file = File(activity.filesDir, "profileImage.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(file.absolutePath, storedUser()?.profileImagePath)
        assertEquals(success, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun galleryImageIsCopiedAndAnUnreadableOneChangesNothing() {
        val activity = open()
        // A content URI with no provider behind it cannot be read, so the error toast appears and
        // no path is stored.
        shadowOf(activity).receiveResult(pickImage(activity, R.id.tvOptionGallery), Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/1")))
        idle()
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        assertNull(storedUser()?.profileImagePath)
        val picked = File(activity.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        // A file URI is readable, and its bytes are copied into profileImage.jpg in the files
        // directory.
        shadowOf(activity).receiveResult(pickImage(activity, R.id.tvOptionGallery), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        val saved = File(activity.filesDir, "profileImage.jpg")
        assertArrayEquals(byteArrayOf(7, 8, 9), saved.readBytes())
        assertEquals(saved.absolutePath, storedUser()?.profileImagePath)
    }

    @Test
    fun editNameSendsTheRequestAndShowsTheNewName() {
        val activity = open()
        click(activity, R.id.lytName)
        val dialog = ShadowDialog.getLatestDialog()
        // The stored full name is split at its last space: the last word fills the surname and the
        // rest fills the first name.
        assertEquals(listOf("Ali Veli", "Can"), listOf(R.id.etName, R.id.etLastName).map { dialog.findViewById<EditText>(it).text.toString() })
        val box = dialog.findViewById<CheckBox>(R.id.checkBoxCampaign)
        assertTrue(box.isChecked)
        // The box starts from the stored consent. Unticking it checks that false reaches both the
        // device and the backend.
        box.isChecked = false
        dialog.findViewById<EditText>(R.id.etName).setText(" Ayşe ")
        dialog.findViewById<EditText>(R.id.etLastName).setText("Yılmaz")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        // The expected text has no spaces around the first name, so they must be dropped on the
        // way. waitUntil covers the request's background thread.
        waitUntil { text(activity, R.id.tvNameValue) == "Ayşe Yılmaz" }
        assertEquals(success, ShadowToast.getTextOfLatestToast())
        assertEquals("Ayşe Yılmaz" to false, storedUser()!!.fullName to storedUser()!!.contactPermission)
        assertFalse(backend.accounts.getValue(email).getBoolean("contactPermission"))
    }

    @Test
    fun refusedEditShowsTheMessageAndHidesTheProgress() {
        val activity = open()
        click(activity, R.id.lytName)
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.etName).setText("")
            findViewById<EditText>(R.id.etLastName).setText("")
            findViewById<View>(R.id.btnOk).performClick()
        }
        // The backend refuses empty names. Its message appears in an alert, the progress dialog is
        // gone and the old name stays.
        waitUntil { message() == "Ad soyad boş olamaz." }
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
        assertEquals("Ali Veli Can", text(activity, R.id.tvNameValue))
    }

    @Test
    fun oneWordNameIsTheSurname() {
        // Changing the account before open gives the logged-in user a one-word name.
        backend.accounts.getValue(email).put("fullName", "Can")
        click(open(), R.id.lytName)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("", "Can"), listOf(R.id.etName, R.id.etLastName).map { dialog.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun campaignTermsLinkOpensTheEtkContract() {
        val activity = open()
        click(activity, R.id.lytName)
        val consent = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvCheckBoxCampaign)
        (consent.text as Spanned).getSpans(0, consent.text.length, ClickableSpan::class.java).single().onClick(consent)
        // The WebView must show the backend's text for contracts/etk, the type of
        // ContractType.ETKText.
        waitUntil { webText(activity) == backend.texts["/contracts/etk"] }
    }

    @Test
    fun changePasswordChecksTheOldAndTheNewPasswords() {
        val activity = open()
        fun change(old: String, new: String, again: String) {
            click(activity, R.id.lytPassword)
            ShadowDialog.getLatestDialog().run {
                mapOf(R.id.etOldPassword to old, R.id.etNewPassword to new, R.id.etNewPassword2 to again).forEach { (id, value) -> findViewById<EditText>(id).setText(value) }
                findViewById<View>(R.id.btnOk).performClick()
            }
        }
        // Three attempts in turn: a wrong old password, then mismatched new ones, then a valid
        // change that the backend stores.
        change("yanlis", "yeni456", "yeni456")
        waitUntil { message() == "Eski şifreniz hatalı." }
        change("gizli123", "yeni456", "baska")
        waitUntil { message() == "Yeni şifreler aynı değil." }
        change("gizli123", "yeni456", "yeni456")
        waitUntil { ShadowToast.getTextOfLatestToast() == success }
        assertEquals("yeni456", backend.accounts.getValue(email).getString("password"))
    }

    @Test
    fun infoRowsShowTheirOwnTextsOrAnError() {
        val activity = open()
        // Each row must show its own backend text in the newest WebView dialog.
        mapOf(R.id.lytAd to "ad", R.id.lytTag to "tag", R.id.lytAudienceRepresentative to "audienceRepresentative", R.id.lytContact to "contact").forEach { (row, name) ->
            click(activity, row)
            waitUntil { webText(activity) == backend.texts["/texts/$name"] }
        }
        // With the backend stopped the connection fails, and the generic error text appears in an
        // alert.
        backend.stop()
        click(activity, R.id.lytAd)
        waitUntil { message() == error }
    }

    @Test
    fun logOutClearsTheUserAndFacebookAndRestarts() {
        val activity = open()
        // A current Facebook token is set so the test can see logging out clear it.
        AccessToken.setCurrentAccessToken(AccessToken("token", "0000000000000000", "42", null, null, null, null, null, null, null))
        click(activity, R.id.tvLogOut)
        assertNull(storedUser())
        assertNull(AccessToken.getCurrentAccessToken())
        assertGuestRestart(activity)
    }

    @Test
    fun deleteAccountAsksThenDeletesAndLogsOut() {
        val activity = open()
        click(activity, R.id.tvDeleteAccount)
        // No closes the question without a request, and the account still exists.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_no).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(email in backend.accounts)
        click(activity, R.id.tvDeleteAccount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        // Deletion finishes on a background thread, so the test waits for the restart.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertFalse(email in backend.accounts)
        assertNull(storedUser())
        assertGuestRestart(activity)
    }

    private fun open(user: String? = email): MainActivity {
        // Passing null opens the screen as a guest, with nothing stored.
        if (user != null) AppHost.logIn(backend, user)
        return AppHost.launch()
    }

    private fun assertGuestRestart(activity: Activity) {
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, MainActivity::class.java), restart.component)
        // The restart clears the task, and the relaunched screen shows no account rows.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertEquals(View.GONE, AppHost.launch(restart).findViewById<View>(R.id.lytName).visibility)
    }

    private fun pickImage(activity: Activity, option: Int): Intent {
        click(activity, R.id.tvEditProfileImage)
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        // The activity started for a result is the camera or the gallery, depending on the option
        // clicked.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * A fresh view model reads the same preferences file, so it sees what the screen's view model
     * wrote.
     */
    private fun storedUser() = SettingsViewModel(RuntimeEnvironment.getApplication()).getLoggedInUser()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * This is the latest dialog's message view, as set by showMessage. It is null when no dialog
     * has one.
     */
    private fun message() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun webText(activity: MainActivity): String? {
        val host = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        // The dialogs are added to the nav host's child fragment manager, and the last one is the
        // newest. Robolectric's shadow records the data loaded into its WebView.
        val view = host.childFragmentManager.fragments.filterIsInstance<WebViewDialogFragment>().lastOrNull()?.view
        return (view as WebView?)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Runs queued main-looper work, including values posted from background threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        // 250 rounds of about 20 ms give the 5 s named in the failure. Each round idles first so
        // posted results arrive before the check.
        repeat(250) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met in 5 s")
    }
}

/*
 * Shows the settings screen: the logged-in user's profile image, name and email, the app version,
 * and rows that open info texts, dialogs and account actions. When there is no logged-in user, the
 * account rows are hidden and only the general rows stay usable. Each edit dialog builds an
 * EditProfileRequest or asks the view model for data, then observes the returned LiveData. On
 * success it re-reads the user from the view model and calls setViews again. A progress dialog is
 * shown before each request and hidden in the result observer, or by the shared error observer
 * when a request fails.
 */
package selsano.view.ui.settings.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import java.io.FileOutputStream
import selsano.view.R
import selsano.view.data.model.internal.user.User
import selsano.view.data.model.request.user.EditProfileRequest
import selsano.view.ui.base.fragment.BaseFragment
import selsano.view.ui.common.dialog.WebViewDialogFragment
import selsano.view.util.ContractType
import selsano.view.util.dmpclient.DmpHelper
import selsano.view.util.helper.GlideApp
import selsano.view.util.showToast
import selsano.view.util.trimmedText

/**
 * Every view lookup goes through requireView(), so these helpers must run only between
 * onViewCreated and the destruction of the view.
 */
class SettingsFragment : BaseFragment() {
    private val viewModel: SettingsViewModel by viewModels()

    /**
     * Cached copy of the logged-in user. Null selects the guest layout in setViews. It is reloaded
     * from the view model after every successful image or profile change, so the screen never
     * shows stale fields.
     */
    private var user: User? = null

    /**
     * Lazy, so requireContext() runs only on first use after the fragment is attached. The fixed
     * file name means each new picture overwrites the previous one.
     */
    private val profileImageFile by lazy {
        File(requireContext().filesDir, "profileImage.jpg")
    }

    /**
     * FileProvider.getUriForFile throws if this authority or the file's directory is not
     * configured as a provider path. The same Uri is reused as the camera target and as the marker
     * for camera results in onProfileImageSelected.
     */
    private val profileImageUri by lazy {
        FileProvider.getUriForFile(
            requireContext(),
            "selsano.view.provider",
            profileImageFile
        )
    }

    /**
     * Must be registered during fragment construction, as the Activity Result API requires.
     * TakePicture writes into the Uri passed to launch and reports only success, so the handler
     * reuses profileImageUri itself.
     */
    private val profileImageTakePictureResultLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccessful ->
            if (isSuccessful) {
                onProfileImageSelected(profileImageUri)
            }
        }

    /**
     * GetContent returns null when the picker is cancelled, so nothing changes in that case.
     */
    private val profileImageGetImageResultLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                onProfileImageSelected(uri)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logScreen("profil/ayarlar")

        // Must be read before setViews, which branches on whether the user is null.
        user = viewModel.getLoggedInUser()
        setViews()
        setListeners()
        observeError()
        DmpHelper.dmpPageView(requireActivity(),"Settings","Ayarlar")
    }

    /**
     * Fills the profile fields for a logged-in user, or hides every account-only view for a guest.
     * It is called again after each successful change.
     */
    private fun setViews() {
        if (user != null) {
            // The saved image path is the same file after every change, so Glide's disk and memory
            // caches are bypassed. Otherwise the old picture would still show after an overwrite.
            GlideApp.with(this).load(user?.profileImagePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(requireView().findViewById<RoundedImageView>(R.id.imgProfileImage))

            requireView().findViewById<TextView>(R.id.tvNameValue).text = user?.fullName
            requireView().findViewById<TextView>(R.id.tvEmailValue).text = user?.email
        } else {
            // Guest layout: the views tied to an account are set to GONE, which also makes their
            // click listeners unreachable. The delete-account row is not hidden here.
            requireView().findViewById<RoundedImageView>(R.id.imgProfileImage).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tvEditProfileImage).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tvAccountSettingsSection).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.lytName).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.lytEmail).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.lytPassword).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tvLogOut).visibility = View.GONE

        }
        // The version text is a fixed value inserted into a formatted string resource.
        requireView().findViewById<TextView>(R.id.tvAppVersion).text =
            getString(R.string.settings_version_value, "4.6.0")
    }

    /**
     * Listeners are attached even to views that setViews hid, because a GONE view receives no
     * clicks.
     */
    private fun setListeners() {
        requireView().findViewById<ImageButton>(R.id.imgBtnBack).setOnClickListener {
            findNavController().navigateUp()
        }
        requireView().findViewById<TextView>(R.id.tvEditProfileImage).setOnClickListener {
            showEditProfileImageBottomSheet()
        }
        requireView().findViewById<LinearLayout>(R.id.lytName).setOnClickListener {
            showEditNameDialog()
        }
        requireView().findViewById<LinearLayout>(R.id.lytPassword).setOnClickListener {
            showEditPasswordDialog()
        }
        requireView().findViewById<LinearLayout>(R.id.lytAd).setOnClickListener {
            showAdText()
        }
        requireView().findViewById<LinearLayout>(R.id.lytTag).setOnClickListener {
            showTagText()
        }
        requireView().findViewById<LinearLayout>(R.id.lytAudienceRepresentative)
            .setOnClickListener {
                showAudienceRepresentativeText()
            }
        requireView().findViewById<LinearLayout>(R.id.lytContact).setOnClickListener {
            showContactText()
        }
        requireView().findViewById<TextView>(R.id.tvLogOut).setOnClickListener {
            logOut()
        }
        requireView().findViewById<TextView>(R.id.tvDeleteAccount).setOnClickListener {
            openDeleteAccountAlertDialog()
        }

    }

    /**
     * On confirmation, the delete request starts before the dialog closes, and the progress dialog
     * then stays up. On success, the activity restart replaces it. On failure, observeError hides
     * it.
     */
    private fun openDeleteAccountAlertDialog() {
        val dialogView =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_yes_no, null)
        val dialog =
            AlertDialog.Builder(requireContext()).setView(dialogView).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<TextView>(R.id.btn_no).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.btn_yes).setOnClickListener {
            deleteAccount()
            dialog.dismiss()
            showProgressDialog()
        }
        dialog.show()
    }

    /**
     * The Facebook session is cleared only when a valid token exists. The app session is then
     * cleared through the view model.
     */
    private fun logOut() {
        if (isFacebookLoggedIn()) LoginManager.getInstance().logOut()
        viewModel.logOut()

        // makeRestartActivityTask builds an intent that clears the task and relaunches the current
        // activity's component, so no screen from the logged-in state stays on the back stack.
        startActivity(Intent.makeRestartActivityTask(activity?.intent?.component))
    }

    /**
     * Any value emitted by the delete request is treated as completion: it logs out and restarts
     * exactly like logOut, without inspecting the value.
     */
    private fun deleteAccount() {
        viewModel.deleteAccount().observe(viewLifecycleOwner) {
            if (isFacebookLoggedIn()) LoginManager.getInstance().logOut()
            viewModel.logOut()

            startActivity(Intent.makeRestartActivityTask(activity?.intent?.component))
        }
    }

    private fun isFacebookLoggedIn(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()
        // A token that exists but has expired counts as logged out.
        return accessToken != null && !accessToken.isExpired
    }

    /**
     * Dialog.findViewById returns null when the layout lacks the id, so the listeners are attached
     * with safe calls. Each option dismisses the sheet after launching its picker.
     */
    private fun showEditProfileImageBottomSheet() {
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setContentView(R.layout.bottomsheet_imagepicker)
        bottomSheetDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bottomSheetDialog.findViewById<TextView>(R.id.tvOptionCamera)?.setOnClickListener {
            openCameraToEditProfileImage()
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.findViewById<TextView>(R.id.tvOptionGallery)?.setOnClickListener {
            openGalleryToEditProfileImage()
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.show()
    }

    private fun openCameraToEditProfileImage() {
        profileImageTakePictureResultLauncher.launch(profileImageUri)
    }

    private fun openGalleryToEditProfileImage() {
        // The MIME filter limits the system picker to images of any type.
        profileImageGetImageResultLauncher.launch("image/*")
    }

    /**
     * Both pickers end here. A camera result arrives as profileImageUri and is already in
     * profileImageFile. A gallery Uri differs, so its bytes are copied into that same file before
     * saving.
     */
    private fun onProfileImageSelected(uri: Uri) {
        // Images picked from the gallery are copied into the profile image file first
        if (uri != profileImageUri) {
            try {
                // A null stream throws on the non-null assertion and is caught like any other read
                // or write failure. The user then sees the error toast, and nothing is saved.
                requireActivity().contentResolver.openInputStream(uri)!!.use { inputStream ->
                    FileOutputStream(profileImageFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            } catch (error: Exception) {
                requireContext().showToast(R.string.unexpected_error_msg)
                return
            }
        }

        // Only the local file path is handed to the view model. The refresh after it relies on the
        // stored user now carrying this path.
        viewModel.saveProfileImage(profileImageFile.absolutePath)

        user = viewModel.getLoggedInUser()
        setViews()
        requireContext().showToast(R.string.successful_msg)
    }

    /**
     * Splits the stored full name on spaces: the last word becomes the surname and the rest the
     * first name. For example, "Ayse Nur Kaya" gives first name "Ayse Nur" and surname "Kaya",
     * while a single word "Kaya" gives an empty first name and surname "Kaya".
     */
    private fun showEditNameDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_name, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val fullName = user?.fullName
        if (!fullName.isNullOrEmpty()) {
            val nameParts = fullName.split(" ")
            val firstName = nameParts.dropLast(1).joinToString(" ")
            val surname = nameParts.last()
            dialogView.findViewById<TextInputEditText>(R.id.etName).setText(firstName)
            dialogView.findViewById<TextInputEditText>(R.id.etLastName).setText(surname)
        }
        // The checkbox is only ever set to true here, so a fresh unchecked dialog reflects a false
        // or null permission.
        if (user?.contactPermission == true) dialogView.findViewById<CheckBox>(R.id.checkBoxCampaign).isChecked =
            true
        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.tvCheckBoxCampaign).text = setSpanText()
        dialogView.findViewById<TextView>(R.id.tvCheckBoxCampaign).movementMethod =
            LinkMovementMethod.getInstance()
        // A name-only edit: the three password fields are sent as null, and the email is taken
        // unchanged from the cached user. The checkbox state is passed both inside the request and
        // as the separate contactPermission argument.
        dialogView.findViewById<Button>(R.id.btnOk).setOnClickListener {
            editProfile(
                EditProfileRequest(
                    dialogView.findViewById<TextInputEditText>(R.id.etName).trimmedText(),
                    dialogView.findViewById<TextInputEditText>(R.id.etLastName).trimmedText(),
                    user!!.email.orEmpty(),
                    null,
                    null,
                    null,
                    dialogView.findViewById<CheckBox>(R.id.checkBoxCampaign).isChecked,
                    user?.providerToken.toString()
                ),
                dialogView.findViewById<CheckBox>(R.id.checkBoxCampaign).isChecked
            )
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun setSpanText(): SpannableString {
        val etkString = getString(R.string.signup_etk_terms_label)
        val text = getString(R.string.signup_campaign_full_text, etkString)
        val spannableText = SpannableString(text)
        val etkClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                showContractType(ContractType.ETKText.type)
            }
        }
        val startIndex = text.indexOf(etkString)
        spannableText.setSpan(
            etkClickableSpan,
            startIndex,
            startIndex + etkString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableText
    }

    /**
     * Reuses the same name split as the name dialog, so the request resends the current name
     * alongside the three password fields.
     */
    private fun showEditPasswordDialog() {
        val dialogView =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_password, null)
        val dialog =
            AlertDialog.Builder(requireContext()).setView(dialogView).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<Button>(R.id.btnOk).setOnClickListener {
            val nameParts = user?.fullName?.split(" ")
            val firstName = nameParts?.dropLast(1)?.joinToString(" ")
            val surname = nameParts?.last()
            // The request is sent only when the cached user has a non-null contact permission. The
            // dialog is dismissed either way.
            user?.contactPermission?.let { contactPermission ->
                editProfile(
                    EditProfileRequest(
                        firstName,
                        surname,
                        user!!.email.orEmpty(),
                        dialogView.findViewById<TextInputEditText>(R.id.etOldPassword).trimmedText(),
                        dialogView.findViewById<TextInputEditText>(R.id.etNewPassword).trimmedText(),
                        dialogView.findViewById<TextInputEditText>(R.id.etNewPassword2).trimmedText(),
                        contactPermission,
                        user?.providerToken.toString()
                    ),
                    contactPermission
                )
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Shows the progress dialog, then opens a web view dialog with each text the supplied LiveData
     * emits, hiding the progress on every emission.
     */
    private fun showText(showTextFunction: () -> LiveData<String>) {

        showProgressDialog()

        showTextFunction().observe(viewLifecycleOwner) { text ->
            hideProgressDialog()
            val fragment = WebViewDialogFragment.newInstance(
                text = text,
                specialCode = null
            )
            fragment.show(parentFragmentManager)
        }
    }

    /**
     * Each info row logs its own screen name and then delegates to showText with the matching view
     * model getter.
     */
    private fun showAdText() {
        logScreen("ayarlar-reklam")
        showText(viewModel::getAdText)
    }

    private fun showTagText() {
        logScreen("ayarlar-kunye")
        showText(viewModel::getTagText)
    }

    private fun showAudienceRepresentativeText() {
        logScreen("ayarlar-izleyici-temsilcisi")
        showText(viewModel::getAudienceRepresentativeText)
    }

    private fun showContactText() {
        logScreen("ayarlar-iletisim")
        showText(viewModel::getContactText)
    }

    /**
     * Re-reads the user just before sending, because the view model call takes a non-null user. On
     * a false result, the progress dialog stays until the error observer hides it.
     */
    private fun editProfile(editProfileRequest: EditProfileRequest, contactPermission: Boolean) {
        showProgressDialog()
        user = viewModel.getLoggedInUser()
        viewModel.editProfile(contactPermission, editProfileRequest, user!!)
            .observe(viewLifecycleOwner) { isSuccessful ->
                if (isSuccessful) {
                    user = viewModel.getLoggedInUser()
                    hideProgressDialog()
                    setViews()
                    requireContext().showToast(getString(R.string.successful_msg))
                }
            }
    }

    /**
     * A null or empty contract text is ignored, which leaves the progress dialog visible unless an
     * error is emitted.
     */
    private fun showContractType(contractType: String) {
        showProgressDialog()
        viewModel.getContracts(contractType).observe(viewLifecycleOwner) { text ->
            if (!text.isNullOrEmpty()) {

                hideProgressDialog()
                logScreen("üyelik-kosullari")
                val fragment = WebViewDialogFragment.newInstance(
                    text = text,
                    specialCode = null
                )
                fragment.show(parentFragmentManager)
            }
        }
    }

    /**
     * This is the single place where failed requests from every flow hide the progress dialog and
     * show the message.
     */
    private fun observeError() {
        viewModel.getErrorMessage().observe(viewLifecycleOwner) { errorMessage ->
            hideProgressDialog()
            showMessage(errorMessage)
        }
    }
}

package selsano.view.ui.base.fragment

import android.app.ProgressDialog
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import selsano.view.R

/**
 * Base of the app's screens: screen logging, one progress dialog and message alerts.
 */
open class BaseFragment : Fragment() {
    private var progressDialog: ProgressDialog? = null

    /**
     * Analytics is not part of this code: this stand-in only logs the screen name.
     */
    fun logScreen(screenName: String) {
        Log.i("Analytics", "screen: $screenName")
    }

    @Suppress("DEPRECATION")
    fun showProgressDialog() {
        // One dialog per fragment is reused, so repeated calls never stack dialogs. It cannot be
        // cancelled, so the user cannot dismiss it while work runs.
        val dialog = progressDialog ?: ProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.please_wait))
            setCancelable(false)
        }
        progressDialog = dialog
        dialog.show()
    }

    fun hideProgressDialog() {
        // Does nothing if no dialog was shown yet.
        progressDialog?.dismiss()
    }

    fun showMessage(message: String?) {
        // A null message gives an alert with only the OK button.
        AlertDialog.Builder(requireContext()).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }
}

/*
 * newInstance puts the text into the fragment's arguments, onCreateView reads it back and loads it
 * into a WebView built in code that is the whole dialog view, and show adds the dialog under one
 * fixed tag.
 */
package selsano.view.ui.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Shows an HTML text, such as a contract or an info text, in a WebView.
 */
class WebViewDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            // A missing text argument loads an empty page rather than failing.
            loadDataWithBaseURL(null, requireArguments().getString(ARG_TEXT).orEmpty(), "text/html", "UTF-8", null)
        }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TAG)

    companion object {
        private const val TAG = "WebViewDialogFragment"
        private const val ARG_TEXT = "text"
        private const val ARG_SPECIAL_CODE = "specialCode"

        fun newInstance(text: String?, specialCode: String?) = WebViewDialogFragment().apply {
            arguments = bundleOf(ARG_TEXT to text, ARG_SPECIAL_CODE to specialCode)
        }
    }
}

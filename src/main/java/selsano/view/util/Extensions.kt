/*
 * Helpers for short toasts from a resource or a string, and for an edit field's trimmed text,
 * which is empty when the field has none.
 */
package selsano.view.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputEditText

fun Context.showToast(@StringRes resId: Int) = showToast(getString(resId))

fun Context.showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun TextInputEditText.trimmedText(): String = text?.toString()?.trim().orEmpty()

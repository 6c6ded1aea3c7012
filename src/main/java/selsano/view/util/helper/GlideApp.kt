package selsano.view.util.helper

import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's entry to Glide. This build runs no annotation processor to generate it, so it hands on to Glide.
 */
object GlideApp {
    /**
     * The request is tied to the fragment's lifecycle, so loads stop when it is destroyed.
     */
    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)
}

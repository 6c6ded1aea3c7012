// Stand-in for the DMP (audience data) client, which is not part of this code: it only logs each page view.
package selsano.view.util.dmpclient

import android.app.Activity
import android.util.Log

object DmpHelper {
    fun dmpPageView(activity: Activity, name: String, title: String) {
        // Tests look for the page name in the lines logged under this tag.
        Log.i("DmpHelper", "page view: $name ($title) from ${activity.javaClass.simpleName}")
    }
}

// Stand-in for the script host's runtime (io.dcloud.uts): the host sets the Activity it shows.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
	var currentActivity: Activity? = null

	fun getUniActivity(): Activity? = currentActivity
}

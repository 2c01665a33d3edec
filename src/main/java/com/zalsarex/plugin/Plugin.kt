/*
 * Lists the host app's packages and opens the first one that has a launcher entry.
 */
package com.zalsarex.plugin

import android.app.Activity

/** This app as a plugin of Zalsarex: the apps it goes back to, the released one first. */
object Plugin {
    val apps = listOf("com.zalsarex", "com.zalsarex.dbg")
}

/** Opens Zalsarex; false when no app of [plugin] is installed. */
fun backToZalsarex(plugin: Plugin, activity: Activity): Boolean {
    // Order matters here: when both packages are installed the released one wins, and the debug
    // one is tried only when the first has no launch intent.
    val launch = plugin.apps.firstNotNullOfOrNull { activity.packageManager.getLaunchIntentForPackage(it) }
        ?: return false
    activity.startActivity(launch)
    return true
}

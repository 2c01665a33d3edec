/*
 * Launches CallActivity under Robolectric and prints the text of each visible TextView, one per
 * line, walking the view tree depth first.
 */
package com.zalsarex.call

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the plugin under Robolectric and prints what its screen shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, and makes its window
        // visible.
        val activity = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        println(shown(activity.window.decorView).joinToString("\n") { it.text })
    }
}

/** The visible texts under [view], in order. */
fun shown(view: View): List<TextView> = when {
    // Returning here leaves out the whole INVISIBLE or GONE subtree, not just this view.
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
    view is TextView -> listOf(view)
    else -> emptyList()
}

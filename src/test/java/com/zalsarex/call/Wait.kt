/*
 * Lets a test wait for work that is split between Robolectric's paused main looper and real
 * threads.
 */
package com.zalsarex.call

import android.os.Looper
import org.junit.Assert.assertTrue
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, 100 ms of its clock at a time, until [done] holds, for at most 20 s. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // idleFor moves only the looper's clock, so this real pause is what gives other threads
        // time to make progress.
        Thread.sleep(20)
    }
    assertTrue(done())
}

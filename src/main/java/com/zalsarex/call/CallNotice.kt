package com.zalsarex.call

/**
 * What tells the other end of a call that it is being recorded.
 */
interface CallNotice {
    /**
     * Starts the notice. In the shown implementations, calling it while the notice runs has no
     * effect.
     */
    fun start()

    /** Stops the notice until the next [start]. */
    fun stop()
    /**
     * Stops the notice and frees what it holds.
     */
    fun shutdown()
}

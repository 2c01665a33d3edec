package com.zalsarex.call

import android.content.Context
import android.media.AudioManager

/**
 * Pushes the alarm stream near full while a notice plays, and puts back
 * the volume it found once the last holder calls release().
 */
class AlarmVolume(private val context: Context) {

  /**
   * If the service lookup or a call below fails, acquire logs it and release leaves the volume
   * untouched.
   */
  private val audio = context.getSystemService(AudioManager::class.java)

  private var saved: Int? = null
  private var holds = 0

  @Synchronized
  fun acquire() {
    // Only the first holder saves and raises the volume; nested holders just count.
    if (holds++ > 0) return
    runCatching {
      saved = audio.getStreamVolume(STREAM)
      // A maximum of 7 gives 6, since 6.3 truncates.
      audio.setStreamVolume(STREAM, (audio.getStreamMaxVolume(STREAM) * LOUD).toInt(), 0)
    }.onFailure {
      CallState.log(context, "Call notice: could not raise the alarm volume (${it.javaClass.simpleName})")
    }
  }

  @Synchronized
  fun release() {
    // A release without a matching acquire is ignored, so holds never goes below zero.
    if (holds == 0 || --holds > 0) return
    val prior = saved ?: return
    saved = null
    runCatching { audio.setStreamVolume(STREAM, prior, 0) }
  }

  companion object {
    private const val STREAM = AudioManager.STREAM_ALARM
    private const val LOUD = 0.9
  }
}

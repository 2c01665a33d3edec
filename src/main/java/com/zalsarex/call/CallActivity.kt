/*
 * Builds this plugin's one screen in code and redraws it from stored state whenever that state
 * changes. onCreate sets up a vertical layout inside a scroll view and, on API 33 and later, asks
 * for the notification permission. render clears the layout and rebuilds it from CallState;
 * onResume, the permission callback and most control listeners call it. The notice choice, the
 * languages and the set-up steps appear only once consent is stored. Ticking or unticking consent
 * arms or stops CallService. A status block and the last fifteen log lines close the screen.
 */
package com.zalsarex.call

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import com.zalsarex.plugin.Plugin
import com.zalsarex.plugin.backToZalsarex

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import us.eivie.pocketbridge.Spool

/**
 * Consent, recording-notice choice and set-up screen of the call
 * recorder plugin.
 */
class CallActivity : ComponentActivity() {

  /**
   * Registered as a field initialiser because Android requires registration before the activity
   * starts. The answer is ignored: granted or not, the screen is just redrawn.
   */
  private val notifications = registerForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { render() }

  /**
   * This list order is the order of the set-up buttons. Each label gets a tick when CallSetup.met
   * reports that step.
   */
  private val steps = listOf(
    CallSetup.Step.DEVELOPER_OPTIONS to "Developer options on",
    CallSetup.Step.WIFI to "Wi-Fi connected (needed to arm wireless debugging)",
    CallSetup.Step.WIRELESS_DEBUGGING to "Wireless debugging on",
    CallSetup.Step.PAIRED to "Paired with this phone's wireless debugging",
    CallSetup.Step.SELF_START to "Self-start (so a call is caught after a reboot)",
  )

  /**
   * Assigned in onCreate. render reads it, so it must not run before onCreate.
   */
  private lateinit var body: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    body = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // Converts dp to pixels with the display density. At density 2.0, 20 dp becomes 40 px and 24
      // dp becomes 48 px.
      val pad = (20 * dp).toInt()
      setPadding(pad, (24 * dp).toInt(), pad, (24 * dp).toInt())
    }
    setContentView(ScrollView(this).apply { addView(body) })

    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that level no request is
    // made.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  /**
   * A getter, so the density is read from resources each time it is used, not when the field is
   * set up.
   */
  private val dp get() = resources.displayMetrics.density

  override fun onResume() {
    super.onResume()
    // Redrawing here picks up changes made in system settings while the screen was away, such as
    // set-up steps done there.
    render()
    // Re-arm the recorder each time the screen comes back.
    if (CallState.consented(this) && CallState.paired(this)) CallService.arm(this)
  }

  /**
   * Makes every plain text row. The size is in sp, with 8 dp of vertical padding.
   */
  private fun text(sizeSp: Float, value: String) = TextView(this).apply {
    textSize = sizeSp
    text = value
    setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
  }

  private fun render() {
    // Clearing first means each call rebuilds the whole screen rather than adding to it.
    body.removeAllViews()
    body.addView(text(22f, "Call recorder"))
    body.addView(text(14f, NOTICE))

    body.addView(
      CheckBox(this).apply {
        text = "I want this phone's speakerphone calls recorded, and I take responsibility for following the law where I am."
        textSize = 14f
        // The checked state is set before the listener is attached, so showing the stored value
        // does not fire a consent change.
        isChecked = CallState.consented(this@CallActivity)
        setOnCheckedChangeListener { _, on ->
          CallState.setConsented(this@CallActivity, on)
          // Turning consent on arms the recorder only if pairing is already stored. Turning it off
          // stops the service whether paired or not.
          if (on && CallState.paired(this@CallActivity)) {
            CallService.arm(this@CallActivity)
          } else if (!on) {
            CallService.stop(this@CallActivity)
          }
          render()
        }
      },
    )

    if (CallState.consented(this)) {
      body.addView(text(16f, "Recording notice"))
      val current = CallState.notice(this)
      val choice = RadioGroup(this)
      NOTICES.forEach { (id, label) ->
        choice.addView(
          RadioButton(this).apply {
            // A RadioGroup keeps one button checked by view id, so each button needs its own id.
            this.id = View.generateViewId()
            text = label
            isChecked = id == current
            setOnClickListener {
              // Clicking the option that is already selected neither stores nor redraws anything.
              if (id != CallState.notice(this@CallActivity)) {
                CallState.setNotice(this@CallActivity, id)
                render()
              }
            }
          },
        )
      }
      body.addView(choice)

      if (current == CallPolicy.Notice.SPEAK) {
        body.addView(text(16f, "Announcement languages"))
        body.addView(
          text(
            13f,
            "The other party hears \"This call is being recorded.\" in each " +
              "language ticked, one after the other. Tick the languages they " +
              "are likely to understand.",
          ),
        )
        val languages = CallState.languages(this)
        val device = Locale.getDefault().toLanguageTag()
        // The ticks come from announcementLanguages, given the stored list and the device's
        // language tag, not from the stored list alone.
        val chosen = CallPolicy.announcementLanguages(languages, device)
        CallPolicy.NAMES.forEach { (tag, name) ->
          body.addView(
            CheckBox(this).apply {
              text = name
              isChecked = tag in chosen
              setOnCheckedChangeListener { _, on ->
                // Derive from the rendered set rather than storing the
                // toggle alone, so the languages shown as ticked are kept.
                val next = CallPolicy.NAMES.keys.filter { if (it == tag) on else it in chosen }
                CallState.setLanguages(this@CallActivity, next.ifEmpty { null })
                render()
              }
            },
          )
        }
      }

      body.addView(text(16f, "Set-up"))
      steps.forEach { (step, label) ->
        val met = CallSetup.met(this, step)
        body.addView(
          Button(this).apply {
            text = (if (met) "✓  " else "•  ") + label
            // render is passed as a callback, so the button's tick updates once toggle reports
            // back.
            setOnClickListener { CallSetup.toggle(this@CallActivity, step) { render() } }
          },
        )
      }
    }

    // The count is the size of whatever Spool.all returns for the spool directory, taken on each
    // redraw.
    val waiting = Spool(CallStorage.spoolDir(this)).all().size
    val last = CallState.lastCall(this)
    body.addView(
      text(
        14f,
        buildList {
          add(if (CallState.paired(this@CallActivity)) "Paired." else "Not paired yet.")
          // A stored value of 0 means no call has been recorded. Any other value is formatted as a
          // date and time in milliseconds.
          add(
            if (last == 0L) "No call recorded yet."
            else "Last call recorded: " +
              DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(last)),
          )
          add("$waiting recording(s) waiting for Zalsarex to take them.")
          add("Zalsarex copies them to your Google Drive once you approve this plugin there (Settings, External recorders, Add).")
        }.joinToString("\n"),
      ),
    )

    // The way back to Zalsarex appears only after consent is given.
    if (CallState.consented(this)) {
      body.addView(
        Button(this).apply {
          text = "Done — back to Zalsarex"
          setOnClickListener { backToApp() }
        },
      )
    }

    body.addView(
      TextView(this).apply {
        textSize = 12f
        setTextIsSelectable(true)
        // Only the last 15 log lines are shown, and they are selectable so they can be copied.
        text = CallState.lines(this@CallActivity).takeLast(15).joinToString("\n")
        // With no log lines, the view is hidden completely instead of leaving an empty gap.
        visibility = if (CallState.lines(this@CallActivity).isEmpty()) View.GONE else View.VISIBLE
      },
    )
  }

  private fun backToApp() {
    // backToZalsarex returns false when it cannot reach the app, and then the user is told to
    // install it.
    if (!backToZalsarex(Plugin, this)) {
      Toast.makeText(this, "Install the Zalsarex app first", Toast.LENGTH_LONG).show()
    }
  }

  companion object {

    // The disclosure shown above the consent checkbox.
    private const val NOTICE =
      "This plugin records your phone calls — both your side and the " +
        "other party — and hands them to Zalsarex, which copies them to " +
        "your Google Drive and transcribes them.\n\n" +
        "It records ONLY while the call is on speakerphone. A call on the " +
        "earpiece or a headset is not recorded. While a speakerphone " +
        "recording runs, the phone plays a short beep through its " +
        "loudspeaker every 15 seconds, the recognised recording-indicator " +
        "beep, so the other party hears it; or, if you choose it below, it " +
        "says aloud \"This call is being recorded.\" once when the recording " +
        "starts. If you turn the speaker off, the recording stops; turn it " +
        "on again and a new one starts with the notice again.\n\n" +
        "Recording a call can be against the law unless everyone on it " +
        "agrees. The law differs by country and by state. The beep (or the " +
        "spoken notice) is there to tell the other party, but a beep is a " +
        "signal only where people know it means a recording; you are still " +
        "responsible for following the law where you are, and for being " +
        "sure the other party can hear and understand that a call is being " +
        "recorded. Where the beep may not be understood, choose the spoken " +
        "announcement.\n\n" +
        "It records through this phone's wireless debugging, which you pair " +
        "once below. It never opens the microphone itself."

    /**
     * Pairs of stored notice id and label, in display order. A button starts checked when its id
     * equals the stored notice.
     */
    private val NOTICES = listOf(
      CallPolicy.Notice.BEEP to "Beep every 15 seconds (default)",
      CallPolicy.Notice.SPEAK to "Spoken announcement",
    )
  }
}

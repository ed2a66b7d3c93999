/*
 * Sends the phone's location by text message to each number in the active recipient group, and
 * reports the outcome on screen. A tap first checks for a group with numbers and for the two
 * permissions. It then asks for a fresh high-accuracy fix, falling back to the last known location
 * after a failure, a null fix or 10 seconds. Sends are staggered on a main-thread handler, and
 * each carries a sent-report broadcast tagged with the current send. A receiver counts those
 * reports until all arrive or a report timeout ends the flow, and the `busy` flag stops a new send
 * while one is running.
 */
package com.example.maposition

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    companion object {
        private const val REQUEST_PERMISSIONS = 1
        private const val ACTION_SMS_SENT = "com.example.maposition.SMS_SENT"
        private const val EXTRA_RECIPIENT = "recipient"
        private const val EXTRA_SEND = "send"
        /**
         * Caps the wait for a fresh fix before switching to the last known location.
         */
        private const val LOCATION_TIMEOUT_MS = 10_000L
        private const val SEND_STAGGER_MS = 500L
        /**
         * Added to the total stagger time to get the report deadline, so 3 numbers give 20_000 + 3
         * × 500 = 21_500 ms.
         */
        private const val REPORT_TIMEOUT_MS = 20_000L
    }

    private val permissions = arrayOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Timeouts and staggered sends all run on the main thread, which is also where the dynamically
     * registered receiver runs, so the counters below are only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var sendButton: View
    private lateinit var statusText: TextView
    private lateinit var progress: CircularProgressIndicator
    private lateinit var recipientsText: TextView
    private lateinit var groupChips: ChipGroup

    /**
     * Set for the whole send flow; both the start of a new flow and the receiver's counting depend
     * on it.
     */
    private var busy = false
    private var expectedReports = 0
    private var receivedReports = 0
    private var successCount = 0
    private val failedNumbers = mutableListOf<String>()
    private var reportTimeout: Runnable? = null
    /**
     * Elapsed-realtime stamp taken when a flow starts; it rides on every sent intent so the
     * receiver can match reports to the current flow.
     */
    private var sendTag = 0L

    private val smsSentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reports arriving after the flow has finished or timed out, or tagged with an earlier
            // send, are ignored, so a late broadcast cannot change the counters of a later send.
            if (!busy || intent.getLongExtra(EXTRA_SEND, -1) != sendTag) return
            // A missing extra still counts as a report; it is listed as "?" if it failed.
            val recipient = intent.getStringExtra(EXTRA_RECIPIENT) ?: "?"
            receivedReports++
            if (resultCode == Activity.RESULT_OK) successCount++ else failedNumbers.add(recipient)
            // With 2 expected, the first report only updates the progress text, and the second
            // finishes the flow.
            if (receivedReports >= expectedReports) {
                finishSending()
            } else {
                setStatus(getString(R.string.status_sending_progress, receivedReports, expectedReports))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sendButton = findViewById(R.id.sendButton)
        statusText = findViewById(R.id.statusText)
        progress = findViewById(R.id.progress)
        recipientsText = findViewById(R.id.recipientsText)
        groupChips = findViewById(R.id.groupChips)

        // The receiver is not exported, so the sent intents name this package explicitly to reach
        // it.
        ContextCompat.registerReceiver(
            this, smsSentReceiver, IntentFilter(ACTION_SMS_SENT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        sendButton.setOnClickListener { startSendFlow() }
        findViewById<MaterialCardView>(R.id.recipientsCard).setOnClickListener { openSettings() }
        findViewById<View>(R.id.emergencyButton).setOnClickListener {
            // Opens the dialer with the number filled in; no call is placed and no permission is
            // asked.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so group changes made in the settings screen show on return.
        refreshRecipientsCard()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping all handler callbacks cancels pending staggered sends and timeouts, so none of
        // them touch views after destroy.
        unregisterReceiver(smsSentReceiver)
        handler.removeCallbacksAndMessages(null)
    }

    private fun openSettings() = startActivity(Intent(this, SettingsActivity::class.java))

    /**
     * Chips are rebuilt from scratch each time; with no groups, only the "none" text is shown.
     */
    private fun refreshRecipientsCard() {
        val groups = Prefs.getGroups(this)
        groupChips.removeAllViews()
        if (groups.isEmpty()) {
            groupChips.visibility = View.GONE
            recipientsText.visibility = View.VISIBLE
            recipientsText.text = getString(R.string.recipients_none)
            return
        }

        recipientsText.visibility = View.VISIBLE
        groupChips.visibility = View.VISIBLE
        val active = Prefs.getActiveGroup(this)!!
        val brand = ContextCompat.getColor(this, R.color.brand_blue)

        for (group in groups) {
            // Groups are matched by name, so each group sharing the active name is styled as
            // active.
            val isActive = group.name == active.name
            val chip = Chip(this).apply {
                text = group.name
                isCheckable = true
                isChecked = isActive
                if (isActive) {
                    chipBackgroundColor = ColorStateList.valueOf(brand)
                    setTextColor(Color.WHITE)
                    setTypeface(Typeface.DEFAULT_BOLD)
                } else {
                    alpha = 0.5f
                }
                setOnClickListener {
                    // Stores the choice, then redraws every chip so the old active chip loses its
                    // styling.
                    Prefs.setActiveGroupName(this@MainActivity, group.name)
                    refreshRecipientsCard()
                }
            }
            groupChips.addView(chip)
        }
        recipientsText.text = active.displayList()
    }

    private fun startSendFlow() {
        // Taps during a running flow do nothing.
        if (busy) return
        val group = Prefs.getActiveGroup(this)
        if (group == null || group.phones.isEmpty()) {
            setStatus(getString(R.string.status_no_recipients))
            openSettings()
            return
        }
        if (!hasPermissions()) {
            // The flow resumes in onRequestPermissionsResult only if both permissions are granted.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
            return
        }
        locateAndSend()
    }

    private fun hasPermissions() = permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, perms: Array<out String>, results: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, perms, results)
        if (requestCode != REQUEST_PERMISSIONS) return
        // An empty result array is what a cancelled request returns, and it is treated like a
        // denial.
        if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) {
            locateAndSend()
        } else {
            setStatus(getString(R.string.status_need_permissions))
        }
    }

    @SuppressLint("MissingPermission")
    private fun locateAndSend() {
        // Counters are cleared and a new tag is taken before any send, so stale reports fail the
        // tag check.
        busy = true
        resetReportState()
        sendTag = SystemClock.elapsedRealtime()
        sendButton.isEnabled = false
        sendButton.alpha = 0.55f
        progress.visibility = View.VISIBLE
        setStatus(getString(R.string.status_locating))

        val fused = LocationServices.getFusedLocationProviderClient(this)
        val cts = CancellationTokenSource()
        // Whichever of the timeout, success or failure runs first sets this, and the other two
        // then do nothing, so at most one path goes on to send.
        var done = false

        val timeout = Runnable {
            if (!done) {
                done = true
                // Cancelling the token stops the pending request once the fallback has taken over.
                cts.cancel()
                fallbackToLastLocation(fused)
            }
        }
        handler.postDelayed(timeout, LOCATION_TIMEOUT_MS)

        val task = fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
        task.addOnSuccessListener { location ->
            if (done) return@addOnSuccessListener
            done = true
            handler.removeCallbacks(timeout)
            // A successful task can still yield a null fix, which goes to the fallback like a
            // failure.
            if (location != null) sendSmsWithLocation(location, stale = false)
            else fallbackToLastLocation(fused)
        }.addOnFailureListener {
            if (done) return@addOnFailureListener
            done = true
            handler.removeCallbacks(timeout)
            fallbackToLastLocation(fused)
        }
    }

    @SuppressLint("MissingPermission")
    private fun fallbackToLastLocation(fused: FusedLocationProviderClient) {
        setStatus(getString(R.string.status_fallback))
        fused.lastLocation
            .addOnSuccessListener { last ->
                if (last != null) sendSmsWithLocation(last, stale = true)
                else abort(getString(R.string.status_no_location))
            }
            .addOnFailureListener { abort(getString(R.string.status_no_location)) }
    }

    @Suppress("DEPRECATION")
    private fun smsManager(): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * API 31 and above get the manager as a system service; older versions use the
             * deprecated default instance.
             */
            getSystemService(SmsManager::class.java)
        else SmsManager.getDefault()

    @SuppressLint("MissingPermission")
    private fun sendSmsWithLocation(location: Location, stale: Boolean) {
        val senderName = Prefs.getName(this)
        // The group is read again here, since the active group may differ from the one checked
        // before locating.
        val group = Prefs.getActiveGroup(this)
        val numbers = group?.phones ?: emptyList()
        if (numbers.isEmpty()) {
            abort(getString(R.string.status_no_recipients)); return
        }

        val mapsUrl = "https://maps.google.com/?q=${location.latitude},${location.longitude}"
        // Whole minutes since the fix, rounded down: a fix 150_000 ms old gives 2, so the stale
        // suffix appears; at 119_999 ms it gives 1 and none is added.
        val ageMin = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - location.time)
        val stalePart = if (stale && ageMin >= 2) getString(R.string.msg_stale_suffix, ageMin) else ""
        // A blank name falls back to the default string, and any name is cut to 40 characters.
        val who = senderName.ifBlank { getString(R.string.msg_default_name) }.take(40)

        val message = getString(R.string.msg_body, who, mapsUrl) + stalePart

        // Set before any send is posted, so the first report is compared against the full count.
        expectedReports = numbers.size
        setStatus(getString(R.string.status_sending_progress, 0, expectedReports))

        // One-shot and, from API 23, immutable.
        var flags = PendingIntent.FLAG_ONE_SHOT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        // Time-based base request code keeps each send's PendingIntent distinct
        val base = (SystemClock.elapsedRealtime() and 0xFFFFF).toInt()

        numbers.forEachIndexed { index, number ->
            handler.postDelayed({
                try {
                    val sentIntent = Intent(ACTION_SMS_SENT)
                        .setPackage(packageName)
                        .putExtra(EXTRA_RECIPIENT, number)
                        .putExtra(EXTRA_SEND, sendTag)
                    val sentPending = PendingIntent.getBroadcast(this, base + index, sentIntent, flags)
                    smsManager().sendTextMessage(number, null, message, sentPending, null)
                } catch (e: Exception) {
                    // A send that throws yields no broadcast, so it is counted here as both
                    // received and failed; otherwise the flow would wait for the timeout.
                    receivedReports++
                    failedNumbers.add(number)
                    if (receivedReports >= expectedReports) finishSending()
                }
            }, index * SEND_STAGGER_MS)
        }

        // Ends the flow with whatever reports have arrived; the rest are summarized as
        // unconfirmed.
        val timeout = Runnable { finishSending() }
        handler.postDelayed(timeout, REPORT_TIMEOUT_MS + numbers.size * SEND_STAGGER_MS)
        reportTimeout = timeout
    }

    private fun finishSending() {
        // Removed here because finishSending can be reached from the receiver or the exception
        // path before the deadline.
        reportTimeout?.let { handler.removeCallbacks(it) }
        reportTimeout = null
        // For example, 3 expected and 2 received with no failures give 1 unconfirmed.
        val unconfirmed = expectedReports - receivedReports
        // Failures outrank unconfirmed sends, so a flow with both reports only the failures.
        val summary = when {
            failedNumbers.isNotEmpty() -> getString(
                R.string.status_sent_partial,
                successCount, expectedReports, failedNumbers.joinToString(", ")
            )
            unconfirmed > 0 -> getString(R.string.status_sent_unconfirmed, successCount, unconfirmed)
            else -> getString(R.string.status_sent_ok, successCount)
        }
        // Clearing `busy` here makes the receiver drop any later reports for this flow.
        resetUi()
        setStatus(summary)
    }

    private fun abort(message: String) {
        // Counters are left as they are; the next flow resets them at its start.
        resetUi()
        setStatus(message)
    }

    private fun resetUi() {
        busy = false
        progress.visibility = View.GONE
        sendButton.isEnabled = true
        sendButton.alpha = 1.0f
    }

    private fun resetReportState() {
        expectedReports = 0
        receivedReports = 0
        successCount = 0
        failedNumbers.clear()
    }

    private fun setStatus(text: String) {
        statusText.text = text
    }
}

/*
 * Checks the main screen: the recipients card and group chips, and the send flow. That flow asks
 * for permissions, waits for a location fix, texts each phone of the active group and tracks
 * delivery reports. The location, SMS and main-looper shadows are held in fields so a test can
 * feed a fix, read what was sent and advance time. send grants both permissions, taps the button
 * and either simulates a fresh fix or lets ten seconds pass. sends then collects the texts, and
 * report replays a text's sent intent with a result code, as the SMS service would.
 */
package com.example.maposition

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val location = shadowOf(app.getSystemService(LocationManager::class.java))
    private val sms = shadowOf(app.getSystemService(SmsManager::class.java))
    private val looper = shadowOf(Looper.getMainLooper())

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun status(a: Activity) = a.findViewById<TextView>(R.id.statusText).text.toString()
    /**
     * The time is set ageMillis before now so a last-known fix can be made to look old. The
     * coordinates reappear in the expected maps link "48.8584,2.2945".
     */
    private fun fix(ageMillis: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.8584; longitude = 2.2945; time = System.currentTimeMillis() - ageMillis
    }

    private fun storeGroups(vararg groups: Group) = Prefs.saveGroups(app, groups.toList())
    /**
     * The second recipient is unnamed, so summaries show its number instead, as in "Maman,
     * 0622222222".
     */
    private val family = Group("Famille", listOf(Recipient("Maman", "0611111111"), Recipient("", "0622222222")))

    /** Taps send with the permissions already granted, gives [fresh] as the fix, and returns each send. */
    private fun send(activity: MainActivity, fresh: Location?): List<ShadowSmsManager.TextSmsParams> {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<View>(R.id.sendButton).performClick()
        // Without a fresh fix, ten seconds pass. Tests passing null rely on the activity's wait
        // for a fix ending within that span and falling back to the last known fix.
        if (fresh != null) location.simulateLocation(fresh) else looper.idleFor(Duration.ofSeconds(10))
        return sends()
    }

    /**
     * Makes one pass per phone of the active group, which must exist. Each pass idles so a pending
     * send runs, reads and clears the last text, then advances 500 ms so sends spaced in time are
     * also caught. mapNotNull drops empty passes, so a flow that sends nothing yields an empty
     * list.
     */
    private fun sends() = Prefs.getActiveGroup(app)!!.phones.mapNotNull {
        looper.idle()
        sms.lastSentTextMessageParams.also { sms.clearLastSentTextMessageParams(); looper.idleFor(Duration.ofMillis(500)) }
    }

    private fun report(params: ShadowSmsManager.TextSmsParams, result: Int) {
        // The saved intent behind the text's sentIntent is broadcast with result as the initial
        // result code, which is what the activity reads as the outcome. The idle lets the receiver
        // run.
        app.sendOrderedBroadcast(shadowOf(params.sentIntent).savedIntent, null, null, null, result, null, null)
        looper.idle()
    }

    @Test
    fun recipientsCardShowsTheActiveGroupAndChipsSwitchIt() {
        val empty = start()
        assertEquals(app.getString(R.string.recipients_none), empty.findViewById<TextView>(R.id.recipientsText).text.toString())
        empty.findViewById<View>(R.id.recipientsCard).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)

        storeGroups(family, Group("Amis", listOf(Recipient("Léa", "0633333333"))))
        val activity = start()
        val chips = activity.findViewById<ChipGroup>(R.id.groupChips)
        val text = activity.findViewById<TextView>(R.id.recipientsText)
        // Two chips, with the first checked because no active name is stored and the first group
        // is used.
        assertEquals(2, chips.childCount)
        assertTrue((chips.getChildAt(0) as Chip).isChecked)
        assertFalse((chips.getChildAt(1) as Chip).isChecked)
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals("Maman, 0622222222", text.text.toString())

        // Tapping a chip stores that group as active and refreshes the recipients text.
        chips.getChildAt(1).performClick()
        assertEquals("Amis", Prefs.getActiveGroupName(app))
        assertTrue((chips.getChildAt(1) as Chip).isChecked)
        assertEquals("Léa", text.text.toString())
    }

    @Test
    fun sendTextsTheFreshFixToEachRecipientAfterThePermissions() {
        storeGroups(family)
        Prefs.setName(app, "Jeanne")
        val activity = start()
        val button = activity.findViewById<View>(R.id.sendButton)
        // With no permissions yet, the first tap only requests SEND_SMS and ACCESS_FINE_LOCATION,
        // in that order.
        button.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // After both are granted, the button stays disabled and the status reads locating until a
        // fix arrives.
        assertFalse(button.isEnabled)
        assertEquals(app.getString(R.string.status_locating), status(activity))

        location.simulateLocation(fix())
        val sent = sends()
        // Texts go out in the group's recipient order, each with the same body built from the name
        // and the maps link.
        assertEquals(listOf("0611111111", "0622222222"), sent.map { it.destinationAddress })
        val message = app.getString(R.string.msg_body, "Jeanne", "https://maps.google.com/?q=48.8584,2.2945")
        assertEquals(listOf(message, message), sent.map { it.text })
        // Progress counts confirmed sends. It stays at 0 of 2 until reports arrive, and the final
        // report turns it into sent_ok with the count and re-enables the button.
        assertEquals(app.getString(R.string.status_sending_progress, 0, 2), status(activity))

        report(sent[0], Activity.RESULT_OK)
        assertEquals(app.getString(R.string.status_sending_progress, 1, 2), status(activity))
        report(sent[1], Activity.RESULT_OK)
        assertEquals(app.getString(R.string.status_sent_ok, 2), status(activity))
        assertTrue(button.isEnabled)
    }

    @Test
    fun withoutRecipientsOrPermissionsNothingIsSent() {
        val none = start()
        none.findViewById<View>(R.id.sendButton).performClick()
        // With no groups, or with a group that has no recipients, sending stops with
        // status_no_recipients and opens Settings.
        assertEquals(app.getString(R.string.status_no_recipients), status(none))
        assertEquals(SettingsActivity::class.java.name, shadowOf(none).nextStartedActivity.component!!.className)

        storeGroups(Group("Vide", emptyList()))
        val empty = start()
        empty.findViewById<View>(R.id.sendButton).performClick()
        assertEquals(app.getString(R.string.status_no_recipients), status(empty))
        assertEquals(SettingsActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)

        storeGroups(family)
        val refused = start()
        refused.findViewById<View>(R.id.sendButton).performClick()
        val request = shadowOf(refused).lastRequestedPermission
        // One denial is enough. Even after 30 seconds nothing is sent and the status asks for
        // permissions.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(app.getString(R.string.status_need_permissions), status(refused))
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    fun withoutAFreshFixTheLastKnownOneIsSentWithItsAge() {
        storeGroups(family)
        val activity = start()
        // The fix is five minutes old and no fresh one comes. The default name is used because
        // none is set, and the stale suffix carries 5.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(ageMillis = 5 * 60_000L))
        val sent = send(activity, fresh = null)
        assertEquals(app.getString(R.string.msg_body, app.getString(R.string.msg_default_name),
            "https://maps.google.com/?q=48.8584,2.2945") + app.getString(R.string.msg_stale_suffix, 5), sent[0].text)

        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(ageMillis = 60_000L))
        // A one-minute-old fix gets no suffix. The check only holds while the suffix text contains
        // "min)".
        assertFalse(send(start(), fresh = null)[0].text.contains("min)"))
    }

    @Test
    fun withNoFixAtAllTheFlowEndsInNoLocation() {
        storeGroups(family)
        val activity = start()
        // With no fresh and no last-known fix, nothing is sent, the status says no location, and
        // the button is usable again.
        assertTrue(send(activity, fresh = null).isEmpty())
        assertEquals(app.getString(R.string.status_no_location), status(activity))
        assertTrue(activity.findViewById<View>(R.id.sendButton).isEnabled)
    }

    @Test
    fun theNameIsCappedAt40Characters() {
        storeGroups(family)
        Prefs.setName(app, "N".repeat(45))
        val sent = send(start(), fix())
        // A 45-character name is cut to its first 40 characters, followed by a space in the body.
        assertTrue(sent[0].text.startsWith("N".repeat(40) + " "))
    }

    @Test
    fun theSummaryNamesFailedAndUnconfirmedSends() {
        storeGroups(family)
        val activity = start()
        val sent = send(activity, fix())
        report(sent[0], Activity.RESULT_OK)
        report(sent[1], SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        // One success and one generic failure give the partial summary, which lists the failed
        // number.
        assertEquals(app.getString(R.string.status_sent_partial, 1, 2, "0622222222"), status(activity))

        val late = send(activity, fix())
        report(late[0], Activity.RESULT_OK)
        // Only the first text is reported. After 21 seconds without a report, the round ends with
        // the unconfirmed summary.
        looper.idleFor(Duration.ofSeconds(21))
        assertEquals(app.getString(R.string.status_sent_unconfirmed, 1, 1), status(activity))

        val next = send(activity, fix())
        // A late report from the previous round must not count toward the new round, which stays
        // at 0 of 2 until its own text is reported.
        report(late[1], Activity.RESULT_OK)
        assertEquals(app.getString(R.string.status_sending_progress, 0, 2), status(activity))
        report(next[0], Activity.RESULT_OK)
        assertEquals(app.getString(R.string.status_sending_progress, 1, 2), status(activity))
    }

    @Test
    fun emergencyButtonOpensTheDialerOn112() {
        val activity = start()
        activity.findViewById<View>(R.id.emergencyButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:112", intent.data.toString())
    }
}

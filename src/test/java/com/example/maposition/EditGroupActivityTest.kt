/*
 * Drives the group editor through the same taps a user makes, starting from Settings, and checks
 * what ends up in Prefs and on screen. Each test opens Settings and taps "add group" or a group's
 * row, then builds the editor from the intent Settings started. Helpers fill the recipient dialog,
 * pick a contact through the fake Contacts provider registered before each test, and tap save.
 * Results are read back through Prefs.getGroups and a freshly built Settings list. The editor's
 * controller is kept so a test can recreate the activity and check that unsaved rows survive.
 */
package com.example.maposition

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditGroupActivityTest {
    /** Plays the Contacts app's provider: a picked phone URI answers with its name and number. */
    class Contacts : ContentProvider() {
        /**
         * The selection is ignored and one row is returned whose columns follow the caller's
         * projection. Each row holds two values placed by position, so the editor must ask for
         * exactly two columns, name first and number second, or addRow fails or the values land in
         * the wrong columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(projection).apply {
                // A URI ending in "1" gives Paul with a spaced number. Any other id gives Zoé with
                // a null number, which aContactWithNoNumberAddsNothing relies on.
                if (uri.lastPathSegment == "1") addRow(arrayOf("Paul", "06 44 44 44 44")) else addRow(arrayOf("Zoé", null))
            }
        /**
         * Only query matters to the editor; the other members do nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Used as the single stored group. Its name "Famille" is also the name that
     * savingRefusesAMissingOrTakenNameAndAnEmptyGroup types to hit the duplicate-name error.
     */
    private val family = Group("Famille", listOf(Recipient("Maman", "0611111111")))

    @Before
    fun contacts() {
        // Registered under ContactsContract.AUTHORITY, which is the authority of the
        // Phone.CONTENT_URI that pickContact returns, so the editor's query reaches Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Set by openFromSettings and kept so a test can call recreate on the same controller.
     */
    private lateinit var editor: ActivityController<EditGroupActivity>

    /** Opens the editor from Settings as the app does: "add group", or a tap on the group's row. */
    private fun openFromSettings(row: Int? = null): EditGroupActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A null row taps "add group", which starts the editor with no group. Any other value taps
        // that child of the groups list to edit the stored group.
        if (row == null) settings.findViewById<View>(R.id.addGroupButton).performClick()
        else settings.findViewById<LinearLayout>(R.id.groupsList).getChildAt(row).performClick()
        // Building from the intent Settings actually started carries its extras, such as the group
        // name, into the editor just as a real start would.
        editor = Robolectric.buildActivity(EditGroupActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        return editor.get()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * In an empty editor the first child is a placeholder TextView, not a recipient row.
     */
    private fun rows(a: Activity) = a.findViewById<LinearLayout>(R.id.recipientsList)

    /** Fills the recipient dialog that [open] shows and taps save; returns the dialog. */
    private fun dialog(open: () -> Unit, name: String, phone: String): AlertDialog {
        open()
        // Idling the main looper lets anything the click posted run, so the dialog is showing
        // before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.recipientNameInput)!!.text = name
        dialog.findViewById<TextView>(R.id.recipientPhoneInput)!!.text = phone
        // The dialog is returned even if it stays open. Tests use this to see a refusal: a
        // rejected phone leaves the dialog showing with an error on the phone field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    private fun addByHand(a: Activity, name: String, phone: String) =
        dialog({ a.findViewById<View>(R.id.addManualButton).performClick() }, name, phone)

    private fun pickContact(a: Activity, id: Int) {
        a.findViewById<View>(R.id.pickContactButton).performClick()
        // The pick request must use ACTION_PICK. The test then answers it with a phone data URI
        // whose last segment is the id that Contacts switches on.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "$id"))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked)
    }

    private fun save(a: Activity) = a.findViewById<View>(R.id.saveGroupButton).performClick()

    @Test
    fun aNewGroupWithATypedAndAPickedRecipientIsSavedAndListed() {
        val edit = openFromSettings()
        assertEquals(app.getString(R.string.group_new), text(edit.window.decorView, R.id.editTitle))
        assertEquals(View.GONE, edit.findViewById<View>(R.id.deleteGroupButton).visibility)
        edit.findViewById<TextView>(R.id.groupNameInput).text = "Famille"
        // The typed number is expected to be kept as typed, spaces and "+33" included. The picked
        // "06 44 44 44 44" is expected to be stored as "0644444444".
        addByHand(edit, "Maman", "+33 6 11 11 11 11")
        pickContact(edit, 1)
        save(edit)

        assertTrue(edit.isFinishing)
        val saved = Group("Famille", listOf(Recipient("Maman", "+33 6 11 11 11 11"), Recipient("Paul", "0644444444")))
        assertEquals(listOf(saved), Prefs.getGroups(app))
        // A new Settings screen reads the stored groups. Its row lists recipient names joined with
        // ", ".
        val list = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.groupsList)
        assertEquals("Maman, Paul", text(list.getChildAt(0), R.id.groupPhones))
    }

    @Test
    fun anExistingGroupIsDeletedAfterConfirmation() {
        // Two groups are stored so that "Amis" remaining proves only the opened group was removed.
        Prefs.saveGroups(app, listOf(family, Group("Amis", listOf(Recipient("Léa", "0633333333")))))
        val edit = openFromSettings(row = 0)
        assertEquals(app.getString(R.string.group_edit), text(edit.window.decorView, R.id.editTitle))
        edit.findViewById<View>(R.id.deleteGroupButton).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation message is formatted with the group's name.
        assertEquals(app.getString(R.string.delete_group_confirm, "Famille"), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the confirm button posts before Prefs is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Amis"), Prefs.getGroups(app).map { it.name })
        assertTrue(edit.isFinishing)
    }

    @Test
    fun theRecipientDialogChecksThePhoneAndEditsRowsInPlace() {
        // The second recipient has an empty name, so its row shows the unnamed_recipient label
        // instead.
        Prefs.saveGroups(app, listOf(Group("Famille", listOf(Recipient("Maman", "0611111111"), Recipient("", "0622222222")))))
        val edit = openFromSettings(row = 0)
        assertEquals(app.getString(R.string.unnamed_recipient), text(rows(edit).getChildAt(1), R.id.recipientName))

        // A two-digit number is refused, and the error text includes the text that was typed.
        val bad = addByHand(edit, "Léa", "12")
        assertTrue(bad.isShowing)
        assertEquals(app.getString(R.string.error_bad_phone, "12"),
            bad.findViewById<TextInputLayout>(R.id.recipientPhoneLayout)!!.error.toString())
        // A number already in the list is refused as a duplicate.
        val duplicate = addByHand(edit, "Léa", "0622222222")
        assertTrue(duplicate.isShowing)
        assertEquals(app.getString(R.string.error_dup_phone),
            duplicate.findViewById<TextInputLayout>(R.id.recipientPhoneLayout)!!.error.toString())
        // Dismissed so the next dialog opened becomes the latest one.
        duplicate.dismiss()

        // Editing row 1 and keeping its own number is accepted, and the dialog closes. The
        // duplicate check must therefore leave out the row being edited.
        val kept = dialog({ rows(edit).getChildAt(1).performClick() }, "Papa", "0622222222")
        assertTrue(!kept.isShowing)
        assertEquals("Papa", text(rows(edit).getChildAt(1), R.id.recipientName))
        rows(edit).getChildAt(0).findViewById<View>(R.id.removeButton).performClick()
        assertEquals(1, rows(edit).childCount)
        // Recreating the activity, as on rotation, must keep the edited, unsaved list. The save
        // below then stores only Papa.
        val turned = editor.recreate().get()
        assertEquals("Papa", text(rows(turned).getChildAt(0), R.id.recipientName))
        save(turned)
        assertEquals(listOf(Group("Famille", listOf(Recipient("Papa", "0622222222")))), Prefs.getGroups(app))
    }

    @Test
    fun savingRefusesAMissingOrTakenNameAndAnEmptyGroup() {
        Prefs.saveGroups(app, listOf(family))
        val edit = openFromSettings()
        val nameLayout = edit.findViewById<TextInputLayout>(R.id.groupNameLayout)
        // A recipient with an empty name is accepted, so the group is not empty when the name
        // checks run.
        addByHand(edit, "", "0655555555")
        save(edit)
        assertEquals(app.getString(R.string.error_no_group_name), nameLayout.error.toString())
        // Typing a name that an existing group already uses gives the duplicate error.
        edit.findViewById<TextView>(R.id.groupNameInput).text = "Famille"
        save(edit)
        assertEquals(app.getString(R.string.error_dup_group), nameLayout.error.toString())

        edit.findViewById<TextView>(R.id.groupNameInput).text = "Amis"
        rows(edit).getChildAt(0).findViewById<View>(R.id.removeButton).performClick()
        // With a new name but no recipients, the refusal comes as a toast rather than a field
        // error.
        save(edit)
        assertEquals(app.getString(R.string.error_no_recipients), ShadowToast.getTextOfLatestToast())
        // Prefs is unchanged after all three refusals.
        assertEquals(listOf(family), Prefs.getGroups(app))
    }

    @Test
    fun renamingTheActiveGroupKeepsItActive() {
        // Renaming must also move the active name. Otherwise the active-group lookup would rest
        // only on Prefs falling back to the first group.
        Prefs.saveGroups(app, listOf(family))
        Prefs.setActiveGroupName(app, "Famille")
        val edit = openFromSettings(row = 0)
        edit.findViewById<TextView>(R.id.groupNameInput).text = "Ma famille"
        save(edit)
        assertNull(edit.findViewById<TextInputLayout>(R.id.groupNameLayout).error)
        assertEquals("Ma famille", Prefs.getActiveGroupName(app))
        assertEquals(listOf("Ma famille"), Prefs.getGroups(app).map { it.name })
    }

    @Test
    fun aContactWithNoNumberAddsNothing() {
        val edit = openFromSettings()
        // Id 2 makes Contacts return a null number. A toast is shown and the list keeps its
        // placeholder.
        pickContact(edit, 2)
        assertEquals(app.getString(R.string.error_contact_no_phone), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.no_recipients_yet), (rows(edit).getChildAt(0) as TextView).text.toString())
    }
}

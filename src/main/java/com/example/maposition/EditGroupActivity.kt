/*
 * Lets the user create a new recipient group or edit an existing one, and stores the result
 * through Prefs. When EXTRA_GROUP is set, onCreate fills the working `recipients` list from the
 * stored group with that name. After a rotation it fills the list from saved state instead.
 * Recipients come from the contact picker (pickContact, then addRecipient) or from the manual
 * dialog (showRecipientDialog). Every change to the list is followed by renderRecipients, which
 * rebuilds the rows. saveGroup replaces or appends the group in the stored list, and confirmDelete
 * removes it, both matching on originalName.
 */
package com.example.maposition

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class EditGroupActivity : AppCompatActivity() {

    /**
     * When this extra is present, the activity opens in edit mode. Without it, the activity
     * creates a new group and hides the delete button.
     */
    companion object { const val EXTRA_GROUP = "group_name" } // edit existing when set

    private lateinit var nameInput: TextInputEditText
    private lateinit var nameLayout: TextInputLayout
    private lateinit var recipientsList: LinearLayout

    // working copy of the group while editing
    private val recipients = mutableListOf<Recipient>()
    /**
     * Holds the group's name as it was when the screen opened. It is the key used to find the
     * stored entry to replace or delete, and it lets a group keep its own name in the duplicate
     * check.
     */
    private var originalName: String? = null

    // validates numbers typed into the recipient dialog
    private val phoneRegex = Regex("^\\+?[0-9][0-9 .\\-]{5,16}$")

    /**
     * Registered as a property initializer so the launcher exists before the activity starts.
     * Cursor columns 0 and 1 follow the projection order: display name, then number.
     */
    private val pickContact = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val uri = res.data?.data ?: return@registerForActivityResult
        contentResolver.query(
            uri,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                // A null column becomes "", so renderRecipients later shows the unnamed label for
                // this row.
                val name = c.getString(0).orEmpty()
                // Only spaces are removed, so "+33 6 12 34" is stored as "+3361234" while hyphens
                // or dots stay. The duplicate check in addRecipient compares this stripped form.
                val number = c.getString(1).orEmpty().replace(" ", "")
                if (number.isBlank()) {
                    Toast.makeText(this, R.string.error_contact_no_phone, Toast.LENGTH_SHORT).show()
                    // Returning from the outer lambda still passes through `use`, so the cursor is
                    // closed.
                    return@registerForActivityResult
                }
                addRecipient(Recipient(name, number))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group)
        recipientsList = findViewById(R.id.recipientsList)
        nameLayout = findViewById(R.id.groupNameLayout)
        nameInput = findViewById(R.id.groupNameInput)
        // A null value here means a new group is being created.
        originalName = intent.getStringExtra(EXTRA_GROUP)

        val isEdit = originalName != null
        findViewById<TextView>(R.id.editTitle).setText(if (isEdit) R.string.group_edit else R.string.group_new)

        // Saved state takes priority over Prefs, so unsaved edits survive a rotation. Prefs are
        // read only on a fresh start.
        if (savedInstanceState != null) {
            // After a rotation the unsaved working list comes back; the name field restores itself.
            val names = savedInstanceState.getStringArrayList("recipient_names").orEmpty()
            // Phones are paired with names by index. This relies on onSaveInstanceState writing
            // both lists in the same order.
            savedInstanceState.getStringArrayList("recipient_phones").orEmpty()
                .forEachIndexed { i, phone -> recipients += Recipient(names[i], phone) }
        } else if (isEdit) {
            // If no stored group has this name, the form stays empty but edit mode remains.
            // saveGroup then finds no index and appends a new group.
            val existing = Prefs.getGroups(this).find { it.name == originalName }
            if (existing != null) {
                nameInput.setText(existing.name)
                recipients += existing.recipients
            }
        }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.pickContactButton).setOnClickListener {
            pickContact.launch(
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            )
        }
        findViewById<MaterialButton>(R.id.addManualButton).setOnClickListener { showRecipientDialog(null) }
        findViewById<MaterialButton>(R.id.saveGroupButton).setOnClickListener { saveGroup() }

        val del = findViewById<MaterialButton>(R.id.deleteGroupButton)
        // Delete is offered only in edit mode, because confirmDelete removes groups by
        // originalName.
        if (isEdit) del.setOnClickListener { confirmDelete() } else del.visibility = View.GONE

        // Runs after the list is filled, so the placeholder text appears only when there really
        // are no recipients.
        renderRecipients()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Recipients are saved as two parallel string lists, which onCreate zips back together by
        // position.
        outState.putStringArrayList("recipient_names", ArrayList(recipients.map { it.name }))
        outState.putStringArrayList("recipient_phones", ArrayList(recipients.map { it.phone }))
    }

    /**
     * Used for contact picks only. It rejects an exact phone match with a toast, while the manual
     * dialog does its own check.
     */
    private fun addRecipient(r: Recipient) {
        if (recipients.any { it.phone == r.phone }) {
            Toast.makeText(this, R.string.error_dup_phone, Toast.LENGTH_SHORT).show(); return
        }
        recipients += r
        renderRecipients()
    }

    /**
     * Each row's click handlers capture its index `i`. Those indices stay valid only until the
     * list changes, which is why every change calls this method again.
     */
    private fun renderRecipients() {
        recipientsList.removeAllViews()
        if (recipients.isEmpty()) {
            val empty = TextView(this)
            empty.text = getString(R.string.no_recipients_yet)
            empty.setPadding(8, 16, 8, 16)
            recipientsList.addView(empty); return
        }
        recipients.forEachIndexed { i, r ->
            val v = layoutInflater.inflate(R.layout.item_recipient, recipientsList, false)
            v.findViewById<TextView>(R.id.recipientName).text = r.name.ifBlank { getString(R.string.unnamed_recipient) }
            v.findViewById<TextView>(R.id.recipientPhone).text = r.phone
            v.findViewById<ImageButton>(R.id.removeButton).setOnClickListener {
                // Removing shifts later entries down by one, and the immediate re-render rebinds
                // every row to its new index.
                recipients.removeAt(i); renderRecipients()
            }
            v.setOnClickListener { showRecipientDialog(i) }   // tap a row to edit it
            recipientsList.addView(v)
        }
    }

    /** Add a manual recipient (editIndex == null) or edit the one at editIndex. */
    private fun showRecipientDialog(editIndex: Int?) {
        // A null editIndex means a new recipient, so the fields start empty.
        val existing = editIndex?.let { recipients[it] }
        val view = layoutInflater.inflate(R.layout.dialog_recipient, null)
        val nameInput = view.findViewById<TextInputEditText>(R.id.recipientNameInput)
        val phoneLayout = view.findViewById<TextInputLayout>(R.id.recipientPhoneLayout)
        val phoneInput = view.findViewById<TextInputEditText>(R.id.recipientPhoneInput)

        if (existing != null) {
            nameInput.setText(existing.name)
            phoneInput.setText(existing.phone)
        }

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(if (existing == null) R.string.recipient_new else R.string.recipient_edit)
            .setView(view)
            .setPositiveButton(R.string.save, null) // override below to validate without closing
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameInput.text.toString().trim()           // optional
                val phone = phoneInput.text.toString().trim()
                // Clears any earlier error so that only the current problem is shown.
                phoneLayout.error = null
                if (phone.isEmpty() || !phoneRegex.matches(phone)) {
                    phoneLayout.error = getString(R.string.error_bad_phone, phone); return@setOnClickListener
                }
                // Skipping the row being edited lets an unchanged number pass. For example,
                // editing index 1 of ["111111", "222222"] and keeping "222222" compares only
                // against "111111".
                if (anyIndexed(recipients, editIndex) { it.phone == phone }) {
                    phoneLayout.error = getString(R.string.error_dup_phone); return@setOnClickListener
                }
                val updated = Recipient(name, phone)
                // Editing replaces the entry in place, so the recipient keeps its position in the
                // list.
                if (editIndex != null) recipients[editIndex] = updated else recipients += updated
                renderRecipients()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /** Like `any`, but skips the entry at [skipIndex] (for editing a recipient in place). */
    private fun anyIndexed(
        list: List<Recipient>, skipIndex: Int?, pred: (Recipient) -> Boolean
    ): Boolean = list.filterIndexed { i, _ -> i != skipIndex }.any(pred)

    /**
     * Checks run in order: empty name, clashing name, then empty recipient list. Each failure
     * returns before anything is written.
     */
    private fun saveGroup() {
        val name = nameInput.text.toString().trim()
        nameLayout.error = null
        // Reads a fresh list on each save and changes it in place before writing it back.
        val all = Prefs.getGroups(this)
        if (name.isEmpty()) { nameLayout.error = getString(R.string.error_no_group_name); return }
        // Editing "Family" and saving it as "Family" passes. Saving it as "Work" while a "Work"
        // group exists fails.
        if (all.any { it.name == name && it.name != originalName }) {
            nameLayout.error = getString(R.string.error_dup_group); return
        }
        if (recipients.isEmpty()) {
            Toast.makeText(this, R.string.error_no_recipients, Toast.LENGTH_SHORT).show(); return
        }

        // For a new group originalName is null and no name matches it, so idx is -1 and the group
        // is appended.
        val idx = all.indexOfFirst { it.name == originalName }
        // toList gives the stored group its own list, separate from the working list.
        val group = Group(name, recipients.toList())
        if (idx >= 0) all[idx] = group else all += group
        Prefs.saveGroups(this, all)

        // if we renamed the active group, keep it pointing at the renamed group
        if (originalName != null && Prefs.getActiveGroupName(this) == originalName) {
            // Runs after saveGroups. Without it, the active name would still hold the old name,
            // which no longer matches any group.
            Prefs.setActiveGroupName(this, name)
        }
        finish()
    }

    /**
     * Any unsaved edits on screen are discarded. Only the stored group matching originalName is
     * affected.
     */
    private fun confirmDelete() {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.delete_group_confirm, originalName))
            .setPositiveButton(R.string.delete) { _, _ ->
                val all = Prefs.getGroups(this)
                // Removes every stored group whose name equals originalName.
                all.removeAll { it.name == originalName }
                Prefs.saveGroups(this, all)
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

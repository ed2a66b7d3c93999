/*
 * Shows the settings screen, where the person's name is saved on every keystroke and the recipient
 * groups appear as tappable rows. onCreate wires the name field and the buttons once. onResume
 * rebuilds the list from Prefs each time the screen comes back, so changes made in
 * EditGroupActivity show on return. A row opens EditGroupActivity with the group's name as an
 * extra, while the add button opens it without one.
 */
package com.example.maposition

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

/** Réglages : nom de la personne + liste des groupes de destinataires. */
class SettingsActivity : AppCompatActivity() {

    /**
     * This is set in onCreate before onResume first calls renderGroups.
     */
    private lateinit var groupsList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        groupsList = findViewById(R.id.groupsList)

        val nameInput = findViewById<TextInputEditText>(R.id.nameInput)
        // The stored name is loaded before the watcher is attached, so filling the field does not
        // trigger a save.
        nameInput.setText(Prefs.getName(this))
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each edit is saved at once and trimmed by Prefs.setName, while the field itself
                // keeps the typed spaces.
                Prefs.setName(this@SettingsActivity, s?.toString() ?: "")
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.addGroupButton).setOnClickListener {
            startActivity(Intent(this, EditGroupActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        renderGroups()
    }

    private fun renderGroups() {
        // Old rows are cleared so that repeated resumes do not duplicate them.
        groupsList.removeAllViews()
        val groups = Prefs.getGroups(this)

        if (groups.isEmpty()) {
            val empty = TextView(this).apply {
                text = getString(R.string.no_groups)
                setPadding(8, 24, 8, 24)
            }
            groupsList.addView(empty)
            return
        }

        // When no stored name matches, getActiveGroup returns the first group, so that row is
        // marked active; two groups with the same name would both be marked.
        val activeName = Prefs.getActiveGroup(this)?.name
        for (group in groups) {
            val row = layoutInflater.inflate(R.layout.item_group, groupsList, false)
            row.findViewById<TextView>(R.id.groupName).text =
                if (group.name == activeName) getString(R.string.group_active_suffix, group.name)
                else group.name
            row.findViewById<TextView>(R.id.groupPhones).text = group.displayList()
            row.setOnClickListener {
                startActivity(Intent(this, EditGroupActivity::class.java)
                    .putExtra(EditGroupActivity.EXTRA_GROUP, group.name))
            }
            groupsList.addView(row)
        }
    }
}

/*
 * Opens Settings the way the app does, from the main screen's recipients card, then checks the
 * name field and the groups list. Rows come from Prefs, and taps on them or on "add group" are
 * read back as the intents Settings started.
 */
package com.example.maposition

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens Settings as the app does: a tap on the main screen's recipients card. */
    private fun openSettings(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.recipientsCard).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun rowText(list: LinearLayout, index: Int, id: Int) =
        list.getChildAt(index).findViewById<TextView>(id).text.toString()

    @Test
    fun theNameIsShownAndStoredTrimmedAsItIsTyped() {
        Prefs.setName(app, "Jeanne")
        val input = openSettings().findViewById<TextView>(R.id.nameInput)
        assertEquals("Jeanne", input.text.toString())
        // Typing stores the trimmed name right away, with no save step, while the field keeps the
        // spaces that were typed.
        input.text = "  Jeanne Dupont "
        assertEquals("Jeanne Dupont", Prefs.getName(app))
        assertEquals("  Jeanne Dupont ", input.text.toString())
    }

    @Test
    fun theGroupsListMarksTheActiveGroupAndOpensItsEditor() {
        Prefs.saveGroups(app, listOf(
            Group("Famille", listOf(Recipient("Maman", "0611111111"), Recipient("", "0622222222"))),
            Group("Amis", listOf(Recipient("Léa", "0633333333")))))
        Prefs.setActiveGroupName(app, "Amis")
        val settings = openSettings()
        val list = settings.findViewById<LinearLayout>(R.id.groupsList)
        assertEquals(2, list.childCount)
        assertEquals("Famille", rowText(list, 0, R.id.groupName))
        // Named recipients show by name and unnamed ones by number, joined with ", ".
        assertEquals("Maman, 0622222222", rowText(list, 0, R.id.groupPhones))
        // Only the active group's name is wrapped in group_active_suffix. The first row stays
        // plain even though groups default to the first.
        assertEquals(app.getString(R.string.group_active_suffix, "Amis"), rowText(list, 1, R.id.groupName))

        list.getChildAt(0).performClick()
        val edit = shadowOf(settings).nextStartedActivity
        assertEquals(EditGroupActivity::class.java.name, edit.component!!.className)
        // The editor identifies the group by its name in EXTRA_GROUP. "Add group" sends no extra,
        // which the editor reads as a new group.
        assertEquals("Famille", edit.getStringExtra(EditGroupActivity.EXTRA_GROUP))

        settings.findViewById<View>(R.id.addGroupButton).performClick()
        val add = shadowOf(settings).nextStartedActivity
        assertEquals(EditGroupActivity::class.java.name, add.component!!.className)
        assertNull(add.getStringExtra(EditGroupActivity.EXTRA_GROUP))

        settings.findViewById<View>(R.id.backButton).performClick()
        assertEquals(true, settings.isFinishing)
    }

    @Test
    fun withNoGroupTheListSaysSo() {
        val list = openSettings().findViewById<LinearLayout>(R.id.groupsList)
        // With no groups, the list holds a single TextView with the no_groups text instead of
        // group rows.
        assertEquals(1, list.childCount)
        assertEquals(app.getString(R.string.no_groups), (list.getChildAt(0) as TextView).text.toString())
    }
}

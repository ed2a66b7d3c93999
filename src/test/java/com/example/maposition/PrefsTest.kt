/*
 * Checks how Prefs reads older stored forms and how it chooses the active group. The tests write
 * raw strings straight into the "MaPositionPrefs" shared preferences that Prefs reads.
 */
package com.example.maposition

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stored = app.getSharedPreferences("MaPositionPrefs", Context.MODE_PRIVATE)

    @Test
    fun theOldPhoneListBecomesOneGroupOnce() {
        // The old "phones" value is split on ";", spaces trimmed and empty parts dropped. It
        // becomes one group named default_group_name, with unnamed recipients.
        stored.edit().putString("phones", "0611111111; 0622222222;;").commit()
        val expected = Group(app.getString(R.string.default_group_name),
            listOf(Recipient("", "0611111111"), Recipient("", "0622222222")))
        assertEquals(listOf(expected), Prefs.getGroups(app))

        // Once converted, a new "phones" value is ignored.
        stored.edit().putString("phones", "0699999999").commit()
        assertEquals(listOf(expected), Prefs.getGroups(app))
    }

    @Test
    fun groupsInTheOlderPhonesFormLoadUnnamedAndSaveInTheCurrentForm() {
        // Groups stored with a "phones" array load as unnamed recipients. Saving them rewrites the
        // JSON with "recipients" and reloads equal.
        stored.edit().putString("groups", """[{"name":"Famille","phones":["0611111111"]}]""").commit()
        val groups = Prefs.getGroups(app)
        assertEquals(listOf(Group("Famille", listOf(Recipient("", "0611111111")))), groups)

        Prefs.saveGroups(app, groups)
        val raw = stored.getString("groups", "")!!
        assertTrue(raw.contains("\"recipients\""))
        assertFalse(raw.contains("\"phones\""))
        assertEquals(groups, Prefs.getGroups(app))
    }

    @Test
    fun anActiveNameThatMatchesNoGroupFallsBackToTheFirst() {
        Prefs.saveGroups(app, listOf(Group("Famille", emptyList()), Group("Amis", emptyList())))
        Prefs.setActiveGroupName(app, "Amis")
        assertEquals("Amis", Prefs.getActiveGroup(app)!!.name)
        // An active name that matches no group falls back to the first stored group.
        Prefs.setActiveGroupName(app, "Voisins")
        assertEquals("Famille", Prefs.getActiveGroup(app)!!.name)
    }
}

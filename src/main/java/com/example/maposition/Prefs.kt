/*
 * Keeps the person's name, the recipient groups and the selected group name in one private
 * SharedPreferences file. Groups are stored as a JSON array under "groups". getGroups reads that
 * array, also accepting groups that hold only a "phones" array. When the key is absent, getGroups
 * turns the semicolon-separated "phones" string into one default group and writes it back through
 * saveGroups. getActiveGroup rereads all groups on each call and falls back to the first group
 * when the stored name matches none.
 */
package com.example.maposition

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Stockage local (SharedPreferences) des réglages et des groupes de destinataires. */
object Prefs {
    private const val FILE = "MaPositionPrefs"

    /**
     * Every accessor reopens the same file by name, and MODE_PRIVATE limits it to this app.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Nom de la personne (facultatif). */
    fun getName(ctx: Context) = sp(ctx).getString("name", "") ?: ""
    fun setName(ctx: Context, name: String) {
        // The name is trimmed before saving, so " Ann " is stored as "Ann".
        sp(ctx).edit().putString("name", name.trim()).apply()
    }

    /** Tous les groupes. Migration depuis l'ancienne liste unique de numéros. */
    fun getGroups(ctx: Context): MutableList<Group> {
        // A null here, not an empty string, means the group list has never been saved, which sends
        // the code into the legacy migration below.
        val raw = sp(ctx).getString("groups", null)
        val out = mutableListOf<Group>()
        if (raw != null) {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val recipients = mutableListOf<Recipient>()
                val rArr = o.optJSONArray("recipients")
                if (rArr != null) {
                    for (k in 0 until rArr.length()) {
                        val r = rArr.getJSONObject(k)
                        // A recipient without "name" gets "", but a missing "phone" makes
                        // getString throw JSONException, as a missing group "name" does further
                        // down.
                        recipients.add(Recipient(r.optString("name", ""), r.getString("phone")))
                    }
                } else {
                    // Compatibilité avec une version où les groupes ne stockaient que des numéros
                    val pArr = o.optJSONArray("phones")
                    if (pArr != null) {
                        for (k in 0 until pArr.length()) {
                            recipients.add(Recipient("", pArr.getString(k)))
                        }
                    }
                }
                out.add(Group(o.getString("name"), recipients))
            }
        } else {
            // Migration depuis l'ancien format (une seule liste de numéros)
            val legacy = (sp(ctx).getString("phones", "") ?: "")
                .split(";").map { it.trim() }.filter { it.isNotEmpty() }
            // Example: "0611; ;0622" becomes ["0611", "0622"], while a blank string yields
            // nothing, so no group is created and nothing is saved.
            if (legacy.isNotEmpty()) {
                out.add(Group(ctx.getString(R.string.default_group_name),
                    mutableListOf<Recipient>().also { l -> legacy.forEach { l.add(Recipient("", it)) } }))
                // Saving writes "groups", so later calls take the JSON branch and the migration
                // runs only once; the old "phones" key is left in place.
                saveGroups(ctx, out)
            }
        }
        return out
    }

    /**
     * This always writes the "recipients" form, so groups read from "phones" are upgraded on their
     * next save. The whole stored list is replaced.
     */
    fun saveGroups(ctx: Context, groups: List<Group>) {
        val arr = JSONArray()
        for (g in groups) {
            val rArr = JSONArray()
            for (r in g.recipients) {
                rArr.put(JSONObject().put("name", r.name).put("phone", r.phone))
            }
            arr.put(JSONObject().put("name", g.name).put("recipients", rArr))
        }
        sp(ctx).edit().putString("groups", arr.toString()).apply()
    }

    /** Nom du groupe sélectionné pour l'envoi. */
    fun getActiveGroupName(ctx: Context) = sp(ctx).getString("activeGroup", "") ?: ""
    fun setActiveGroupName(ctx: Context, name: String) {
        sp(ctx).edit().putString("activeGroup", name).apply()
    }

    fun getActiveGroup(ctx: Context): Group? {
        val groups = getGroups(ctx)
        if (groups.isEmpty()) return null
        // The active name is read again for each group compared, and an empty or stale name
        // selects the first group.
        return groups.find { it.name == getActiveGroupName(ctx) } ?: groups.first()
    }
}

package com.example.maposition

/** A named group of recipients (name + phone number). */
data class Group(
    val name: String,
    val recipients: List<Recipient>
) {
    /**
     * Phones keep the order of recipients, duplicates included.
     */
    val phones: List<String> get() = recipients.map { it.phone }
    /** Comma-separated list of names (falls back to number). */
    fun displayList(): String = recipients.joinToString(", ") { it.name.ifBlank { it.phone } }
}

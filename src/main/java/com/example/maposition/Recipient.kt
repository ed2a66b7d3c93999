package com.example.maposition

/** Une personne destinataire : un nom lisible ("Fils Garçon") + un numéro. */
data class Recipient(val name: String, val phone: String)

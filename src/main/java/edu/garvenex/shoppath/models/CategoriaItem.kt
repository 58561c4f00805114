/*
 * Carries one categoria record for Firebase Realtime Database.
 */
package edu.garvenex.shoppath.models

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Stored keys without a matching field are skipped without a logged warning.
 */
@IgnoreExtraProperties
data class CategoriaItem(
    var id: String? = "",
    var nombre: String? = "",
    var imagen: String? = "",
    var editores: String? = "",
    var orden: String = ""
)

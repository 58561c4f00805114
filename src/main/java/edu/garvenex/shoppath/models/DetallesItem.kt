/*
 * Carries one record tying a lista to a producto with cantidad and orden.
 */
package edu.garvenex.shoppath.models

import com.google.firebase.database.IgnoreExtraProperties

/**
 * All parameters have defaults, so a no-argument constructor exists for Firebase.
 */
@IgnoreExtraProperties
data class DetallesItem(
    var id: String = "",
    var lista: String? = "",
    var producto: String? = "",
    var cantidad: String? = "",
    var categoria: String? = "",
    var imagen:String? = "",
    var orden: String? = ""
)

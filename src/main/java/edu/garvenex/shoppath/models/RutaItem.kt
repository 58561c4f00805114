/*
 * Carries one ruta record linking a usuario to a tienda with an orden value, for Firebase.
 */
package edu.garvenex.shoppath.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class RutaItem(
    var id: String? = "",
    var usuario: String? = "",
    var tienda: String? = "",
    var orden: String? = ""
)

/*
 * Carries one tienda record with nombre, imagen and editores, mapped to Firebase Realtime
 * Database.
 */
package edu.garvenex.shoppath.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class TiendaItem(
    var id: String? = "",
    var nombre: String? = "",
    var imagen: String? = "",
    var editores: String? = ""
)

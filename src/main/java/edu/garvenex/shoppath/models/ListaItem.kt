/*
 * Carries one lista record; unlike the other models, every field here is a non-null String.
 */
package edu.garvenex.shoppath.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class ListaItem(
    var id: String = "",
    var nombre: String = "",
    var editores: String = "",
    var tienda: String = "",
    var imagen: String = ""
)

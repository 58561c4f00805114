/*
 * Carries one producto record whose text form is just its nombre.
 */
package edu.garvenex.shoppath.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class ProductoItem(
    var id: String? = "",
    var nombre: String? = "",
    var imagen: String? = "",
    var editores: String? = "",
    var categoria: String? = ""
) {
    /**
     * Returns nombre as text, so a null nombre yields the string "null", not an empty one.
     */
    override fun toString(): String {
        return nombre.toString()
    }
}

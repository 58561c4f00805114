/*
 * Firebase-mapped user record of email, name and image; extra stored fields are ignored.
 */
package edu.garvenex.shoppath.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class UsuarioItem(var email: String? = "", var nombre: String? = "", var imagen: String?=""){
}

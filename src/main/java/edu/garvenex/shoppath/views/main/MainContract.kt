/*
 * Declares the main screen's contract: the presenter stores or fetches a user, and the view shows
 * a user or a message.
 */
package edu.garvenex.shoppath.views.main

import edu.garvenex.shoppath.models.UsuarioItem

class MainContract {
    interface PresenterInterface{
        fun setUsuario(email:String,nombre:String,imagen:String?)
        fun getUsuario(id:String)
    }

    interface ViewInterface{
        fun displayUsuario(usuario: UsuarioItem)
        fun displayMsg(id: Int)
    }
}

/*
 * Pairs the user screen's view, which shows a user or messages and errors by string resource id,
 * with a presenter that loads and saves users and sets a remote image.
 */
package edu.garvenex.shoppath.views.usuario

import android.widget.ImageView

import edu.garvenex.shoppath.models.UsuarioItem

class UsuarioContract {
    interface ViewInterface{
        fun displayMsg(id:Int)
        fun displayUsuario(usuario: UsuarioItem)
        fun displayError(id_message: Int)
    }
    interface PresenterInterface{
        fun getUsuario(id: String)
        fun setUsuario(nombre:String,imagen:String)
        fun setRemoteImage(id:String,nombre:String,ubi:String,img: ImageView)
    }
}

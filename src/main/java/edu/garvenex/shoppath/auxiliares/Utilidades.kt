package edu.garvenex.shoppath.auxiliares

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.fragment.app.FragmentActivity

import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import edu.garvenex.shoppath.R

import io.reactivex.Observable

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.concurrent.CancellationException

//Clase de utilidades para gestión de fotos y otras acciones que se repiten
open class Utilidades {
    companion object {
        //Mostrar u ocultar la barra de progreso con una animación de opacidad
        fun showProgress(show: Boolean, progress: ProgressBar) {
            // Visibility switches immediately, and only the alpha is animated.
            progress.visibility = if (show) View.VISIBLE else View.INVISIBLE
            progress.animate().setDuration(progress.resources.getInteger(R.integer.config_navAnimTime).toLong())
                .alpha(if (show) 1F else 0F)
                .setListener(object : AnimatorListenerAdapter() {
                    // The no-op listener replaces any listener left on this view's animator by an
                    // earlier call.
                    override fun onAnimationEnd(animation: Animator) {}
                })
        }

        //Método para "pintar" las imagenes en pantalla bien sea desde un enlace (las que
        //vienen del Firebase) o bien desde imagen que está en el proyecto (idDrawable)
        fun cargarImagen(progress: ProgressBar, idImg: Int, strImg: String?, imgv: ImageView) {
            //Muestra el progreso de la barra mientras se carga
            showProgress(true, progress)

            //Si se indica un id de recurso del proyecto, se usa la librería Picasso
            //para "pintar" la imagen en el imageview
            if (idImg != 0) {
                // A resource ID takes precedence over strImg. 0 is never a valid resource ID, so
                // it means "no resource".
                Picasso.get().load(idImg).into(imgv, object : Callback {
                    //si se obtiene imagen, oculta el progreso (OK)
                    override fun onSuccess() {
                        showProgress(false, progress)
                    }

                    //si no se obtiene imagen, oculta el progreso (KO)
                    override fun onError(e: Exception?) {
                        showProgress(false, progress)
                    }
                })
                //si no, por medio de la ruta/URL indicada se "pinta" la imagen
                //usando de nuevo la librería Picasso
            } else if (!strImg.isNullOrEmpty()) {
                Picasso.get().load(strImg).into(imgv, object : Callback {
                    //si se obtiene imagen, oculta el progreso (OK)
                    override fun onSuccess() {
                        showProgress(false, progress)
                    }

                    //si no se obtiene imagen, oculta el progreso (KO)
                    override fun onError(e: Exception?) {
                        showProgress(false, progress)
                    }
                })
                //si no hay imagen, se oculta el progreso directamente
            } else {
                // A recycled row's view drops the picture of its earlier row, and any load of it
                // still under way.
                Picasso.get().cancelRequest(imgv)
                imgv.setImageDrawable(null)
                showProgress(false, progress)
            }
        }

        //Método para subir la imagen escogida por el usuario al Firebase
        fun subirImagenFirebase(ubicacion:String, imgv:ImageView): Observable<Uri> {
            //Crea un observable Uri debido a la URL que va a necesitar como resultado la subida
            // Nothing is uploaded until subscription, and every subscription repeats the upload.
            // onNext or onError is emitted, never onComplete.
            return Observable.create<Uri> { emitter ->
                val storage = Firebase.storage("gs://app-storage.example")

                // Crear la referencia del documento (imagen) para la ruta destino al Firebase
                val storageRef = storage.reference
                val fichImg = storageRef.child(ubicacion)

                // Obtener el bitmap de la imagen escogida por el usuario a partir del Drawable
                val bitmap = (imgv.drawable as BitmapDrawable).bitmap
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val data = baos.toByteArray()

                // Subir al Firebase
                var uploadTask = fichImg.putBytes(data)
                // Rethrowing makes the chained task fail with the upload's own exception, so
                // downloadUrl is requested only after a successful upload.
                uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    return@continueWithTask fichImg.downloadUrl
                }.addOnCompleteListener { task ->
                    //Se envía el resultado obtenido, o el error de la subida
                    if (task.isSuccessful) {
                        emitter.onNext(task.result)
                    } else {
                        emitter.tryOnError(task.exception ?: CancellationException())
                    }
                }
            }
        }

        //Método para activar/desactivar las opciones del menú
        fun activarBotonesMenu(requireActivity: FragmentActivity) {
            //Pone el título del programa seguido del texto de la lista de compra
            requireActivity.title = requireActivity.getString(R.string.app_name) + " - " + requireActivity.getString(R.string.lista_compra)
            //Activación/desactivación de las opciones del menú NavigationView
            requireActivity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.menu_listas).isEnabled = true         //Listas
            requireActivity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.menu_mantenimientos).isEnabled = true //Mantenimientos
            requireActivity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.menu_lista_actual).isEnabled = false    //Lista actual
            requireActivity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.menu_informacion).isEnabled = true //Acerca de
        }


        //Comprobación que la cadena (email) pasada sea válida
        fun isEmailValid(email: String): Boolean {
            // matches() requires the whole string to be an address, so leading or trailing spaces
            // make it invalid.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        //Comprobación de cadena para poder evaluar y buscar acentos tb
        fun unaccent(text: String): String {
            // NFD splits accented letters into a base letter plus combining marks, which the regex
            // strips: "canción" becomes "cancion" and "ñ" becomes "n". Letters with no
            // decomposition, such as "ø", are kept.
            val temp = Normalizer.normalize(text, Normalizer.Form.NFD)
            return "\\p{InCombiningDiacriticalMarks}+".toRegex().replace(temp, "")
        }

        //Método para abrir/cerrar el teclado.
        fun Teclado(requireActivity: FragmentActivity, abrir: Boolean) {
            val imm = requireActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            when (abrir) {
                true -> {
                    // This toggles, so if the keyboard is already visible, passing abrir = true
                    // hides it.
                    imm.toggleSoftInputFromWindow(
                        requireActivity.currentFocus?.windowToken, 0, InputMethodManager.HIDE_NOT_ALWAYS)
                }
                else -> {
                    imm.hideSoftInputFromWindow(
                        requireActivity.currentFocus?.windowToken, 0)
                }
            }
        }
    }
}

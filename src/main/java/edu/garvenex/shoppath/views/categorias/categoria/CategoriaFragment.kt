package edu.garvenex.shoppath.views.categorias.categoria

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.presenters.CategoriaPresenter
import edu.garvenex.shoppath.views.categorias.categoriasLista.CategoriasListaFragment

class CategoriaFragment : Fragment(), CategoriaContract.ViewInterface, IOnBackPressed {

    private var fragmentTransaction: FragmentTransaction? = null
    private lateinit var categoriaPresenter: CategoriaContract.PresenterInterface
    var id: String = ""
    var nombre: String = ""
    var imagen: String = ""
    var editando: Boolean  = false
    var editores: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The current user is the default editor; a passed "Editores" argument replaces it.
        editores = MyApplication.usuarioActual

        editando = false
        this.arguments?.let {
            // When arguments exist, "Nombre", "Id" and "Editores" must all be present; a missing
            // key throws a NullPointerException here.
            nombre = it.getString("Nombre")!!
            id = it.getString("Id")!!
            editores = it.getString("Editores")!!

            editando = true
        }
        val remoteDataSource = RemoteDataSource()
        categoriaPresenter = CategoriaPresenter(this@CategoriaFragment, remoteDataSource)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        val rootView = inflater.inflate(R.layout.categoria_fragment, container, false)
        activity?.title = getString(R.string.categoria) + ":"

        if (nombre != "")
            // Dots are stripped from the id before the lookup, so "a.b" is read as "ab".
            categoriaPresenter.leerCategoria(id.replace(".",""))
        else {
            Utilidades.cargarImagen(rootView.findViewById(R.id.categoria_progress),R.drawable.producto,"",rootView.findViewById(R.id.imgCategoria))
            rootView.findViewById<TextView>(R.id.lblCategoriaActId).text = "ID:"
            rootView.findViewById<EditText>(R.id.etNombreCategoria).setText("")
        }

        rootView.findViewById<EditText>(R.id.etNombreCategoria).requestFocus()

        val interpolator = AnimationUtils.loadInterpolator(
            context,
            android.R.interpolator.fast_out_slow_in
        )

        //Al pulsar el FloatingActionButton se anima y se graba o busca la categoría
        rootView.findViewById<FloatingActionButton>(R.id.fab_grabar_categoria).setOnClickListener { view ->
            //FloatingActionButton.animate
            view.findViewById<FloatingActionButton>(R.id.fab_grabar_categoria).animate()
                //Rota 360 grados
                .rotation(360f)
                //EASE conforme va acabando la animación va más despacio
                //Define el objeto Interpolador que controla el efecto de animación de una animación.
                .setInterpolator(interpolator)
                //Establece la duración de la animación.
                .setDuration(300)
                //Establece el objeto Listener que escuchará los eventos a lo largo de la vida de la animación.
                .setListener(object : Animator.AnimatorListener {
                    //Notifica el inicio de la animación.
                    override fun onAnimationStart(animation: Animator) {
                        // The keyboard is handled as the spin starts, before the save or search
                        // runs at the end of the return spin.
                        Utilidades.Teclado(requireActivity(),false)
                    }

                    //Notifica el fin de la animación.
                    override fun onAnimationEnd(animation: Animator) {
                        //FloatingActionButton.animate
                        view.findViewById<FloatingActionButton>(R.id.fab_grabar_categoria).animate()
                            //Rota 0 grados
                            .rotation(0f)
                            //EASE_OUT conforme va acabando la animación va más despacio
                            //Define el objeto Interpolador que controla el efecto de animación de una animación.
                            .setInterpolator(interpolator)
                            //Establece la duración de la animación.
                            .setDuration(100)
                            //Establece el objeto Listener que escuchará los eventos a lo largo de la vida de la animación.
                            .setListener(object : Animator.AnimatorListener {
                                //Notifica el fin de la animación.
                                override fun onAnimationEnd(animation: Animator) {
                                    //Si se estaba editando un registro ya existente
                                    if ((nombre != "") && (nombre == requireView().findViewById<EditText>(R.id.etNombreCategoria).text.toString()))
                                        // The name is unchanged from the one loaded, so the record
                                        // is saved under the id read from the label, minus its
                                        // first three characters ("ID:").
                                        categoriaPresenter.grabarCategoria(requireView().findViewById<TextView>(R.id.lblCategoriaActId).text.toString().substring(3).trim(),requireView().findViewById<EditText>(R.id.etNombreCategoria).text.toString(),imagen,editores)
                                    else { //Se está creando un registro nuevo o todavia no se ha seleccionado el registro que se quiere editar
                                       // A changed or new name is checked first. The length guard
                                       // avoids substring(3) throwing on a label shorter than
                                       // three characters; the bare "ID:" label gives an empty id.
                                       categoriaPresenter.buscarCategoria(if (requireView().findViewById<TextView>(R.id.lblCategoriaActId).text.length > 2) requireView().findViewById<TextView>(R.id.lblCategoriaActId).text.toString().substring(3).trim() else "",requireView().findViewById<EditText>(R.id.etNombreCategoria).text.toString(),imagen,editores,editando)
                                    }
                                }

                                //Notifica el cancel de la animación.
                                override fun onAnimationCancel(animation: Animator) {}
                                //Notifica la repetición de la animación.
                                override fun onAnimationRepeat(animation: Animator) {}
                                //Notifica el inico de la animación.
                                override fun onAnimationStart(animation: Animator) {}
                            })
                    }

                    //Notifica el cancel de la animación.
                    override fun onAnimationCancel(animation: Animator) {}
                    //Notifica la repetición de la animación.
                    override fun onAnimationRepeat(animation: Animator) { }
                })
        }

        //Selección de imagen
        rootView.findViewById<ImageView>(R.id.imgCategoria).setOnClickListener {
            // A name is required before picking an image, because the upload in onActivityResult
            // sends the name along with the file.
            if (TextUtils.isEmpty(rootView.findViewById<EditText>(R.id.etNombreCategoria).text)) {
                displayError(R.string.error_field_required)
                displayMsg(R.string.faltan_datos)
            }
            else
                ImagePicker.with(this@CategoriaFragment)
                    .cropSquare()	    //Recortar datos a n,n ratio (opcional)
                    .compress(1024)		//Tamaño final de la imagen (opcional)
                    .maxResultSize(150,150) //Resolución final (opcional)
                    .start()
         }
        return rootView
    } //onCreateView

    override fun onBackPressed(): Boolean {
        volver()
        // Always returns false after starting the navigation back to the list.
        return false
    }
    override fun volver()
    {
        //Vuelve al listado de entidades
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        // The transaction is not added to the back stack, so pressing Back from the list does not
        // return to this screen.
        fragmentTransaction!!.replace(R.id.container_fragment, CategoriasListaFragment())
            .commit()
    }

    override fun displayMsg(idMsg: Int) {
        // Any exception is dropped. For example, getString on a fragment that is no longer
        // attached would throw, so a late presenter callback shows nothing instead of crashing.
        try {
            Toast.makeText(activity,
                getString(idMsg),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
        }
    }

    //Muestra mensaje de error de datos
    override fun displayError(id_message: Int) {
        // The error is always shown on the name field, whatever the message is.
        requireView().findViewById<EditText>(R.id.etNombreCategoria).error = getString(id_message)
    }

    //Muestra el registro
    override fun displayCategoria(categoria: CategoriaItem) {
        requireView().findViewById<TextView>(R.id.lblCategoriaActId).text = getString(R.string.id)+"${categoria.id}"
        requireView().findViewById<EditText>(R.id.etNombreCategoria).setText("${categoria.nombre}")
        // The string template turns a null image into the text "null", which is why the check
        // below compares against "null" as well as "".
        imagen = "${categoria.imagen}"

        activity?.title = getString(R.string.categoria)+": "+requireView().findViewById<EditText>(R.id.etNombreCategoria).text.toString()
        if ((categoria.imagen != "null") && (categoria.imagen != "")) {
            Picasso.get().load(categoria.imagen).into(requireView().findViewById<ImageView>(R.id.imgCategoria))
            Utilidades.cargarImagen(requireView().findViewById(R.id.categoria_progress),0,categoria.imagen,requireView().findViewById(R.id.imgCategoria))
        } else
            Utilidades.cargarImagen(requireView().findViewById(R.id.categoria_progress),R.drawable.producto,"",requireView().findViewById(R.id.imgCategoria))
    }

    //Toma datos de la foto seleccionada
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Lee el URI de la imagen seleccionada
        if (resultCode == Activity.RESULT_OK) {
            // The picked image is shown at once, before the upload finishes.
            requireView().findViewById<ImageView>(R.id.imgCategoria).setImageURI(data?.data)
            // The file name is the label id plus ".png". For example, "ID: 42" gives "42.png",
            // stored as "Iconos_Categorias/42.png". A blank label gives just ".png".
            val archivo: String = requireView().findViewById<TextView>(R.id.lblCategoriaActId).text.toString().substring(3).trim()+".png"
            categoriaPresenter.grabarImagen(archivo,requireView().findViewById<EditText>(R.id.etNombreCategoria).text.toString(),"Iconos_Categorias/"+archivo,editores,requireView().findViewById<ImageView>(R.id.imgCategoria))

        } else if (resultCode == ImagePicker.RESULT_ERROR) Toast.makeText(activity, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        else Toast.makeText(activity, "Tarea cancelada", Toast.LENGTH_SHORT).show()
    }

    //Guarda la Uri de la imagen en el campo de tipo texto correspondiente
    override fun asignaImagen(t: Uri) {
        // The URI is kept so that the next save or search sends it as the category image.
        imagen = t.toString()
    }
} //CategoriaFragment

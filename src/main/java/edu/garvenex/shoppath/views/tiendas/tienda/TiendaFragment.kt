/*
 * Shows one shop so it can be created or edited, and passes user actions to a TiendaContract
 * presenter that calls back into this fragment through the view interface. onCreate decides
 * between a new and an existing shop from the arguments and builds the presenter. onCreateView
 * then loads the existing shop, decides which controls can be used, and wires the save button, the
 * image and the category-order button. Save, image upload and category ordering all read the shop
 * id back from the lblTiendaActId label by dropping its first three characters. Navigation
 * replaces the fragment in container_fragment with either the shop list or OrdenFragment.
 */
package edu.garvenex.shoppath.views.tiendas.tienda

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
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
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.presenters.TiendaPresenter
import edu.garvenex.shoppath.views.orden.OrdenFragment
import edu.garvenex.shoppath.views.tiendas.tiendasLista.TiendasListaFragment

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class TiendaFragment : Fragment(), TiendaContract.ViewInterface, IOnBackPressed {

    // Variables
    private lateinit var fragmentTransaction: FragmentTransaction
    /**
     * Kept as received. leerTienda gets it with every dot removed, while OrdenFragment gets it
     * unchanged.
     */
    var id = ""                     // id de la tienda
    var nombre = ""                 // Nombre de la tienda
    var imagen = ""                 // imagen de la tienda
    /**
     * Starts as MyApplication.usuarioActual for a new shop and is replaced from the arguments for
     * an existing one. onCreateView searches this text for "sistema" to decide whether editing is
     * locked.
     */
    var editores = ""               // email de los editores
    /**
     * True only when arguments arrived. It is passed on to buscar when a new or renamed shop is
     * saved.
     */
    var editando = false  // Si se está editando una tienda

    /**
     * Built in onCreate, so it exists before onCreateView calls leerTienda.
     */
    private lateinit var tiendaPresenter: TiendaContract.PresenterInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        editores = MyApplication.usuarioActual
        editando = false
        // Any arguments bundle is treated as an existing shop. Each of the three keys must be
        // present, or the !! throws a NullPointerException.
        arguments?.let {
            nombre = it.getString("Nombre")!!
            id = it.getString("Id")!!
            editores = it.getString("Editores")!!
            editando = true
        }
        tiendaPresenter = TiendaPresenter(this, RemoteDataSource())
    }

    /**
     * Adds the menu whose menu_orden item runs ordenCategorias.
     */
    override fun onCreateOptionsMenu(menu: Menu,inflater: MenuInflater) {
        inflater.inflate(R.menu.tienda_orden_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The selected item is still passed to super, so the return value is whatever the base class
     * reports.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_orden) {
            ordenCategorias()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.tienda_fragment, container, false)

        // Título de la aplicación
        activity?.setTitle(getString(R.string.tienda)+":")

        // Obtenemos tienda si existe
        if(nombre != ""){
            // Reads the shop by its id with dots stripped; for example "a.b" is requested as "ab".
            tiendaPresenter.leerTienda(id.replace(".", ""))
            // Shopath button Activado
            root.findViewById<FrameLayout>(R.id.frameLayout_button_deshabilitado).visibility=View.GONE
            root.findViewById<FrameLayout>(R.id.frameLayout_button).visibility=View.VISIBLE
            root.findViewById<FrameLayout>(R.id.frameLayout_button).isClickable = false
            root.findViewById<FrameLayout>(R.id.frameLayout_button).isActivated = false
            root.findViewById<FrameLayout>(R.id.frameLayout_button).isFocusable = false
        } else {
            // Shopath Button Desactivado
            root.findViewById<FrameLayout>(R.id.frameLayout_button_deshabilitado).visibility=View.VISIBLE
            root.findViewById<FrameLayout>(R.id.frameLayout_button).visibility=View.GONE
            root.findViewById<FrameLayout>(R.id.frameLayout_button).isClickable = true
            root.findViewById<FrameLayout>(R.id.frameLayout_button).isActivated = true
            root.findViewById<FrameLayout>(R.id.frameLayout_button).isFocusable = true

            // Imagen por defecto para una tienda nueva
            Utilidades.cargarImagen(root.findViewById(R.id.tienda_progress), R.drawable.tienda,  "", root.findViewById(R.id.imgTienda))
        }
        // A new shop shows the bare "ID:" label, whose id reads as empty, and an empty name.
        if(nombre == ""){
            root.findViewById<TextView>(R.id.lblTiendaActId).setText("ID:")
            root.findViewById<EditText>(R.id.etNombreTienda).setText("")   // Nombre de la tienda.
        }

        // matizaciones en función del usuario
        if (editores.indexOf("sistema") != -1 && editores.indexOf("tester@example.com") == -1) { // Si el usuario es de sistema, no tiene permisos de escritura.

            // Deshabilitamos entrada de datos
            root.findViewById<EditText>(R.id.etNombreTienda).isEnabled = false
            // Reached when editores contains "sistema" but not the one exempted address. Name and
            // image are both disabled here.
            root.findViewById<ImageView>(R.id.imgTienda).isEnabled = false

            // Sin Focus FB
            root.findViewById<EditText>(R.id.etNombreTienda).isFocusable = false
            root.findViewById<ImageView>(R.id.imgTienda).isFocusable = false

            // Button deshabilitado
            root.findViewById<FloatingActionButton>(R.id.fab_grabar_tienda).isEnabled= false
            root.findViewById<FloatingActionButton>(R.id.fab_grabar_tienda).isFocusable= false
            // Hiding the save button removes the only save path in this fragment.
            root.findViewById<FloatingActionButton>(R.id.fab_grabar_tienda).visibility = View.GONE

            // Mensaje de aviso
            displayMsg(R.string.editar_solo_ruta,"")
        }

        // Foco en entrada de datos
        root.findViewById<EditText>(R.id.etNombreTienda).requestFocus()

        // -----
        // Botón para grabar datos
        // -----
        val interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
        // Saving happens only after two chained animations: a 300 ms full turn, then a 100 ms turn
        // back to 0. The presenter call sits in the second animation's onAnimationEnd.
        root.findViewById<FloatingActionButton>(R.id.fab_grabar_tienda).setOnClickListener { view ->
            view!!.findViewById<FloatingActionButton>(R.id.fab_grabar_tienda).animate().rotation(360.0f)
                    .setInterpolator(interpolator).setDuration(300).setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Devuelve el botón a su posición original
                            view!!.findViewById<FloatingActionButton>(R.id.fab_grabar_tienda).animate().rotation(0.0f)
                                .setInterpolator(interpolator).setDuration(100).setListener(object : Animator.AnimatorListener {
                                    override fun onAnimationRepeat(animation: Animator?) {
                                    }
                                    // A new shop (empty nombre) or a typed name that differs from
                                    // the received one goes through buscar together with editando.
                                    // An unchanged name goes straight to grabarTienda with the
                                    // same id, name, image and editors.
                                    override fun onAnimationEnd(animation: Animator?) {
                                        // Si el nombre no ha cambiado se graba directamente; si no, se busca
                                        if(nombre == ""||nombre!=requireView().findViewById<EditText>(R.id.etNombreTienda).text.toString()) {
                                            // Existencia del nombre
                                            var tienda = ""
                                            // A new shop's label holds only "ID:", so buscar
                                            // gets an empty id.
                                            if(requireView().findViewById<TextView>(R.id.lblTiendaActId).text.length > 2){
                                                // Assumes a three-character prefix such as "ID:".
                                                // For example, "ID: 42" becomes " 42" after
                                                // substring(3) and "42" after trim.
                                                tienda = requireView().findViewById<TextView>(R.id.lblTiendaActId).text.toString() // id
                                                tienda = tienda.substring(3).trim()
                                            }
                                            tiendaPresenter.buscar(
                                                tienda,
                                                requireView().findViewById<EditText>(R.id.etNombreTienda).text.toString(), // Nombre
                                                imagen, // imagen
                                                editores, // editores
                                                "Tiendas",
                                                editando
                                            )
                                        } else {
                                            //  Grabación de la tienda correspondiente
                                            tiendaPresenter.grabarTienda(
                                                requireView().findViewById<TextView>(R.id.lblTiendaActId).text.toString().substring(3).trim(),
                                                requireView().findViewById<EditText>(R.id.etNombreTienda).text.toString(), // Nombre
                                                imagen, // imagen
                                                editores // editores
                                            )
                                        }
                                    }
                                    override fun onAnimationCancel(animation: Animator?) {

                                    }
                                    override fun onAnimationStart(animation: Animator?) {
                                    }
                                })
                        }
                        override fun onAnimationCancel(animation: Animator) {
                        }
                        // Hides the keyboard as the spin starts, before any presenter call.
                        override fun onAnimationStart(animation: Animator) {
                            // Ocultamos el teclado
                            Utilidades.Teclado(requireActivity(), false)
                        }
            })
        }

        // Listener del frame_layout
        root.findViewById<FrameLayout>(R.id.frameLayout_button).setOnClickListener {
            // Opens OrdenFragment using nombre and id from the arguments, not the name currently
            // typed.
            abrirOrdenCategorias()
        }

        // Listener de la imagen.
        root.findViewById<ImageView>(R.id.imgTienda).setOnClickListener {
            // The picker is only offered once a name has been typed. Otherwise the name field
            // shows an error and a toast appears.
            if (!TextUtils.isEmpty(root.findViewById<EditText>(R.id.etNombreTienda).text)) {
                // The picked image is cropped square and limited to 150×150. The result comes back
                // in onActivityResult.
                ImagePicker.with(this)
                    .cropSquare()               // Cortamos en forma de cuadrado.
                    .maxResultSize(150, 150) // Tamaño máximo
                    .start()
            } else {
                displayError(R.string.error_field_required)
                displayMsg(R.string.faltan_datos,"")
            }
        }
        return root
    }

    /**
     * A back press swaps in the shop list through volver and returns false.
     */
    override fun onBackPressed(): Boolean {
        volver()
        return false
    }

    // -----
    // Interfaz
    // -----
    override fun volver() {
        // Replaces the fragment without addToBackStack, unlike abrirOrdenCategorias.
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container_fragment, TiendasListaFragment()).commit()
    }
    override fun displayMsg(i: Int, anex: String) {
        // requireActivity throws IllegalStateException when the fragment is not attached; the
        // empty catch then drops the toast.
        try {
            // The text is the resource string, a space, then anex, so an empty anex leaves a
            // trailing space.
            Toast.makeText(requireActivity(), "" + getString(i) + " " + anex, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }
    /**
     * The error is shown on the name field, the only input in this fragment.
     */
    override fun displayError(id_message: Int) {
        requireView().findViewById<EditText>(R.id.etNombreTienda).error = getString(id_message)
    }
    override fun displayTienda(tienda: TiendaItem) {
        // Save, upload and ordering later strip exactly three characters from this label to
        // recover tienda.id.
        val strID: String = getString(R.string.id) + tienda.id
        requireView().findViewById<TextView>(R.id.lblTiendaActId).text = strID
        requireView().findViewById<EditText>(R.id.etNombreTienda).setText(tienda.nombre.toString())
        // If tienda.imagen is null, toString gives "null", which the check below treats the same
        // as an empty image.
        imagen = tienda.imagen.toString()
        // Cambiamos el título del Fragment
        activity?.setTitle(getString(R.string.tienda) + ": " + requireView().findViewById<EditText>(R.id.etNombreTienda).text.toString())
        if (tienda.imagen != "null" && tienda.imagen != "") {
            // Picasso and cargarImagen both load the same URL into imgTienda; cargarImagen also
            // receives the progress view.
            Picasso.get().load(tienda.imagen).into(requireView().findViewById<ImageView>(R.id.imgTienda))
            Utilidades.cargarImagen(requireView().findViewById(R.id.tienda_progress), 0,  tienda.imagen, requireView().findViewById(R.id.imgTienda))
        } else {
            Utilidades.cargarImagen(requireView().findViewById(R.id.tienda_progress), R.drawable.tienda, "", requireView().findViewById(R.id.imgTienda))
        }
    }
    /**
     * Keeps the URI as text so later saves pass it as imagen.
     */
    override fun asignaImagen(t: Uri) { imagen = t.toString() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK uploads the image, ImagePicker.RESULT_ERROR shows the picker's error, and any
        // other code shows the cancelled message.
        if (resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data?.data
            // The picked file is shown locally at once, before the remote upload.
            requireView().findViewById<ImageView>(R.id.imgTienda).setImageURI(uri)
            // Uses the same three-character stripping as saving, so a label of "ID: 42" gives the
            // path "Logos_Tiendas/42".
            val id = requireView().findViewById<TextView>(R.id.lblTiendaActId).text.toString().substring(3).trim()
            val nombre = requireView().findViewById<EditText>(R.id.etNombreTienda).text.toString()

            val ruta_imagen = "Logos_Tiendas/$id"
            // Passes the image view itself, along with id, typed name, path and editors.
            tiendaPresenter.setRemoteImage(id, nombre, ruta_imagen, editores, requireView().findViewById<ImageView>(R.id.imgTienda))
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(requireActivity(), ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.error_task_cancelled), Toast.LENGTH_SHORT).show()
        }
    }

    // -----
    // Orden de categorías
    // -----
    fun ordenCategorias() {
        // The id is the label minus its "ID:" prefix. The "Rutas" target and false flag set this
        // search apart from the save search.
        tiendaPresenter.buscar(
            requireView().findViewById<TextView>(R.id.lblTiendaActId).text.toString().substring(3).trim(),
            requireView().findViewById<EditText>(R.id.etNombreTienda).text.toString(), // Nombre
            imagen, // imagen
            editores, // editores
            "Rutas",
            false
        )
    }
    /**
     * Adds the transaction to the back stack under "tienda", so Back returns to this shop, whereas
     * volver leaves no entry.
     */
    override fun abrirOrdenCategorias() {
        // Iniciamos el Fragment OrdenFragment
        val bundle = Bundle().apply {
            // Only the name and id are passed; editors are not included in the bundle.
            putString("Nombre",nombre)
            putString("Id",id)
        }
        val fragOrdenCat: Fragment = OrdenFragment()
        fragOrdenCat.arguments = bundle
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container_fragment, fragOrdenCat).addToBackStack("tienda").commit()
    }
}

/*
 * Screen for creating or editing a shopping list tied to a store, acting as the view side of a
 * presenter contract. onCreate chooses edit or new mode from the fragment arguments and builds a
 * ListaPresenter over a RemoteDataSource. onCreateView then asks the presenter for either the
 * existing list or the store list, and wires up the save button and the store spinner. The
 * presenter answers through displayTiendaSpin, displayLista, displayMsg and displayError. The
 * fields nombre, tienda, editores and imagen hold the state read when saving, and three parallel
 * arrays map spinner positions to store data.
 */
package edu.garvenex.shoppath.views.listas.lista

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.squareup.picasso.Picasso

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.presenters.ListaPresenter
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment

import kotlinx.android.synthetic.main.lista_fragment.*
import kotlinx.android.synthetic.main.lista_fragment.view.*

class ListaFragment : Fragment(), ListaContract.ViewInterface, IOnBackPressed {
    // Assigned only in onCreate, so onCreateView and every presenter callback rely on onCreate
    // having run first.
    private lateinit var listaPresenter: ListaContract.PresenterInterface
    // The initial "0" is always overwritten in onCreate, either with the argument value or with
    // "". A non-empty value marks an existing list for onCreateView and the save handler.
    var nombre: String = "0"
    var id: String = ""
    var editando = false
    var editores: String = ""
    var tienda: String = ""
    var imagen = ""
    // Parallel arrays filled by displayTiendaSpin: index i in each one describes the same store,
    // and a spinner position is used directly as that index.
    val arrayLNombre = ArrayList<String>()
    val arrayLId = ArrayList<String>()
    val arrayLImagen = ArrayList<String>()
    private var fragmentTransaction: FragmentTransaction? = null
    /**
     * Cuando se crea el fragment, si recibe argumentos se esta editando una lista existente; si no, se crea una nueva
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each getString is forced with !!, so the bundle must carry all four keys or onCreate
        // throws.
        arguments?.let {
            nombre = it.getString("Nombre")!!
            id = it.getString("Id")!!
            tienda = it.getString("Tienda")!!
            editores = it.getString("Editores")!!
            editando = true
        } ?: run {
            nombre = ""
            id = ""
            // A new list starts with the current user as its editor.
            editores = MyApplication.usuarioActual
            editando=false
        }

        val apiService: RemoteDataSource = RemoteDataSource()
        listaPresenter = ListaPresenter(this, apiService)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lista_fragment, container, false)
        activity?.title = getString(R.string.lista)+":"
        if (nombre!="") {
            // Every '.' is stripped from the id before the lookup, so "a.b" is requested as "ab".
            listaPresenter.leerLista(id.replace(".",""))
        } else {
            listaPresenter.leerTiendasList()
            val texto = view.findViewById<TextView>(R.id.lblListaActId)
            // The label is exactly three characters, so the save handler's substring(3).trim()
            // yields an empty id for a new list.
            texto.setText("ID:")
            view.etNombreLista.setText("")
            view.etNombreLista.requestFocus()
        }
        view.etNombreLista.requestFocus()

        val interpolator: Interpolator =
                AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)

        // Save flow: the button spins to 360° over 300 ms and hides the keyboard when it starts.
        // It then rotates back to 0 over 100 ms, and the presenter is only called after that
        // second animation ends.
        view.fab_grabar_lista.setOnClickListener { v ->
            v.fab_grabar_lista.animate().rotation(360.0f).setInterpolator(interpolator).setDuration(300)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            Utilidades.Teclado(requireActivity(),false)
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            //volver a dejar el fab en su sitio
                            v.fab_grabar_lista.animate().rotation(0.0f).setInterpolator(interpolator)
                                    .setDuration(100).setListener(object : Animator.AnimatorListener {
                                        override fun onAnimationCancel(animation: Animator) {
                                        }

                                        override fun onAnimationStart(animation: Animator) {
                                        }

                                        override fun onAnimationEnd(animation: Animator) {
                                            // When editing with an unchanged name, the list is
                                            // saved directly. Otherwise buscarLista receives the
                                            // typed name twice, the field "nombre" and the edit
                                            // flag. The id is the label text after its first three
                                            // characters, e.g. "ID: 42" gives "42".
                                            if (nombre!=""&&nombre==requireView().etNombreLista.text.toString()) {
                                                listaPresenter.grabarLista(requireView().lblListaActId.text.toString().substring(3).trim(),requireView().etNombreLista.text.toString(),editores,tienda,imagen)
                                            }
                                            else {
                                                var id = ""
                                                if (requireView().lblListaActId.text.length>2)
                                                    id = requireView().lblListaActId.text.toString().substring(3).trim()

                                                listaPresenter.buscarLista(requireView().lblListaActId.text.toString().substring(3).trim(),requireView().etNombreLista.text.toString(),editores,tienda,requireView().etNombreLista.text.toString(),"nombre",editando,imagen)
                                            }
                                        }

                                        override fun onAnimationRepeat(animation: Animator) {
                                        }
                                    })
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    })

        }
        val spinTienda = view.spinTienda
        // Keeps tienda and imagen in step with the spinner; positions index the parallel arrays.
        spinTienda.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            /**
             * cuando se selecciona una tienda se guarda su id en la variable tienda y se carga la imagen
             */
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                //Obtenemos el id de la tienda seleccionada
                tienda = arrayLId[position]
                //recuperamos la imagen de la posicion del array
                var url = arrayLImagen[position]
                /**
                 * Si tiene imagen la cargamos
                 */
                if (url != "") {
                    // The logo is only loaded when a URL exists. imagen is still reassigned below
                    // from the same position, so it ends up empty for a store without an image.
                    Picasso.get().load(url).into(requireView().imgTiendaLista)
                    imagen = url
                }
                //recuperamos la imagen final  de la posicion del array
                var urlFinal = arrayLImagen[position]
                /**
                 * La imagen de la lista es el logo de la tienda seleccionada
                 */
                imagen = urlFinal

            }
        }
        return view
    }

    // Navigates back to the list of lists and returns false.
    override fun onBackPressed(): Boolean {
        volver()
        return false
    }

    override fun volver() {
        // Replaces the container's content with a fresh ListasListaFragment.
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        val fragment = ListasListaFragment()
        fragmentTransaction!!.replace(R.id.container_fragment, fragment).commit()

    }

    /*
    Los siguientes metodos se usan para usar por el Presentador
     */
    override fun displayTiendaSpin(tiendaList: List<TiendaItem?>) {
        // Each non-null store appends to all three arrays, which are never cleared, keeping
        // positions aligned. A null property becomes the text "null" through the string template.
        tiendaList?.filterNotNull()?.forEach { tienda ->
            arrayLNombre.add("${tienda.nombre}")
            arrayLId.add("${tienda.id}")
            arrayLImagen.add("${tienda.imagen}")
        }
        // The adapter is built from arrayLNombre, so spinner position i shows store i's name.
        requireView().spinTienda.takeIf { it != null }?.let {
            val adaptador = activity?.let { context ->
                ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, arrayLNombre)
            } as SpinnerAdapter
            view?.findViewById<Spinner>(R.id.spinTienda)?.adapter = adaptador
        }
        //Se selecciona en el spinner la tienda actual
        val index = arrayLId.indexOf(tienda)
        // indexOf gives -1 when the current tienda is not among the loaded ids, for example a new
        // list whose tienda is still "".
        requireView().spinTienda.setSelection(index)
    }
    // Shows the string resource id_error; the text argument is not used. Any exception from
    // getString or the toast is caught and ignored, for instance when the fragment is no longer
    // attached.
    override fun displayMsg(id_error: Int, text: String) {
        try {

            Toast.makeText(activity, getString(id_error), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }
    // Shows the message as an error on the name field.
    override fun displayError(id_message: Int) {
        requireView().etNombreLista.setError(getString(id_message))
    }
    override fun displayLista(lista: ListaItem) {
        activity?.title = getString(R.string.lista) + ": " + nombre
        // The label is the id string resource followed by the list id. The save handler later
        // drops the label's first three characters to recover the id.
        requireView().lblListaActId.text = getString(R.string.id) + lista.id.toString()
        requireView().etNombreLista.setText(lista.nombre.toString())
        // An image stored as the literal text "null", or an empty one, falls back to the tienda
        // drawable.
        if (lista.imagen != "null" && lista.imagen != "") {
            Utilidades.cargarImagen(requireView().progressLista, 0, lista.imagen, requireView().imgTiendaLista)
        } else {
            Utilidades.cargarImagen(requireView().progressLista, R.drawable.tienda, "", requireView().imgTiendaLista)
        }
    }
}

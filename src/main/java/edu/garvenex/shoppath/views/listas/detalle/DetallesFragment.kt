/*
 * Shows the items of the current shopping list for one shop and lets the user add, re-count,
 * reorder and delete them, passing each change to a presenter that reads and writes remote data
 * and calls back into this view. onCreate reads the shop's name, id and editors from the arguments
 * and asks the presenter for the route and the categories. onResume loads the list whose id is
 * MyApplication.listaActual, or returns to the lists screen when that id is "0"; onPause stops the
 * presenter. The search box does two jobs. As the user types, it filters a grid of product
 * suggestions (AdapterProductos). On Enter, it refuses a product already in the list, adds a known
 * product directly, or asks for a category and creates a new product. The details list
 * (AdapterDetalles) edits quantities in place and supports drag and swipe through ItemTouchHelper,
 * and it keeps ListaDetalles equal to the rows it shows so the search checks see the same items.
 */
package edu.garvenex.shoppath.views.listas.detalle

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.squareup.picasso.Picasso

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperAdapter
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperCallback
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperViewHolder
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.models.DetallesItem
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.presenters.DetallesPresenter
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment

import java.util.Collections
import java.util.Locale

/**
 * Esta pantalla muestra los detalles (productos) de una lista con la posibilidad de añadir más productos.
 * Cada uno muestra su imagen (opcional), con su nombre y cantidad.
 * Hay una rejilla con sugerencias de productos para añadir según lo que se escriba en la búsqueda.
 * Al pulsar en uno se añadirá con una cantidad de 1.
 * Si su cantidad es 1 no se muestra el botón de restar.
 * Deslizando un detalle se borra de la lista.
 */
class DetallesFragment : Fragment(), DetallesContract.ViewInterface {
    /**
     * Assigned in onCreateView. ProgressBar(siNo), AdapterDetalles.setItems and displayDetalleList
     * switch it on and off through Utilidades.showProgress.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var linearLayoutManagerDetalles: LinearLayoutManager //Layout para los productos visualizados en la lista principal (ListaDetalles)
    private lateinit var gridLayoutManagerProductos: GridLayoutManager //Layout para las sugerencias de productos a añadir (ListaProductos)
    /**
     * Share button. displayDetalleList hides it when the current user is not the first editor of
     * the list.
     */
    lateinit var botcompartir: ImageView
    /**
     * Comes from the "Id" argument. It is passed to the presenter for the route and saved with
     * every detail that is created or updated.
     */
    override var idTienda: String = ""
    /**
     * The "Editores" argument, handed to compartirLista as it is when the list is shared.
     */
    override var editores: String = ""
    /**
     * Overwritten by asignaDatos, AdapterDetalles.setItems, onItemMove and onItemDismiss, so it
     * always matches the rows on screen. The Enter handler and the search filter read it to skip
     * products that are already in the list.
     */
    override lateinit var ListaDetalles: List<DetallesItem> //Lista de detalles de la lista elegida (items detalles)
    /**
     * Holds only what displayProductoList delivers. anadirDetalle empties it after each addition,
     * so the grid has nothing to suggest until the presenter sends products again.
     */
    override lateinit var ListaProductos: List<ProductoItem> //Lista de productos de la lista elegida (items productos)
    private lateinit var detallesPresenter: DetallesContract.PresenterInterface
    /**
     * Set by the share dialog's positive button when the email is missing or invalid. A true value
     * makes the dialog open again.
     */
    var cancel = false
    /**
     * Connects AdapterDetalles to the RecyclerView for drag and swipe. It is created in
     * setupRecyclerView.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null
    private var adapter: AdapterDetalles? = null
    private var adapterProductos: AdapterProductos? = null
    lateinit var txbuscar: TextView
    /**
     * Snapshot whose child keyed by the current list id supplies "nombre" and "editores". Because
     * it is lateinit, compartir and displayDetalleList can only run after the presenter has
     * assigned it; the share click checks isInitialized for that reason.
     */
    override lateinit var DatosLista: DataSnapshot
    /**
     * The shop name read from the "Nombre" argument.
     */
    var nombreTienda:String=""
    /**
     * Parallel to arrayLId and arrayLImg: index i of all three describes the same category, in the
     * order displayCategoriaSpin added it. The category spinner shows these names, and its
     * selected position is used to look up the id and the image.
     */
    val arrayLNombre = ArrayList<String>()
    val arrayLId = ArrayList<String>()
    val arrayLImg = ArrayList<String>()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter keeps this view as its callback target and uses RemoteDataSource for data
        // access.
        detallesPresenter = DetallesPresenter(this, RemoteDataSource())
        // With no arguments, nothing is read and buscarRuta is not called. With arguments, each of
        // "Nombre", "Id" and "Editores" must be present, because the !! throws
        // NullPointerException on a missing key.
        arguments?.let {
            nombreTienda = it.getString("Nombre")!!
            idTienda = it.getString("Id")!!
            editores = it.getString("Editores")!!
            detallesPresenter.buscarRuta(idTienda)
        }

        MyApplication.pantallaActual = "Detalles" //Le indica al menu en qué pantalla está
        // Requested whether or not arguments exist. The categories come back through
        // displayCategoriaSpin and fill the three parallel lists used by the new-product dialog.
        detallesPresenter.leerCategoriasList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.detalles_fragment, container, false)

        // Both start empty so the search watcher has lists to filter before the presenter delivers
        // products and details.
        ListaProductos = emptyList()
        ListaDetalles = emptyList()

        // onCreateView runs after onCreate, so the view fields below are still unset while
        // onCreate's presenter requests are in progress.
        progressBar = rootView.findViewById(R.id.detalles_progress)

        botcompartir = rootView.findViewById<ImageView>(R.id.botCompartir)
        // The spinner stays visible until AdapterDetalles.setItems or displayDetalleList hides it.
        ProgressBar(true)

        // Set the adapter para los productos
        val productosList = rootView.findViewById<RecyclerView>(R.id.detalle_producto_list)
        // Suggestions are laid out in two columns.
        gridLayoutManagerProductos = GridLayoutManager(activity, 2)
        productosList.layoutManager = gridLayoutManagerProductos
        setupRecyclerViewProductos(productosList)


        // Set the adapter para los detalles (productos ya elegidos)
        val detallesList = rootView.findViewById<RecyclerView>(R.id.detalles_list)
        linearLayoutManagerDetalles = LinearLayoutManager(activity)
        detallesList.layoutManager = linearLayoutManagerDetalles
        // Creates AdapterDetalles and attaches the swipe and drag handling to this list.
        setupRecyclerView(detallesList)

        /**
         * Si se pulsa en intro añade el producto escrito.
         * Si ya está en la lista se avisa; si está entre los productos se añade desde allí.
         * De no estar crearemos un nuevo producto con la categoria que se elija.
         */
        rootView.findViewById<EditText>(R.id.txBuscar).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only key-up is handled, so one Enter press adds the product once. Key-down and
                // all other keys fall through to return false.
                if (event.action == KeyEvent.ACTION_UP) {
                    when (keyCode) {

                        KeyEvent.KEYCODE_ENTER -> {
                            //Si hay texto
                            if (!TextUtils.isEmpty(rootView.findViewById<EditText>(R.id.txBuscar).text.toString())) {
                                // productoAnadido records whether a known product matched. enLista
                                // records whether the typed name is already a detail of this list.
                                var productoAnadido = false
                                var enLista = false
                                for (item in ListaDetalles) {
                                    // The comparison ignores case, so typing "leche" counts as
                                    // already present when the list holds "Leche".
                                    if (requireView().findViewById<EditText>(R.id.txBuscar).text.toString().equals(item?.producto.toString(), true)) {
                                        enLista = true
                                        break
                                        }
                                    }

                                if (!enLista) {
                                    // Reached only when the name is not already in the list. Known
                                    // products are also matched ignoring case, and the first match
                                    // supplies the category and image passed to anadirDetalle.
                                    for (item in ListaProductos) {
                                        if (requireView().findViewById<EditText>(R.id.txBuscar).text.toString().equals(item?.nombre.toString(), true)) {
                                            anadirDetalle(requireView().findViewById<EditText>(R.id.txBuscar).text.toString(), item?.categoria.toString(), item?.imagen.toString())
                                            productoAnadido = true
                                            break
                                        }
                                    }
                                    if (!productoAnadido)//Si no se encontró el producto hay que crearlo
                                        // The typed text stays in the box, because the category
                                        // dialog reads it again when it is confirmed.
                                        anadirNuevoProductoDetalle()

                                } else {
                                    requireView().findViewById<EditText>(R.id.txBuscar).setText("") //Si ya estaba dejamos el campo limpio
                                    requireView().findViewById<EditText>(R.id.txBuscar).error = getString(R.string.ya_en_lista)
                                }

                            } else //Si no hay nada no se graba
                                     displayMsgSnack(R.string.faltan_datos)
                            // Consuming the Enter key-up keeps the EditText from handling it
                            // further.
                            return true
                        }
                    }
                }
                return false
            }
        })

        /**
         * Este campo filtra las sugerencias de productos conforme se rellena.
         */
        rootView.findViewById<EditText>(R.id.txBuscar).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable) {

                // Filtering always starts from the full ListaProductos delivered by the presenter,
                // not from what the grid currently shows.
                val listTemp = ListaProductos ?: emptyList<ProductoItem>()
                var listFiltrada: List<ProductoItem>
                if (requireView().findViewById<EditText>(R.id.txBuscar).text.toString() != "" && txbuscar.text.length >= 3) { //Buscamos productos por nombre si hay texto y contiene 3 o más letras
                    listFiltrada =
                        listTemp.filter { (Utilidades.unaccent(it.nombre.toString())).contains(Utilidades.unaccent(requireView().findViewById<EditText>(R.id.txBuscar).text.toString()), ignoreCase = true) }
                    for (item in ListaDetalles)
                        // Each current detail removes the product with the same lowercase name.
                        // With "Leche" already in the list, typing "lec" leaves only "Lechuga".
                        listFiltrada = listFiltrada.filterNot { it.nombre.toString().lowercase(Locale.ROOT) == item.producto.toString().lowercase(Locale.ROOT) }
                } else
                    listFiltrada = listTemp.filter { it.nombre.toString() == "" }
                // AdapterProductos.setItems then applies its own editor filter before the grid
                // redraws.
                adapterProductos?.setItems(listFiltrada)
            }
        })

        rootView.findViewById<ImageView>(R.id.botCompartir).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog names the list from its data, the last thing the loading chain brings.
                if (this@DetallesFragment::DatosLista.isInitialized) compartir()
            }
        })

         // Assigned after the listeners are registered. This works because the listeners only run
         // on later user input, and afterTextChanged reads this field.
         txbuscar=rootView.findViewById<EditText>(R.id.txBuscar)
        txbuscar.getShowSoftInputOnFocus()


        return rootView
    }

    /**
     * Shared by the view contract so the presenter can show or hide the same progress bar.
     */
    override fun ProgressBar(siNo: Boolean) {
        Utilidades.showProgress(siNo, progressBar)
    }

    /****************************************************************************************************
     * Métodos
     ****************************************************************************************************/
    override fun compartir() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        // The title joins the share string with the list's "nombre", read from DatosLista under
        // the current list id.
        builder.setTitle(getString(R.string.compartir_lista)+" "+DatosLista.child(MyApplication.listaActual.toString()).child("nombre").value)
                .setMessage(getString(R.string.email_compartir))
                .setIcon(R.drawable.compartir)

        // A one-line field typed for email input, placed as the dialog's content.
        val input = EditText(activity)
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        builder.setView(input)
        input.setText("")
        input.requestFocus()

        builder.setPositiveButton(getString(R.string.compartir), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, id: Int) {
                // Reset on every press, so a failed earlier attempt does not block a valid one.
                cancel = false

                //Si falta el email o no es válido
                if (TextUtils.isEmpty(input.text)) {
                    Toast.makeText(activity, getString(R.string.falta_email), Toast.LENGTH_SHORT).show()
                    input.error = getString(R.string.error_field_required)
                    input.requestFocus()
                    cancel = true
                } else {
                    // Only reached when the field is not empty. Utilidades.isEmailValid decides
                    // whether the address is accepted.
                    if (!Utilidades.isEmailValid(input.text.toString())) {
                        Toast.makeText(activity, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show()
                        input.error = getString(R.string.error_invalid_email)
                        input.requestFocus()
                        cancel = true
                    }
                }
                if (cancel) { //Si falta o no es válido se vuelve a pedir
                    // A completely new dialog is built with an empty field, so the toast is what
                    // tells the user what went wrong.
                    compartir()
                } else {         //Si el email es válido
                    // The presenter receives the entered address and this list's editors string.
                    detallesPresenter.compartirLista(input.text.toString(),editores!!)
                }
            }
        })

        builder.setNegativeButton(getString(R.string.cancelar), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, id: Int) {
                dialog!!.cancel()
            }
        })
        builder.show()

    }

    /********************************************************************************************************************
     * Pide en un diálogo la categoría del nuevo producto escrito en la caja de búsqueda
     * y lo añade con anadirProducto.
     *******************************************************************************************************************/
    fun anadirNuevoProductoDetalle(){
        // A spinner of categories is the dialog's content. The product name itself comes from the
        // search box.
        val input = Spinner(activity)
        val categoria = TextView(activity)

        var builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.anadir)+" "+getString(R.string.productos))
            .setIcon(R.drawable.producto)
            .setMessage(getString(R.string.elije_categoria)+" "+requireView().findViewById<EditText>(R.id.txBuscar).text.toString())

        builder.setView(input)
        // The spinner lists arrayLNombre in order, so a selected position indexes arrayLId and
        // arrayLImg directly.
        input.adapter = activity?.let { ArrayAdapter(it, R.layout.spinner_dropdown_item, arrayLNombre) } as SpinnerAdapter

        // Filled by the selection listener below with the id and image at the selected position.
        var idcategoria=""
        var imgCategoria=""
        // Preselects the category whose id is "1".
        input.setSelection(arrayLId.indexOf("1"))
        input.requestFocus()

        input.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Position p of the spinner corresponds to position p of the parallel lists filled
                // in displayCategoriaSpin.
                idcategoria = arrayLId[position]
                imgCategoria = arrayLImg[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        builder.setPositiveButton(getString(R.string.anadir), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, id: Int) {
                // The name is read from the search box at the moment of confirmation. Clearing the
                // box afterwards triggers the text watcher, which empties the suggestion grid.
                anadirProducto(requireView().findViewById<EditText>(R.id.txBuscar).text.toString(), idcategoria.toString(), imgCategoria.toString())
                txbuscar.setText("")
            }
        })
        builder.setNegativeButton(getString(R.string.cancelar), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, id: Int) {
                dialog!!.cancel()
                // Cancelling also clears the typed name and returns focus to the search box for
                // another try.
                txbuscar.setText("")
                txbuscar.requestFocus()

            }
        })

        builder.show()
    }


    /********************************************************************************************************************
     * Añadir un producto no existente pasándole al Presenter su nombre, imagen, editores y categoría.
     *******************************************************************************************************************/
    fun anadirProducto(producto:String, idcategoria:String, imgCategoria:String){
        // The editors string starts with "sistema". The filter in AdapterProductos.setItems
        // accepts that for every user, so the new product can show up for anyone. The first
        // argument is passed empty.
        detallesPresenter.buscarProducto("",producto,imgCategoria, "sistema|"+MyApplication.usuarioActual,idcategoria.toString())
    }

    /********************************************************************************************************************
     * Añadir un producto existente a la lista con una cantidad de 1.
     * Tras guardar vaciamos la search box y la lista de productos.
     *******************************************************************************************************************/

    override fun anadirDetalle(producto:String, idcategoria:String, imgCategoria:String) {
        // The new detail gets quantity "1" and belongs to the current list and this shop.
        detallesPresenter.NuevoIdDetalle(MyApplication.listaActual.toString(), producto, "1", idTienda.toString(),idcategoria , imgCategoria)
        // setText("") fires the text watcher, which, with fewer than three characters, empties the
        // suggestion grid.
        requireView().findViewById<EditText>(R.id.txBuscar).setText("")
        requireView().findViewById<EditText>(R.id.txBuscar).requestFocus()
        // displayProductoList only stores the list. Together with the cleared text, this leaves no
        // suggestions until the presenter delivers products again.
        ListaProductos = emptyList()
        displayProductoList(ListaProductos)
    }

    /**
     * Runs each time the screen returns. A listaActual of "0" means no list is chosen, so the user
     * goes back to the list of lists.
     */
    override fun onResume() {
        super.onResume()
        if (MyApplication.listaActual!="0")
             detallesPresenter.buscarLista(MyApplication.listaActual.toString())
        else
            irAListas()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, which restarts loading through buscarLista.
        detallesPresenter.stop()
    }

    override fun imagenTienda(imgTienda: String){
        // A shop saved without a logo has an empty image, which Picasso refuses with an exception.
        if (imgTienda != "") Picasso.get().load(imgTienda).into(requireView().findViewById<ImageView>(R.id.imgTiendaDetalles))
    }

    /**
     * An empty image gets the category drawable as a placeholder. Any other value is loaded from
     * its address.
     */
    override fun ImagenProducto(imagen: String, imgv: ImageView, progB: ProgressBar){

        if(imagen!="")
            Utilidades.cargarImagen(progB, 0, imagen, imgv)
        else
            Utilidades.cargarImagen(progB, R.drawable.categoria, "", imgv)

    }
    /**
     * Replaces this fragment in container_fragment without adding to the back stack, then
     * re-enables the menu buttons.
     */
    override fun irAListas() {
        requireActivity().supportFragmentManager.beginTransaction().replace(R.id.container_fragment, ListasListaFragment()).commit()
        Utilidades.activarBotonesMenu(requireActivity())
    }



    /****************************************************************************************************
     * Setup RecyclerViews' with ViewHolder
     ****************************************************************************************************/
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // Starts with no rows. Presenter results arrive through asignaDatos and
        // displayDetalleList, which both call setItems.
        adapter = AdapterDetalles(ArrayList())
        recyclerView.adapter = adapter

        // The callback calls onItemMove and onItemDismiss below when a row is dragged or swiped.
        val callback: ItemTouchHelper.Callback = ItemTouchHelperCallback(adapter as AdapterDetalles)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(recyclerView)
    }

    private fun setupRecyclerViewProductos(recyclerViewProductos: RecyclerView) {
        adapterProductos = AdapterProductos(ArrayList())
        recyclerViewProductos.adapter = adapterProductos


    }


    /****************************************************************************************************
     * Calls for Displaying
     ****************************************************************************************************/

    override fun displayMsgSnack(msgId: Int) {
        // Requires the fragment's view, because the snackbar is anchored to its frameLayout.
        Snackbar.make(requireView().findViewById<FrameLayout>(R.id.frameLayout), getString(msgId), Snackbar.LENGTH_SHORT).show()
    }

    override fun displayMsgToast(msgId: Int, txt: String) {
        // The resource text and the extra text are joined with a space.
        Toast.makeText(activity, getString(msgId) + " " + txt, Toast.LENGTH_SHORT).show()
    }

    override fun asignaDatos(list: List<DetallesItem>) {
        // setItems on the next line overwrites ListaDetalles again with the filtered rows, so the
        // stored list never includes the id "0" item.
        ListaDetalles = list
        adapter?.setItems(list)

    }

    /**
     * Needs DatosLista to be assigned first, because both the title and the share-button check
     * read it.
     */
    override fun displayDetalleList(detalleList: List<DetallesItem>) {
        adapter?.setItems(detalleList) //Los cargamos en la lista interna y se codifica al recyclerView

        /*
        Ponemos el título de la lista. Si el usuario actual no es el primer editor se oculta el botón compartir.
         */

        activity?.title = getString(R.string.lista)+" "+DatosLista.child(MyApplication.listaActual.toString()).child("nombre").value
        // "editores" is a "|"-separated list whose first entry is compared with the current user.
        // split always returns at least one element, so index 0 exists.
        val itemsEditores= DatosLista.child(MyApplication.listaActual.toString()).child("editores").value.toString().split("|")
        if(itemsEditores[0]!= MyApplication.usuarioActual)
            // The button is only hidden here, never shown again.
            botcompartir.visibility=View.GONE
        Utilidades.showProgress(false, progressBar)
    }

    override fun displayProductoList(productoList: List<ProductoItem>) {
        // Only stores the products. The grid changes on the next edit of the search box.
        ListaProductos=productoList

    }

    override fun listaVacia() {
        // Called when there is nothing to show: the spinner stops and a no-matches message
        // appears.
        ProgressBar(false)
        displayMsgSnack(R.string.no_coincidencias)
    }

    override fun displayCategoriaSpin(categoriaList: List<CategoriaItem?>) {
        // Null entries are skipped.
        for (item in categoriaList.filterNotNull()) {
            // Keeps categories whose editores contains "sistema" or lists the current user among
            // its "|"-separated editors.
            if (item.editores.toString().indexOf("sistema") != -1 || item.editores.toString().split("|").contains(MyApplication.usuarioActual)) {
                // The three appends in the same order keep the parallel lists aligned by index.
                arrayLNombre.add(item.nombre.toString())
                arrayLId.add(item.id.toString())
                arrayLImg.add(item.imagen.toString())
            }
        }
    }

    /*****************************************************************************************************
     * Adapter's
     *****************************************************************************************************/





    /****************************************************************************************************
     * Adapter Detalles y ViewHolder
     ****************************************************************************************************/


    inner class AdapterDetalles(private var mValues: List<DetallesItem>?) : RecyclerView.Adapter<AdapterDetalles.ItemViewHolder>(), ItemTouchHelperAdapter {



        /**
         * Each row keeps the detail's id, category and image in text views alongside the name and
         * quantity. The buttons and the quantity key listener rebuild the whole detail from these
         * views when saving.
         */
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {
            lateinit var mNameView: TextView
            lateinit var mCategoria: TextView
            lateinit var mIdView: TextView
            lateinit var mImgView: ImageView
            lateinit var mPgrs : ProgressBar
            lateinit var mImagetext : TextView
            lateinit var mCantidad: TextView
            lateinit var mBotSumar: ImageView
            lateinit var mBotRestar: ImageView
            /**
             * Set on every bind to the item shown in this row.
             */
            var mItem: DetallesItem? = null

            init {

                mNameView = itemView.findViewById(R.id.lblDetalleNombre)
                mIdView = itemView.findViewById(R.id.lblDetalleId)
                mImgView = itemView.findViewById(R.id.imgDetalleList)
                mPgrs = itemView.findViewById(R.id.progressDetalleImg)
                mBotRestar = itemView.findViewById(R.id.botRestar)
                mBotSumar = itemView.findViewById(R.id.botSumar)
                mCantidad = itemView.findViewById(R.id.cantidad)
                mCategoria = itemView.findViewById(R.id.lblDetalleCategoria)
                mImagetext = itemView.findViewById(R.id.lblDetalleImagentx)
                mItem = null

                    // Checked once at creation against the layout's initial text. onBindViewHolder
                    // sets the visibility again for every bound item.
                    if (mCantidad.text.toString().toInt() == 1)
                        mBotRestar.visibility = View.GONE

                // Adds one to the shown quantity and saves the whole row at once, so the stored
                // value matches the screen without a reload.
                mBotSumar.setOnClickListener {
                    mCantidad.text = (mCantidad.text.toString().toInt() + 1).toString()
                    detallesPresenter.grabarDetalle(mIdView.text.toString(),MyApplication.listaActual.toString(), mNameView.text.toString(),mCantidad.text.toString(), idTienda, mCategoria.text.toString(), mImagetext.text.toString() )
                    mBotRestar.visibility = View.VISIBLE
                }

                // Subtracts one and saves. For example, 3 becomes 2 and the button stays; 2
                // becomes 1 and the button hides, so this button cannot take the quantity below 1.
                mBotRestar.setOnClickListener {
                    mCantidad.text = (mCantidad.text.toString().toInt() - 1).toString()
                    detallesPresenter.grabarDetalle(mIdView.text.toString(),MyApplication.listaActual.toString(), mNameView.text.toString(),mCantidad.text.toString(), idTienda, mCategoria.text.toString(), mImagetext.text.toString() )
                    if (mCantidad.text.toString().toInt() == 1) { //Cuando sea 1 le quitamos el ícono restar
                        mBotRestar.visibility = View.GONE
                    }
                }

                /*Graba la cantidad al pulsar en intro */
                mCantidad.setOnKeyListener(object : View.OnKeyListener {
                    // Any Enter event, down or up, saves the quantity as typed if the field is not
                    // empty. Other keys are left to the field.
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                        //Si se pulsa intro
                        if (keyCode== KeyEvent.KEYCODE_ENTER) {


                                    if (!TextUtils.isEmpty(mCantidad.text.toString())){
                                                detallesPresenter.grabarDetalle(mIdView.text.toString(),MyApplication.listaActual.toString(), mNameView.text.toString(),mCantidad.text.toString(), idTienda, mCategoria.text.toString(), mImagetext.text.toString() )


                                    } else { //Si no hay nada no se graba
                                        displayMsgSnack(R.string.faltan_datos)
                                    }

                            return true
                        }
                        return false
                    }
                })

             }

            /**
             * Changes the background while a row is being dragged or swiped. onItemClear restores
             * it.
             */
            override fun onItemSelected() {
                itemView.setBackgroundResource(R.drawable.fondo_boton);
            }

            override fun onItemClear() {
                itemView.setBackgroundResource(R.drawable.fondo_azul);
            }

            override fun toString(): String {
                return super.toString()
            }


        }

        fun setItems(items: List<DetallesItem>?) {
            // Shows the spinner while the rows are replaced. It is hidden again further down in
            // this method.
            ProgressBar(true)
            // Clearing and notifying first makes the list briefly report zero rows before the
            // filtered rows arrive.
            mValues = null
            this@AdapterDetalles.notifyDataSetChanged()
            mValues = items!!.filterNotNull() // Ignore null values
            // Drops the placeholder item with id "0" and any item of another list. For example,
            // with listaActual "5", an item whose lista is "7" is not shown.
            mValues=mValues!!.filter { it.id != "0" && it.lista==MyApplication.listaActual } //Sacamos el item ficticio
            ListaDetalles= mValues as List<DetallesItem> //El item ficticio no lo guardamos en el lista interno para que detallesFragment no lo tenga en cuenta en sugerencias
            this@AdapterDetalles.notifyDataSetChanged()
            ProgressBar(false)

            // An empty list moves focus to the search box and opens the keyboard, so the user can
            // start adding.
            if (mValues!!.isEmpty()) {
                txbuscar.requestFocus()
                Utilidades.Teclado(requireActivity(), true)
            }

        }
        override fun getItemCount(): Int {
            // Reports zero rows while mValues is null, which is the state set at the start of
            // setItems.
            if (mValues == null) return 0
            return mValues!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Each row is inflated from detalles_list_content.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.detalles_list_content, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            //Si la cantidad es 1 oculta el menos

            holder.mItem = mValues!![position]

            // Null fields are shown as empty text, so the row's text views always hold strings.
            holder.mNameView.text = if (mValues!![position]?.producto != null) mValues!![position]?.producto else "" //Para no meter Nulos
            holder.mIdView.text = mValues!![position]?.id
            holder.mCantidad.text = if (mValues!![position]?.cantidad != null) mValues!![position]?.cantidad else "" //Para no meter Nulos
            holder.mCategoria.text = if (mValues!![position]?.categoria != null) mValues!![position]?.categoria else "" //Para no meter Nulos
            holder.mImagetext.text = if (mValues!![position]?.imagen != null) mValues!![position]?.imagen else "" //Para no meter Nulos

            // Both branches call cargarImagen, so a reused row never keeps the previous item's
            // picture.
            if (mValues!![position]?.imagen != "")//Si hay imagen la cargas
                Utilidades.cargarImagen(holder.mPgrs, 0, mValues!![position]?.imagen, holder.mImgView)
            else // si no, la fila reciclada pierde la imagen anterior
                Utilidades.cargarImagen(holder.mPgrs, 0, "", holder.mImgView)

                // Decided on every bind because holders are reused. A row that showed 1 may now
                // show 5 and needs its minus button back.
                if (holder.mCantidad.text.toString().toInt() == 1) { //Cuando sea 1 le quitamos el ícono restar
                    holder.mBotRestar.visibility = View.GONE
                }else
                    holder.mBotRestar.visibility = View.VISIBLE


            with(holder.itemView) {
                // The row's tag holds the detail's id.
                tag = mValues!![position]?.id
            }
        }

        /**
         * Moves one item by adjacent swaps. For example, moving from 0 to 2 swaps (0,1) and then
         * (1,2), so the first item ends at index 2 and the others shift up by one.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            val list = mValues as MutableList<DetallesItem>
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(list,i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(list, i, i - 1)
                }
            }
            // The new order is kept only in mValues and ListaDetalles; nothing is sent to the
            // presenter.
            ListaDetalles=list as List<DetallesItem>
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemDismiss(position: Int) {
            // Deletion is requested by the swiped item's id before the row is removed locally.
            detallesPresenter.borrarDetalle(mValues?.get(position)?.id.toString())


            //Quitamos el solicitado de la lista para no volver a cargarlo
            var mDetallesItem = mValues!!
            // A new list without the swiped position replaces mValues, so the row disappears
            // without waiting for the presenter to reload.
            mDetallesItem = mDetallesItem.filterIndexed { i, _ -> i != position }

            mValues =mDetallesItem
            ListaDetalles=mValues as List<DetallesItem>
            // Notifying only that position lets the RecyclerView animate the removal.
            notifyItemRemoved(position)
          }


    }

    /****************************************************************************************************
     * Adapter Productos y ViewHolder
     ****************************************************************************************************/
      inner class AdapterProductos(private var mValuesProducto: List<ProductoItem>?) : RecyclerView.Adapter<AdapterProductos.ItemViewHolderProductos>() {

        fun setItems(items:  List<ProductoItem>?) {
            // Hides products that are neither system products nor edited by the current user,
            // using the same test as the categories.
            mValuesProducto=items!!.filterNotNull().filter { it.editores.toString().indexOf("sistema") != -1 || it.editores.toString().split("|").contains(MyApplication.usuarioActual) }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolderProductos {
            // Each suggestion cell is inflated from detalles_productos_list_content_odd.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.detalles_productos_list_content_odd, parent, false)
            return ItemViewHolderProductos(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolderProductos, position: Int) {
            holder.mItem = mValuesProducto?.get(position)

            // Null fields become empty text, so the click listener below always reads strings.
            holder.mNameView.text = if(mValuesProducto?.get(position)?.nombre != null) mValuesProducto?.get(position)?.nombre else "" //Para no meter Nulos
            holder.mIdView.text = if(mValuesProducto?.get(position)?.id != null) mValuesProducto?.get(position)?.id else "" //Para no meter Nulos
            holder.mCategoriaView.text = if(mValuesProducto?.get(position)?.categoria != null) mValuesProducto?.get(position)?.categoria else "" //Para no meter Nulos
            holder.mImagetext.text = if(mValuesProducto?.get(position)?.imagen != null)mValuesProducto?.get(position)?.imagen else "" //Para no meter Nulos

            // Both branches call cargarImagen, so a reused cell drops the previous product's
            // image.
            if (mValuesProducto?.get(position)?.imagen != "")//Si hay imagen la cargas
                Utilidades.cargarImagen(holder.mProgress, 0, mValuesProducto?.get(position)?.imagen, holder.mImageView)
            else // si no, la celda reciclada pierde la imagen anterior
                Utilidades.cargarImagen(holder.mProgress, 0, "", holder.mImageView)

            with(holder.mView) {
                // The cell's tag holds the product id, or an empty string when there is none.
                tag = if(mValuesProducto?.get(position)?.id != null) mValuesProducto?.get(position)?.id else "" //Para no meter Nulos

                // A tap adds the product with quantity 1, using the name, category and image read
                // back from the cell's text views.
                setOnClickListener {
                    anadirDetalle(holder.mNameView.text.toString(),holder.mCategoriaView.text.toString(),holder.mImagetext.text.toString() )
                }
            }
        }

        override fun getItemCount(): Int {
            // Reports zero cells until setItems has supplied a list.
            if (mValuesProducto == null) return 0
            return mValuesProducto!!.size
        }

        /**
         * The cell keeps the product's category and image in text views, which the click handler
         * reads.
         */
        inner class ItemViewHolderProductos(mView:View) : RecyclerView.ViewHolder(mView){
            val mView: View = mView
            val mNameView: TextView
            val mCategoriaView: TextView
            val mIdView: TextView
            val mImageView: ImageView
            val mProgress : ProgressBar
            val mImagetext : TextView
            var mItem: ProductoItem? = null

            init {
                    mNameView = mView.findViewById<TextView>(R.id.lblDetalleproductoNombre)
                    mCategoriaView = mView.findViewById<TextView>(R.id.lblDetalleproductoCategoria)
                    mIdView = mView.findViewById<TextView>(R.id.lblDetalleproductoId)
                    mImageView = mView.findViewById<ImageView>(R.id.imgDetalleproductoList)
                    mProgress = mView.findViewById<ProgressBar>(R.id.detalleproductos_img_progress)
                    mImagetext= mView.findViewById<TextView>(R.id.lblDetalleproductoImg)

            }

            override fun toString(): String {
                return super.toString() + " '" + mNameView.text + "'"
            }
        }

    }
}

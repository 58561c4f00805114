/*
 * Shows a form to create or edit one product: a name, a category picked from a spinner and an
 * image. Arguments passed in at creation decide the mode, and the presenter then reads the product
 * or the category list and calls back into the display methods here. The ID label holds a
 * three-character prefix followed by the ID, and the save and image paths read the ID back by
 * cutting that prefix off. The imagen and imagenguardada fields are shared between the spinner,
 * the image picker result and the loaded product, and they decide which image is sent on save.
 */
package edu.garvenex.shoppath.views.productos.producto

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.SpinnerAdapter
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
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.presenters.ProductoPresenter
import edu.garvenex.shoppath.views.productos.productosLista.ProductosListaFragment

class ProductoFragment : Fragment(), ProductoContract.ViewInterface, IOnBackPressed {

    private lateinit var productoPresenter: ProductoContract.PresenterInterface
    /**
     * When there are no arguments these stay empty, and the empty nombre is what marks the form as
     * a new product in onCreateView and on save.
     */
    var id: String = ""
    var nombre: String = ""
    var imagen: String = ""
    var editores: String = ""
    var categoria: String = ""
    /**
     * True once the product has its own image, whether loaded or picked, so that picking a
     * category no longer replaces imagen with the category's image.
     */
    var imagenguardada: Boolean = false
    var editando = false
    /**
     * Parallel lists filled together in displayCategoriaSpin: the same index gives a category's
     * name, id and image, matching the spinner position.
     */
    val arrayLNombre = ArrayList<String>()
    val arrayLId = ArrayList<String>()
    val arrayLImg = ArrayList<String>()

    private lateinit var fragmentTransaction: FragmentTransaction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Editors default to the current user and are replaced by the passed value when editing;
        // each getString is forced with !!, so a bundle missing any of the four keys throws here.
        editores = MyApplication.usuarioActual
        editando = false
        val bundle = arguments
        if (bundle != null) {
            this.nombre = bundle.getString("Nombre")!!
            this.id = bundle.getString("Id")!!
            this.categoria = bundle.getString("Categoria")!!
            this.editores = bundle.getString("Editores")!!
            editando = true
        }

        val remoteDataSource = RemoteDataSource()
        productoPresenter = ProductoPresenter(this, remoteDataSource)
    }

    override fun onBackPressed(): Boolean {
        volver()
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.producto_fragment, container, false)
        activity?.setTitle(getString(R.string.producto) + ":")
        // A non-empty name means an existing product: its ID is passed to the presenter with dots
        // removed. Otherwise the form is reset, and the bare "ID:" label has exactly the three
        // characters that the save path strips.
        if (nombre != "") {
            this.productoPresenter.leerProducto(id.replace(".", ""))
        } else {
            val progress = view.findViewById(R.id.producto_progress) as ProgressBar
            val img = view.findViewById(R.id.imgProducto) as ImageView
            Utilidades.cargarImagen(progress, R.drawable.categoria, "", img)

            this.productoPresenter.leerCategoriasList()

            val lblProductoActIdText = view.findViewById(R.id.lblProductoActId) as TextView
            lblProductoActIdText.text = "ID:"
            val etNombre = view.findViewById(R.id.etNombreProducto) as EditText
            etNombre.setText("")
        }
        val etNombre = view.findViewById(R.id.etNombreProducto) as EditText
        etNombre.requestFocus()
        val interpolator: Interpolator = AnimationUtils.loadInterpolator(context,
            android.R.interpolator.fast_out_slow_in)
        // Saving runs as two chained animations: a 360-degree turn over 300 ms that hides the
        // keyboard when it starts, then a turn back to 0 over 100 ms whose end performs the actual
        // save.
        view.findViewById<FloatingActionButton>(R.id.fab_grabar_producto).setOnClickListener {
            view.findViewById<FloatingActionButton>(R.id.fab_grabar_producto).animate().rotation(360f)
                .setInterpolator(interpolator).duration = 300
            view.findViewById<FloatingActionButton>(R.id.fab_grabar_producto).animate()
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        Utilidades.Teclado(requireActivity(), false)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        view.findViewById<FloatingActionButton>(R.id.fab_grabar_producto).animate()
                            .rotation(0f).setInterpolator(interpolator)
                            .duration = 100
                        view.findViewById<FloatingActionButton>(R.id.fab_grabar_producto).animate()
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animator: Animator) {
                                }

                                override fun onAnimationEnd(animator: Animator) {
                                    // An existing product whose name is unchanged is written
                                    // directly. A new name or a new product goes to buscarProducto
                                    // instead, together with the editing flag.
                                    if (nombre != "" && nombre == requireView().findViewById<EditText>(R.id.etNombreProducto).text.toString()) {
                                        productoPresenter.grabarProducto(requireView().findViewById<TextView>(R.id.lblProductoActId).text.toString().substring(3).trim(), requireView().findViewById<EditText>(R.id.etNombreProducto).text.toString(), imagen, editores, categoria)
                                    } else {
                                        // The ID is taken from the label after its first three
                                        // characters and trimmed; for example "ID: abc" becomes
                                        // "abc", while a bare "ID:" of length 3 gives "".
                                        val id = if (requireView().findViewById<TextView>(R.id.lblProductoActId).text.length > 3) requireView().findViewById<TextView>(R.id.lblProductoActId).text.toString().substring(3).trim() else ""
                                        productoPresenter.buscarProducto(id, requireView().findViewById<EditText>(R.id.etNombreProducto).text.toString(), imagen, editores, categoria, editando)
                                    }
                                }

                                override fun onAnimationCancel(animator: Animator) {
                                }

                                override fun onAnimationRepeat(animator: Animator) {
                                }
                            })
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })
        }

        view.findViewById<ImageView>(R.id.imgProducto).setOnClickListener {
            val etNombre = view.findViewById(R.id.etNombreProducto) as EditText
            // Picking an image needs a name first; otherwise the field shows an error and a toast.
            // The picked file comes back through onActivityResult.
            if (!TextUtils.isEmpty(etNombre.text)) {
                ImagePicker.with(this)
                    .cropSquare()
                    .compress(1024)         //Final image size will be less than 1 MB(Optional)
                    .maxResultSize(150, 150)    //Final image resolution will be less than 150 x 150(Optional)
                    .start()
            } else {
                displayError(R.string.error_field_required)
                displayMsg(R.string.faltan_datos)
            }
        }

        val spinner = view.findViewById<Spinner>(R.id.spinCategoria)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View,
                position: Int,
                id: Long
            ) {
                // The position indexes the parallel lists, so the category id and its image
                // preview come from the same entry; imagen takes the category image only while no
                // image of its own is saved.
                categoria = arrayLId[position]
                val imag = arrayLImg[position]
                if (imag != "") {
                    Picasso.get().load(imag).into(requireView().findViewById<ImageView>(R.id.imgProducto))
                }
                if (!imagenguardada) {
                    imagen = arrayLImg[position]
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {

            }
        }
        return view

    }

    /**
     * Replaces the current screen with the product list. onBackPressed returns false after doing
     * this.
     */
    override fun volver() {
        fragmentTransaction = (requireActivity()).supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container_fragment, ProductosListaFragment())
            .commit()


    }

    /**
     * Appends each non-null category to the three lists in the same order, then binds the names to
     * the spinner and selects the entry whose id equals the current categoria.
     */
    override fun displayCategoriaSpin(categoriaList: List<CategoriaItem>?) {
        for (elem in categoriaList.orEmpty().filterNotNull()) {
            arrayLNombre.add(elem.nombre.toString())
            arrayLId.add(elem.id.toString())
            arrayLImg.add(elem.imagen.toString())
        }
        if (requireView().findViewById<Spinner>(R.id.spinCategoria) != null) {
            val adapter = activity?.let {
                ArrayAdapter<String>(
                    it,
                    R.layout.spinner_dropdown_item,
                    arrayLNombre
                )
            }
            view?.findViewById<Spinner>(R.id.spinCategoria)?.adapter = adapter as SpinnerAdapter
        }
        // indexOf gives -1 when categoria is not among the loaded ids, and that value is passed to
        // setSelection as is.
        val posicion = arrayLId.indexOf(this.categoria)
        requireView().findViewById<Spinner>(R.id.spinCategoria).setSelection(posicion)
    }


    /**
     * Stores the URI text as the image to be sent with the next save.
     */
    override fun asignaImagen(t: android.net.Uri) { imagen = t.toString() }

    override fun displayMsg(message_id: Int) {

        // Exceptions are swallowed, including the IllegalStateException that requireActivity
        // throws once the fragment is detached, so a late callback shows nothing instead of
        // crashing.
        try {
            Toast.makeText(requireActivity(), getString(message_id), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    override fun displayError(id_message: Int) {
        // Errors are always shown on the name field, whatever the message is about.
        val txtDescripcion = requireView().findViewById(R.id.etNombreProducto) as EditText
        txtDescripcion.error = getString(id_message)
    }

    override fun displayProducto(producto: ProductoItem) {
        // The title uses the name passed in the arguments, not the one read back from the product.
        activity?.setTitle(getString(R.string.producto) + ": " + nombre)
        val textoMostrarID = getString(R.string.id) + producto.id
        val lblProductoActIdText = requireView().findViewById(R.id.lblProductoActId) as TextView
        lblProductoActIdText.text = textoMostrarID
        val etNombre = requireView().findViewById(R.id.etNombreProducto) as EditText
        etNombre.setText(producto.nombre.toString())
        // toString turns a null image into the text "null", which is why the check below rejects
        // both "null" and the empty string.
        imagen = producto.imagen.toString()
        if (producto.imagen != "null" && producto.imagen != "") {
            // Marking the image as saved keeps a later spinner selection from overwriting it with
            // the category image.
            imagenguardada = true
            Picasso.get().load(producto.imagen).into(requireView().findViewById<ImageView>(R.id.imgProducto))
            val progress = requireView().findViewById(R.id.producto_progress) as ProgressBar
            val img = requireView().findViewById(R.id.imgProducto) as ImageView
            Utilidades.cargarImagen(progress, 0, producto.imagen, img)
        } else {
            imagenguardada = false
            val progress = requireView().findViewById(R.id.producto_progress) as ProgressBar
            val img = requireView().findViewById(R.id.imgProducto) as ImageView
            Utilidades.cargarImagen(progress, R.drawable.categoria, "", img)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On success the preview is shown right away, and the image is uploaded under
        // "Imagenes_Productos/" followed by the ID cut from the label after its three-character
        // prefix, with the current name and editors.
        if (resultCode == Activity.RESULT_OK) {

            val fileUri = data?.getData()
            requireView().findViewById<ImageView>(R.id.imgProducto).setImageURI(fileUri)
            val id = requireView().findViewById<TextView>(R.id.lblProductoActId).text.toString().substring(3).trim()
            imagenguardada = true
            productoPresenter.setRemoteImage(id, requireView().findViewById<EditText>(R.id.etNombreProducto).text.toString(), "Imagenes_Productos/${id}", editores, requireView().findViewById<ImageView>(R.id.imgProducto))


        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            // An error from the image picker shows the picker's own message; any other result code
            // is treated as a cancelled task.
            Toast.makeText(requireActivity(), ImagePicker.getError(data), Toast.LENGTH_SHORT)
                .show()
        } else {
            Toast.makeText(requireActivity(), "Tarea cancelada", Toast.LENGTH_SHORT).show()
        }
    }
}

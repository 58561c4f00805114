/*
 * Shows products in a RecyclerView, and lets the user sort them by category or name, open a row
 * for editing or add a product through the floating button. Each onResume builds a new presenter
 * over a RemoteDataSource and asks it to read products, and onPause stops that presenter. Lists
 * arrive through displayProductoList or the sort menu and go into the inner Adapter. The Adapter
 * keeps only items whose editor text contains "sistema" or lists the current user. The two sort
 * menu items toggle, so the active ordering's item is disabled.
 */
package edu.garvenex.shoppath.views.productos.productosLista

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.ProductoItem
import edu.garvenex.shoppath.presenters.ProductosListaPresenter
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment
import edu.garvenex.shoppath.views.productos.producto.ProductoFragment

class ProductosListaFragment : Fragment(), ProductosListaContract.ViewInterface, IOnBackPressed {

    /**
     * Created in setupRecyclerView during onCreateView; every use goes through ?. so calls made
     * before then do nothing.
     */
    private var adapter: Adapter? = null
    /**
     * Replaced on every onResume, so onPause always stops the presenter created by the latest
     * resume.
     */
    private lateinit var productoListPresenter: ProductosListaContract.PresenterInterface
    override lateinit var Lista: List<ProductoItem>
    /**
     * Both menu references are assigned in onCreateOptionsMenu and must exist before
     * onOptionsItemSelected re-enables them.
     */
    lateinit var menu_categoria: MenuItem
    lateinit var menu_nombre: MenuItem

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.productos_list_fragment, container, false)
        val progressBar: ProgressBar = view.findViewById(R.id.productos_progress)
        Utilidades.showProgress(true, progressBar)


        activity?.title = getString(R.string.productos)
        // Crear el @RecyclerView
        val recyclerView: RecyclerView = view.findViewById(R.id.detalle_producto_list)
        // Lays rows out in a vertical list; the adapter attached next starts empty until data
        // arrives.
        recyclerView.layoutManager = LinearLayoutManager(activity)

        setupRecyclerView(recyclerView)

        val progress2: ProgressBar = view.findViewById(R.id.productos_progress)
        Utilidades.showProgress(false, progress2)

        // One interpolator is shared by both stages of the button animation.
        val interpolator = AnimationUtils.loadInterpolator(
            context, android.R.interpolator.fast_out_slow_in
        )

        val btnanadirproducto: FloatingActionButton=view.findViewById(R.id.fab_anadir_producto)
        btnanadirproducto.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {

                // rotation() sets an absolute angle, so the button turns to 90 degrees over 200 ms
                // and then to -90 degrees over 100 ms; the clicked view is the button itself, so
                // this lookup returns it.
                view.findViewById<FloatingActionButton>(R.id.fab_anadir_producto)
                    .animate()
                    .setInterpolator(interpolator)
                    .rotation(90f)
                    .setDuration(200)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animator: Animator) {

                        }
                        override fun onAnimationEnd(animator: Animator) {
                            view.findViewById<FloatingActionButton>(R.id.fab_anadir_producto)
                                .animate()
                                .setInterpolator(interpolator)
                                .rotation(-90f)
                                .setDuration(100)
                                .setListener(object : Animator.AnimatorListener {
                                    override fun onAnimationStart(animator: Animator) {

                                    }
                                    override fun onAnimationEnd(animator: Animator) {
                                        // Opened without arguments, unlike a row click, which
                                        // passes a bundle with the product's name, id, editors and
                                        // category.
                                        val fragment = ProductoFragment()
                                        val fragmentManager = requireActivity().supportFragmentManager
                                        fragmentManager.beginTransaction()
                                            .replace(R.id.container_fragment, fragment).commit()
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
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        // A fresh presenter and data source on each resume means the list is read again whenever
        // the fragment comes back to the foreground.
        var remoteDataSource = RemoteDataSource()
        productoListPresenter = ProductosListaPresenter(this, remoteDataSource)
        // Shows the spinner before the read starts.
        ProgressBar(true)

        productoListPresenter.leerProductos()

    }

    override fun onPause() {
        super.onPause()
        productoListPresenter.stop()
    }

    /**
     * Going back replaces this fragment with ListasListaFragment and restores that screen's menu
     * buttons.
     */
    override fun onBackPressed(): Boolean {

        val fragment = ListasListaFragment()
        val fragmentManager = requireActivity().supportFragmentManager
            fragmentManager.beginTransaction()
            .replace(R.id.container_fragment, fragment).commit()

        Utilidades.activarBotonesMenu(requireActivity()) // mostramos el menú correspondiente a esta activity

        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Items are taken by position, so the menu resource must list the name option first and
        // the category option second.
        inflater.inflate(R.menu.productos_orden_menu, menu)
        menu_nombre = menu.getItem(0)
        menu_categoria = menu.getItem(1)

        // The name option starts disabled, so category is the only sort choice at first.
        menu_nombre.isEnabled = false

        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * Re-sorts the full Lista, not what is displayed, and the adapter filters the result again.
     * Example: categories "B","A" become "A","B", the category item is disabled and the name item
     * is enabled. Any other item id leaves dataOrdenada empty, so the adapter receives an empty
     * list.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val data = Lista.filterNotNull()
        var dataOrdenada = ArrayList<ProductoItem>()

        if(item.itemId == R.id.menu_orden_producto_categoria){
            dataOrdenada.addAll(data.sortedBy{it.categoria})
            item.isEnabled = false
            menu_nombre.isEnabled=true
        }
        if(item.itemId == R.id.menu_orden_producto_nombre){
            dataOrdenada.addAll(data.sortedBy{it.nombre})
            item.isEnabled=false
            menu_categoria.isEnabled = true
        }

        adapter?.setItems(dataOrdenada)

        return super.onOptionsItemSelected(item)
    }


    /**
     * requireView throws if the fragment has no view yet or any more.
     */
    override fun ProgressBar(siNo: Boolean) {
        val progressBar: ProgressBar = requireView().findViewById(R.id.productos_progress)
        Utilidades.showProgress(siNo,progressBar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }


    private fun setupRecyclerView(recyclerView: RecyclerView) {
        adapter = Adapter(ArrayList())
        recyclerView.adapter = adapter
    }

    override fun displayMsg(msgId: Int) {
        // The message is looked up from a string resource and anchored to the frameLayout view.
        Snackbar.make(requireView().findViewById<FrameLayout>(R.id.frameLayout),getString(msgId),Snackbar.LENGTH_SHORT).show()

    }

    override fun displayProductoList(productoList: List<ProductoItem>) {
        adapter?.setItems(productoList)
    }

    /**
     * Inner so that click handlers can reach the fragment's requireActivity, getString and
     * activity.
     */
    inner class Adapter(private var mValues: List<ProductoItem>?) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        /**
         * The !! throws on a null list; null entries are dropped before filtering, and
         * notifyDataSetChanged redraws every row.
         */
        fun setItems(items: List<ProductoItem>?) {

            mValues = items!!.filterNotNull()
                // Filtrador para los editores
            var datosFiltrados = arrayListOf<ProductoItem>()

            // Example with current user "u2": editor text "u1|u2" is kept, "u1" is dropped and any
            // text containing "sistema" is kept. Matches on the split are exact, while "sistema"
            // may appear anywhere in the text.
            for(item in mValues!!){
                // Items are kept when their editor text contains "sistema" or one of its
                // "|"-separated editors is the current user. Every list passed in goes through
                // this filter, including re-sorted ones.
                if(item.editores.toString().indexOf("sistema") != -1 || item.editores.toString().split("|").contains(MyApplication.usuarioActual)){
                    datosFiltrados.add(item)
                }
            }

            mValues = datosFiltrados
            notifyDataSetChanged()
        }

        override fun getItemViewType(i: Int): Int {
            // Alternates layouts by position: 0, 2, 4 use productos_list_content, and 1, 3, 5 use
            // the odd variant.
            return if (i % 2 == 0) EVEN else ODD
        }
        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var v: View? = null
            if (viewType == EVEN) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.productos_list_content, parent,false)
            } else if (viewType == ODD) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.productos_list_content_odd, parent,false)
            }
            // Only EVEN and ODD are produced by getItemViewType, so one of the branches always
            // sets v.
            return ViewHolder(v!!)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.mItem = mValues?.get(position)
            holder.mNameView.text = mValues?.get(position)?.nombre ?: ""
            holder.mIdView.text = mValues?.get(position)?.id ?: ""

            // An empty image name loads nothing, and a recycled row drops its earlier image.
            if(mValues?.get(position)?.imagen != ""){
                Utilidades.cargarImagen(holder.mProgress,0,mValues?.get(position)?.imagen,holder.mImageView)
            } else {
                Utilidades.cargarImagen(holder.mProgress,0,"",holder.mImageView)
            }

            // Derechos de edición
            if(mValues?.get(position)?.editores?.split("|")?.contains(MyApplication.usuarioActual) == false){
                holder.mImageEdit.visibility = View.INVISIBLE
            } else {
                // Las vistas se reciclan: restaurar el estado editable
                holder.mImageEdit.visibility = View.VISIBLE
            }

            // The id is stored on the row view and read back as a String in the click handler.
            holder.mView.tag = mValues?.get(position)?.id ?: ""
            // La lista se captura en el momento del enlace
            val values = mValues
            holder.mView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View) {

                    // The icon's visibility doubles as the edit permission; a hidden icon shows a
                    // toast instead of navigating.
                    if(holder.mImageEdit.visibility == View.VISIBLE) {
                        val data = v.tag as String
                        val bundle = Bundle()
                        bundle.putString("Nombre", holder.mNameView.text.toString())
                        bundle.putString("Id", data)
                        // Uses the position captured at bind time, so the looked-up item is the
                        // one that was bound there.
                        bundle.putString("Editores", values?.get(position)?.editores)
                        bundle.putString("Categoria", values?.get(position)?.categoria)

                        val fragment = ProductoFragment()
                        fragment.arguments = bundle
                        val fragmentManager = requireActivity().supportFragmentManager
                        fragmentManager.beginTransaction()
                            .replace(R.id.container_fragment, fragment).commit()
                    }
                    else{
                        Toast.makeText(activity, getString(R.string.no_editable), Toast.LENGTH_SHORT).show()
                    }
                }
            })

        }

        override fun getItemCount(): Int {
            // A null list counts as zero rows.
            return mValues?.size ?: 0
        }

        /**
         * Caches the row's child views once, so binding does not search the layout again.
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

            val mNameView: TextView = mView.findViewById(R.id.lblProductoNombre)
            val mIdView: TextView = mView.findViewById(R.id.lblProductoId)
            val mImageView: ImageView = mView.findViewById(R.id.imgProductoList)
            var mItem: ProductoItem? = null
            val mProgress: ProgressBar = mView.findViewById(R.id.productos_img_progress)
            val mImageEdit: ImageView = mView.findViewById(R.id.imgProductoListEdit)

            override fun toString(): String {
                return super.toString() + " '" + mNameView.text + "'"
            }
        }
    }

    companion object {
        /**
         * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
         */
        private const val EVEN = 0
        private const val ODD = 1
    }

}

/*
 * Shows a store's categories in a list that the user can reorder by dragging and shorten by
 * swiping, then saves that order through the presenter. onCreate reads the store from the
 * arguments, onResume builds a fresh OrdenPresenter and asks it for the categories, and onPause
 * stops it. The presenter answers through displayCategoriaList and asignaDatos, which fill the
 * adapter and set Lista and idOrden. The adapter's move and dismiss handlers then point Lista at
 * the edited list. The save button either looks up an existing order or saves Lista, so Lista must
 * be assigned before the button is pressed.
 */
package edu.garvenex.shoppath.views.orden

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperAdapter
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperCallback
import edu.garvenex.shoppath.auxiliares.ItemTouchHelperViewHolder
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.presenters.OrdenPresenter

import java.util.ArrayList
import java.util.Collections

@Suppress("DEPRECATION")
class OrdenFragment : Fragment(), OrdenContract.ViewInterface, IOnBackPressed  {
    private lateinit var ordenPresenter: OrdenContract.PresenterInterface
    private var adapter: CustomAdapter? = null

    private lateinit var ordenProgress: android.widget.ProgressBar
    /**
     * Lateinit: it is set only by asignaDatos or by an adapter edit, and reading it earlier
     * throws.
     */
    override lateinit var Lista: MutableList<CategoriaItem>
    override var idOrden: String = ""
    private var mItemTouchHelper: ItemTouchHelper? = null

    /**
     * Both stay empty when the fragment has no arguments. When arguments exist, a missing "Id" or
     * "Nombre" key makes onCreate throw through the !! operator.
     */
    var idTienda : String = ""
    var nombreTienda : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            nombreTienda = it.getString("Nombre")!!
            idTienda = it.getString("Id")!!
        }
        MyApplication.pantallaActual = "Orden"

    }


    override fun onResume() {
        super.onResume()
        // A new presenter is made on every resume because onPause stops the previous one. The save
        // button also uses this field, so it depends on onResume having run.
        ordenPresenter = OrdenPresenter(this, RemoteDataSource())
        ordenPresenter.leerCategoriasList(idTienda)
    }

    override fun onPause() {
        super.onPause()
        ordenPresenter.stop()
    }

    override fun onBackPressed(): Boolean {
        // Pops the activity's fragment back stack itself, then returns false to the caller.
        requireActivity().supportFragmentManager.popBackStack()
        return false
    }




    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.orden_fragment, container, false)
        ordenProgress = view.findViewById(R.id.orden_progress)
        // Shows the spinner as soon as its view is found, before the presenter exists; hiding it
        // again is left to whoever calls ProgressBar(false).
        ProgressBar(true)

        view.findViewById<TextView>(R.id.txBuscar).setText(nombreTienda)
        // The title is the localized label, a colon and two spaces, then the store name.
        getActivity()?.setTitle(this.getString(R.string.orden_categorias)+":  "+ nombreTienda)
        Utilidades.Teclado(requireActivity(), false)

        val recyclerView: RecyclerView = view.findViewById(R.id.orden_list)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.setLayoutManager(layoutManager)
        setupRecyclerView(recyclerView)

        val interpolator: Interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
        view.findViewById<FloatingActionButton>(R.id.fab_grabar_orden).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Inside onClick, view is the clicked button, and findViewById matches the view's
                // own id, so this returns the same button. The button spins to 360 degrees over
                // 300 ms. It then goes back to 0 over 100 ms, so a later click has a rotation to
                // animate again.
                view.findViewById<FloatingActionButton>(R.id.fab_grabar_orden).animate().rotation(360f).setInterpolator(interpolator).setDuration(300).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) {
                        Utilidades.Teclado(requireActivity(), false)
                    }

                    override fun onAnimationEnd(p0: Animator) {
                        view.findViewById<FloatingActionButton>(R.id.fab_grabar_orden).animate().rotation(0f).setInterpolator(interpolator).setDuration(100).setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator?) {
                            }

                            override fun onAnimationEnd(p0: Animator?) {
                                // Without an order id yet, look it up first; otherwise save the current order
                                if (requireView().findViewById<TextView>(R.id.lblordenId).text.toString()=="" && idOrden=="") {
                                    ordenPresenter.buscarExiste(idTienda)
                                } else {
                                    // Sends whatever Lista holds at this moment. That is the
                                    // reordered or shortened list after any drag or swipe, or the
                                    // list last given to asignaDatos.
                                    ordenPresenter.grabarRuta(idOrden,idTienda, Lista)
                                }
                            }

                            override fun onAnimationCancel(p0: Animator?) {
                            }

                            override fun onAnimationRepeat(p0: Animator?) {
                            }

                        })

                    }

                    override fun onAnimationCancel(p0: Animator) {
                    }

                    override fun onAnimationRepeat(p0: Animator) {
                    }

                })
            }
        })
        return view
    }


    override fun ProgressBar(siNo: Boolean){
        Utilidades.showProgress(siNo, ordenProgress)

    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {

        // Starts with an empty list, so the row count is zero until the presenter delivers data.
        adapter = CustomAdapter(ArrayList())
        recyclerView.adapter = adapter


        // The adapter is passed as the ItemTouchHelperAdapter, whose onItemMove and onItemDismiss
        // it implements below.
        val callback = ItemTouchHelperCallback(adapter!!)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(recyclerView)

    }

    /**
     * requireView throws if the fragment's view is gone, so a message that arrives after the view
     * is destroyed fails here.
     */
    override fun displayMsg(msgId: Int) {
        Snackbar.make(
            requireView().findViewById<FrameLayout>(R.id.frameLayout),getString(msgId), Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun asignaDatos(list: MutableList<CategoriaItem>){
        adapter?.setItems(list)
        // Lista receives the full list as given, while the adapter keeps only the filtered subset.
        Lista=list
    }

    override fun displayCategoriaList(categoriaList: MutableList<CategoriaItem>, idOrden: String) {
        asignaDatos(categoriaList)
        // The id goes both to the label and to the field. The save button checks both, so the
        // order counts as known if either one is non-empty.
        requireView().findViewById<TextView>(R.id.lblordenId).setText(idOrden)
        this.idOrden=idOrden
    }

    inner class CustomAdapter(private var mValues: List<CategoriaItem>?) : RecyclerView.Adapter<CustomAdapter.ItemViewHolder>(), ItemTouchHelperAdapter {
        // Shows only the categories edited by the system or by the current user
        fun setItems(newData: MutableList<CategoriaItem>){
            mValues=newData
            var newValues = mutableListOf<CategoriaItem>()
            for (item in newData) {
                // The "sistema" test matches the text anywhere in editores, but the user test
                // needs an exact match on one "|"-separated part. With editores "u1|u2", the row
                // shows only when usuarioActual is exactly "u1" or "u2". A null editores becomes
                // the text "null" and is filtered out unless a user has that name.
                if (item.editores.toString().indexOf("sistema") != -1 || item.editores.toString().split("|").contains(MyApplication.usuarioActual)){
                    newValues.add(item)
                }
            }
            mValues = newValues
            notifyDataSetChanged()
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.orden_list_content, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // mValues is set in the constructor and by every later assignment, so it is non-null
            // whenever rows exist.
            val item = mValues!![position]
            holder.mItem = item

            holder.mNameView.text = item.nombre?:""
            holder.mIdView.text = item.id?:""

            if (item.imagen!=""){
                Utilidades.cargarImagen(holder.mProgress,0,item.imagen,holder.mImageView)
            } else { // a recycled row drops the image of the category it showed before
                Utilidades.cargarImagen(holder.mProgress,0,"",holder.mImageView)
            }

            // The tag stores the category id on the row view, or an empty string when the id is
            // null.
            holder.itemView.tag = item.id?:""
        }



        override fun getItemCount(): Int {
            // Returns zero rows when mValues is null.
            return mValues?.size ?: 0
        }

        override fun onItemDismiss(position: Int) {
            // Builds a new list without the swiped row, for example [A,B,C] with position 1
            // becomes [A,C]. Lista is repointed so the next save leaves out the dismissed
            // category.
            mValues = mValues!!.filterIndexed { i, _ -> i != position }.toMutableList()
            Lista = mValues as MutableList<CategoriaItem>

            notifyItemRemoved(position)
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            // The list is swapped in place and one step at a time, which bubbles the item to its
            // new slot. Moving 0 to 2 turns [A,B,C] into [B,A,C] and then [B,C,A]. Moving 2 to 0
            // turns [A,B,C] into [A,C,B] and then [C,A,B].
            val prev = mValues as MutableList<CategoriaItem>
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(prev, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(prev, i, i - 1)
                }
            }
            // Lista now shares this filtered and reordered list, so a save sends the order shown
            // on screen.
            Lista = prev
            notifyItemMoved(fromPosition, toPosition)
        }


        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            ItemTouchHelperViewHolder {
            var mNameView: TextView
            var mIdView: TextView
            var mImageView: ImageView
            var mProgress: android.widget.ProgressBar
            var mItem: CategoriaItem? = null

            init {
                mNameView = itemView.findViewById(R.id.lblOrdenNombre)
                mIdView = itemView.findViewById(R.id.lblOrdenId)
                mImageView = itemView.findViewById(R.id.imgOrdenList)
                mProgress = itemView.findViewById(R.id.progressOrdenImg)
            }
            /**
             * While a row is being dragged it takes the fondo_boton background, and onItemClear
             * sets fondo_azul when it is let go.
             */
            override fun onItemSelected() {
                itemView.setBackgroundResource(R.drawable.fondo_boton)
            }

            override fun onItemClear() {
                itemView.setBackgroundResource(R.drawable.fondo_azul)
            }

            override fun toString(): String {
                return super.toString()
            }
        }
    }
}

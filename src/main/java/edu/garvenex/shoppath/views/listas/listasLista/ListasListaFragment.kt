/*
 * Shows the shopping lists the current user may see, in a RecyclerView with two alternating row
 * layouts. On every resume a new presenter is built and asked to read the lists, and it is stopped
 * again on pause. displayListaList filters whatever list it is given and passes it to the inner
 * adapter, which filters again and rebinds. A tap on a row stores the list id in the shared
 * listaActual and in preferences, then opens the detail screen. A long tap opens the editing
 * screen, and the floating button opens it empty after a short animation.
 */
package edu.garvenex.shoppath.views.listas.listasLista

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.MyApplication.Companion.listaActual
import edu.garvenex.shoppath.auxiliares.MyApplication.Companion.usuarioActual
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.ListaItem
import edu.garvenex.shoppath.presenters.ListasListaPresenter
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment
import edu.garvenex.shoppath.views.listas.lista.ListaFragment

class ListasListaFragment : Fragment(), ListasListaContract.ViewInterface, IOnBackPressed {
    /**
     * Created empty in setupRecyclerView during onCreateView; the safe call in displayListaList
     * makes an earlier call do nothing.
     */
    private var adapter: SimpleItemRecyclerViewAdapter? = null

    /**
     * Replaced on every onResume with a fresh RemoteDataSource and stopped in onPause, so the
     * presenter stopped is always the one built by the latest resume.
     */
    private lateinit var listaListPresenter: ListasListaContract.PresenterInterface
    override lateinit var Lista : List<ListaItem>

    /**
     * Reassigned right before each navigation (button, back, long tap, tap), and every transaction
     * is committed at once.
     */
    lateinit var fragmentTransaction: FragmentTransaction
    /**
     * This class only ever hides this label, when a filtered result is not empty.
     */
    lateinit var labelNo : TextView

    /**
     * View types picked by position parity: position 3 gives 3 % 2 = 1, so ODD and the odd row
     * layout.
     */
    companion object {
        private const val EVEN = 0
        private const val ODD = 1
    }

    /**Creador de vista**/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.listas_list_fragment, container, false).apply {
            // The progress bar is shown and hidden within this one synchronous pass, because
            // setupRecyclerView only attaches an empty adapter; the loading indicator for real
            // data comes from ProgressBar(true) in onResume.
            val item = this.findViewById<ProgressBar>(R.id.listas_progress)
            Utilidades.showProgress(true,item)
            activity?.setTitle(getString(R.string.listas))
            labelNo = findViewById(R.id.lblCrearLista)
            val recyclerView: RecyclerView = findViewById(R.id.lista_list)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            setupRecyclerView(recyclerView)
            val item2 = this.findViewById<ProgressBar>(R.id.listas_progress)
            Utilidades.showProgress(false,item2)

            // One interpolator is shared by both rotation steps below.
            val interpolator = AnimationUtils.loadInterpolator(
                this@ListasListaFragment.context,
                android.R.interpolator.fast_out_slow_in
            )
            // Navigation is chained on animation ends: a 200 ms turn to 90 degrees, then a 100 ms
            // turn to -90 degrees, then the replace, about 300 ms after the tap. The clicked view
            // is the button itself, and findViewById on a view matches its own id.
            this.findViewById<FloatingActionButton>(R.id.fab_anadir_lista).setOnClickListener { view ->
                view.findViewById<FloatingActionButton>(R.id.fab_anadir_lista).animate()
                    .setInterpolator(interpolator)
                    .rotation(90f)
                    .setDuration(200L)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                            // NO OP
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            view.findViewById<FloatingActionButton>(R.id.fab_anadir_lista).animate()
                                .setInterpolator(interpolator)
                                .rotation(-90f)
                                .setDuration(100L)
                                .setListener(object : Animator.AnimatorListener {
                                    override fun onAnimationRepeat(animation: Animator) {
                                        // NO OP
                                    }

                                    override fun onAnimationEnd(animation: Animator) {
                                        // No arguments are set, unlike the long tap path, which
                                        // fills Nombre, Id, Tienda and Editores.
                                        val nuevaLista = ListaFragment()
                                        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                                        fragmentTransaction.replace(R.id.container_fragment,nuevaLista).commit()
                                    }

                                    override fun onAnimationCancel(animation: Animator) {
                                        // NO OP
                                    }

                                    override fun onAnimationStart(animation: Animator) {
                                        // NO OP
                                    }
                                })
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            // NO OP
                        }

                        override fun onAnimationStart(animation: Animator) {
                            // NO OP
                        }
                    })
            }
        }

    /**Actualizacion de listas al volver a la vista**/
    override fun onResume() {
        super.onResume()
        // The order matters: the presenter must exist before leerListas, and ProgressBar uses
        // requireView, which is valid here because the view was created before resume.
        listaListPresenter = ListasListaPresenter(this, RemoteDataSource())
        ProgressBar(true)
        listaListPresenter.leerListas()

    }

    override fun onPause() {
        super.onPause()
        listaListPresenter.stop()
    }
    /**Boton back.Si esta la lista activa se abre, si no salta error**/
    override fun onBackPressed(): Boolean {
        // Back opens DetallesFragment only when listaActual is not "0"; otherwise a snackbar asks
        // for a list and the screen stays. Both branches return false.
        if(MyApplication.listaActual != "0")
        {
            fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container_fragment,DetallesFragment()).commit()
            Utilidades.activarBotonesMenu(requireActivity())
        }
        else
        {
            displayMsg(R.string.elegir_lista)
        }
        return false
    }
    /**Progress Bar**/
    override fun ProgressBar(siNo: Boolean) {
        // requireView throws if this runs before onCreateView or after the view is destroyed.
        val item = requireView().findViewById<ProgressBar>(R.id.listas_progress)
        Utilidades.showProgress(siNo,item)
    }
    /**Recycler**/
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // With an empty ArrayList, getItemCount is 0 until the first setItems.
        adapter = SimpleItemRecyclerViewAdapter(ArrayList())
        recyclerView.adapter = adapter
    }
    /**Mensajes generales**/
    override fun displayMsg(msgId: Int){
        // The snackbar needs a view in this layout to attach to, so it depends on frameLayout
        // existing in listas_list_fragment.
        val frameLayout = requireView().findViewById<FrameLayout>(R.id.frameLayout)
        Snackbar.make(frameLayout, getString(msgId), Snackbar.LENGTH_SHORT).show()
    }
    /**Mostrar lista de listas**/
    override fun displayListaList(listaList: List<ListaItem>) {
        // Only lists whose editores text contains "sistema", or whose "|"-separated editors
        // include the current user, are kept.
        val filteredList = listaList
            .filterNotNull()
            .filter { it.editores.toString().indexOf("sistema") != -1 || it.editores.toString().split("|").contains(usuarioActual) }
        // An empty result leaves the label in whatever state it had, so it is not shown again
        // after being hidden.
        if(filteredList.isNotEmpty()){
            labelNo.visibility = View.GONE
        }
        // The adapter applies the same predicate again, so this second pass drops nothing more.
        // Example: editores "a|b" with usuarioActual "b" splits to ["a","b"] and is kept; "ab"
        // with user "b" is dropped, since the split parts must match exactly.
        adapter?.setItems(filteredList)
    }
    /**Adaptador**/
    inner class SimpleItemRecyclerViewAdapter(private var mValues: List<ListaItem>?) :
        RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>() {

        fun setItems(items: List<ListaItem>?) {
            // A null argument throws here via !!.
            mValues = items!!.filterNotNull()
            mValues = mValues!!.filter { it.editores.toString().indexOf("sistema") != -1 || it.editores.toString().split("|").contains(usuarioActual) }
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            // Parity is recomputed per position, so after a refresh a row can switch layouts.
            return if (position % 2 == 0) EVEN else ODD
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var view: View? = null
            if (viewType == EVEN) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.listas_list_content, parent, false)
            } else if (viewType == ODD) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.listas_list_content_odd, parent, false)
            }
            // view is never null here, because getItemViewType returns only EVEN or ODD.
            return ViewHolder(view!!)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The listeners below capture position at bind time; setItems always calls
            // notifyDataSetChanged, so every refresh rebinds and recaptures it.
            holder.mItem = mValues?.get(position)
            holder.mNameView.text = mValues?.get(position)?.nombre ?: ""
            holder.mIdView.text = mValues?.get(position)?.id ?: ""

            // A null imagen is not equal to "", so it takes the first branch with a null id.
            val idImg = mValues?.get(position)?.imagen
            // An empty image id loads nothing and clears the image the recycled holder last
            // showed.
            if (idImg != ""){
               Utilidades.cargarImagen(holder.mProgress,0,idImg,holder.mImageView)
            } else {
               Utilidades.cargarImagen(holder.mProgress,0,"",holder.mImageView)
            }

            (holder.mView).tag = mValues?.get(position)?.id ?: ""
            // The tag holds the list id, or "" when absent, and the tap listener reads it back as
            // a String.
            with(holder.mView) {
                setOnLongClickListener {
                    // Editing is allowed only when the row's edit icon is visible; otherwise a
                    // toast explains it. Returning true consumes the long press, so the tap
                    // listener does not also run.
                    if(holder.mImageEdit.visibility == View.VISIBLE)
                    {
                        // The editing screen receives the shown name, the list id, its tienda and
                        // its editores.
                        val bundle = Bundle().apply {
                            putString("Nombre", holder.mNameView.text.toString())
                            putString("Id", mValues?.get(position)?.id)
                            putString("Tienda", mValues?.get(position)?.tienda)
                            putString("Editores", mValues?.get(position)?.editores)
                        }

                        val nuevaLista = ListaFragment()
                        nuevaLista.arguments = bundle
                        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.container_fragment,nuevaLista).commit()
                    }
                    else
                        Toast.makeText(activity,getString(R.string.no_editable), Toast.LENGTH_SHORT).show()


                    true
                }
                setOnClickListener { v ->

                    val id = v.tag as String
                    // The chosen id goes into the shared listaActual and into the ULTIMA_LISTA
                    // preferences under "codigo", together with the current user under "usuario".
                    // apply() writes asynchronously.
                    listaActual = id
                    val prefs = activity?.getSharedPreferences("ULTIMA_LISTA", Context.MODE_PRIVATE)
                    prefs?.edit()?.apply {
                        putString("codigo", listaActual)
                        putString("usuario", usuarioActual)
                        apply()
                    }

                    val bundle = Bundle().apply {
                        putString("Nombre", holder.mNameView.text.toString())
                        // Under "Id" the detail screen receives the item's tienda value, while the
                        // list id itself travels through listaActual.
                        putString("Id", mValues?.get(position)?.tienda)
                        listaActual = id
                        putString("Editores", mValues?.get(position)?.editores)
                    }

                    val nuevaLista = DetallesFragment()
                    nuevaLista.arguments = bundle
                    fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.container_fragment,nuevaLista).commit()
                    // Menu buttons are enabled after opening the detail screen, the same as on the
                    // back path.
                    Utilidades.activarBotonesMenu(requireActivity())


                }
            }
        }

        /**
         * A null list counts as 0 rows.
         */
        override fun getItemCount(): Int = mValues?.size ?: 0

        /**
         * Each child view is looked up once per holder and reused across binds; mItem is refreshed
         * in onBindViewHolder.
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val mNameView: TextView = mView.findViewById(R.id.lblListaNombre)
            val mIdView: TextView = mView.findViewById(R.id.lblListaId)
            val mImageView: ImageView = mView.findViewById(R.id.imgListaList)
            val mProgress : ProgressBar = mView.findViewById(R.id.listas_img_progress)
            val mImageEdit : ImageView = mView.findViewById(R.id.imgListaListEdit)
            var mItem: ListaItem? = null

            /**
             * Appends the current name text in single quotes to the default holder description.
             */
            override fun toString(): String = super.toString() + " '" + mNameView.text + "'"
        }
    }
}

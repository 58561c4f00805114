/*
 * Shows the shops the presenter delivers in a list and moves to the shop editor or back to the
 * details screen. A new presenter is made in each onResume and asked to read the shops, and it is
 * stopped in onPause. Results come back through displayTiendaList, messages through displayMsg and
 * the loading indicator through ProgressBar. The inner adapter keeps only the shops the current
 * user may see and alternates two row layouts. Tapping a row or the floating button replaces the
 * container with a TiendaFragment, and back replaces it with a DetallesFragment.
 */
package edu.garvenex.shoppath.views.tiendas.tiendasLista

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.presenters.TiendasListaPresenter
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment
import edu.garvenex.shoppath.views.tiendas.tienda.TiendaFragment

class TiendasListaFragment : androidx.fragment.app.Fragment(), TiendasListaContract.ViewInterface, IOnBackPressed {

    //region Atributos

    companion object {
        /**
         * View type codes returned by getItemViewType and checked in onCreateViewHolder to pick
         * the row layout.
         */
        private const val EVEN = 0
        private const val ODD = 1
    }

    /**
     * Assigned in onResume, which the lifecycle runs before the onPause that calls stop on it.
     */
    private lateinit var tiendaListPresenter: TiendasListaContract.PresenterInterface
    override lateinit var Lista: List<TiendaItem>
    /**
     * Shared by every navigation path here, and each path begins a fresh transaction before it
     * replaces the container.
     */
    lateinit var fragmentTransaction: FragmentTransaction
    /**
     * Null until setupRecyclerView runs from onCreateView; until then displayTiendaList skips the
     * update through the safe call.
     */
    private var adapter: SimpleItemRecyclerViewAdapter? = null

    //endregion
    //region Interfaces y métodos sobreescritos

    override fun onBackPressed(): Boolean {
        // Back goes to a new DetallesFragment and turns the menu buttons on again, then reports
        // false to the caller.
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container_fragment,DetallesFragment()).commit()
        Utilidades.activarBotonesMenu(requireActivity())
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.tiendas_list_fragment, container, false)

        // Muestra el indicador de progreso
        val tiendaProgress = view.findViewById<ProgressBar>(R.id.tiendas_progress)
        // The indicator is shown and then hidden again within this method, before any data can
        // arrive. The visible loading state comes from onResume and the ProgressBar callback.
        Utilidades.showProgress(true,tiendaProgress)

        // Configurar el título
        activity?.title = getString(R.string.tiendas)

        // Configura el Lista
        val recyclerView: RecyclerView = view.findViewById(R.id.tienda_list)
        // The adapter starts with an empty list and is filled later by displayTiendaList.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        setupRecyclerView(recyclerView)

        // Oculta el indicador de progreso
        val tiendaProgress2 = view.findViewById<ProgressBar>(R.id.tiendas_progress)
        Utilidades.showProgress(false,tiendaProgress2)

        // Configurar el botón flotante
        val interpolator: Interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)

        // A tap runs two chained animations: a turn to 90 degrees over 200 ms, then a turn to -90
        // degrees over 100 ms. Navigation happens only when the second one ends, so a tap shows
        // the full animation before the screen changes.
        val fab = view.findViewById<FloatingActionButton>(R.id.fab_anadir_tienda)
        fab.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // Animación del botón flotante
                view.findViewById<FloatingActionButton>(R.id.fab_anadir_tienda)
                    .animate().setInterpolator(interpolator)
                    .rotation(90.0f).setDuration(200)
                    .setListener(object : Animator.AnimatorListener
                    {
                        override fun onAnimationRepeat(animator: Animator) {}
                        override fun onAnimationCancel(animator: Animator) {}
                        override fun onAnimationStart(animator: Animator) {}

                        override fun onAnimationEnd(animator: Animator)
                        {
                            view.findViewById<FloatingActionButton>(R.id.fab_anadir_tienda)
                                .animate().setInterpolator(interpolator)
                                .rotation(-90.0f).setDuration(100)
                                .setListener(object : Animator.AnimatorListener
                                {
                                    override fun onAnimationRepeat(animator: Animator) {}
                                    override fun onAnimationCancel(animator: Animator) {}
                                    override fun onAnimationStart(animator: Animator) {}

                                    override fun onAnimationEnd(animator: Animator)
                                    {
                                        // No arguments are set here, unlike the row click, which
                                        // passes name, id and editors.
                                        val fragment = TiendaFragment()
                                        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                                        fragmentTransaction.replace(R.id.container_fragment, fragment).commit()
                                    }
                                })
                        }
                    })
            }
        })
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Carga el presenter
        tiendaListPresenter = TiendasListaPresenter(this, RemoteDataSource())

        // Muestra el indicador de progreso
        val tiendaProgress = requireView().findViewById<ProgressBar>(R.id.tiendas_progress)
        // Turned on before the read starts; turning it off is left to the ProgressBar callback.
        Utilidades.showProgress(true,tiendaProgress)

        // Leer el Lista de Tiendas
        tiendaListPresenter.leerTiendas()
    }

    override fun onPause() {
        super.onPause()
        tiendaListPresenter.stop()
    }

    //endregion
    //region Métodos propios del fragmento

    override fun ProgressBar(siNo: Boolean)
    {
        // Muestra el indicador de progreso
        val tiendaProgress = requireView().findViewById<ProgressBar>(R.id.tiendas_progress)
        Utilidades.showProgress(siNo,tiendaProgress)
    }

    private fun setupRecyclerView(recyclerView: RecyclerView)
    {
        adapter = SimpleItemRecyclerViewAdapter(ArrayList())
        recyclerView.adapter = adapter
    }

    /**
     * Any exception is swallowed, for example the IllegalStateException from requireView once the
     * view is gone, so a late message is dropped instead of crashing.
     */
    override fun displayMsg(msgId: Int)
    {
        try
        {
            val snackBar = Snackbar.make(requireView().findViewById<FrameLayout>(R.id.frameLayout), getString(msgId), Snackbar.LENGTH_SHORT)
            snackBar.show()
        }
        catch (exception: Exception)
        {
            // No necesitamos tirar estas excepciones
        }
    }

    override fun displayTiendaList(tiendaList: List<TiendaItem>)
    {
        // The adapter filters the list before showing it, so the rows can be fewer than the shops
        // received.
        adapter?.setItems(tiendaList)
    }

    //endregion
    //region ViewHolder

    internal inner class SimpleItemRecyclerViewAdapter(private var mValues: List<TiendaItem>?)
        : RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>()
    {
        /**
         * A null list throws at the !!, and null elements are removed first. For example, with
         * current user "luis", editors "ana|luis" and "sistema" are kept while "ana" is dropped.
         * After the list is replaced, notifyDataSetChanged redraws every row.
         */
        fun setItems(items:List<TiendaItem>?)
        {
            // Depurar lista de tiendas
            mValues = items!!.filterNotNull()
            val misItems = mutableListOf<TiendaItem>()
            for (item in mValues!!)
            {
                // An item is kept when its editores text contains "sistema" or one of its
                // "|"-separated editors is the current user. Null items were dropped just above;
                // a null list throws here.
                if ((item.editores).toString().indexOf("sistema") == -1 && !(item.editores).toString().split("|").contains(MyApplication.usuarioActual)) {
                    // Usuario no editor => no se muestra
                }
                else
                {
                    // El usuario aparece en la lista de editores => se muestra
                    misItems.add(item)
                }
            }
            mValues = misItems
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int
        {
            // Rows 0, 2 and 4 use tiendas_list_content and rows 1 and 3 use
            // tiendas_list_content_odd, which gives alternating row styles.
            return if (position % 2 == 0) EVEN else ODD
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
        {
            var view : View? = null
            if (viewType == EVEN)
                view = LayoutInflater.from(parent.context).inflate(R.layout.tiendas_list_content, parent, false)
            else if (viewType == ODD)
                view = LayoutInflater.from(parent.context).inflate(R.layout.tiendas_list_content_odd, parent, false)
            // Only EVEN or ODD can arrive from getItemViewType, so one branch always sets the view
            // before the !!.
            return ViewHolder(view!!)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int)
        {
            holder.mItem = mValues?.get(position)
            holder.mNameView.text = mValues?.get(position)?.nombre ?: ""
            holder.mIdView.text = mValues?.get(position)?.id ?: ""
            // An empty image string goes to the else branch, and both branches call cargarImagen
            // with the row's progress bar and image view.
            if(mValues?.get(position)?.imagen != "")
                Utilidades.cargarImagen(holder.mProgress, 0, mValues?.get(position)?.imagen,holder.mImageView)
            else // a recycled row drops the logo of the shop it showed before
                Utilidades.cargarImagen(holder.mProgress, 0, "", holder.mImageView)

            // The click listener reads the shop id back from this tag and casts it to String.
            holder.mView.tag = mValues?.get(position)?.id ?: ""
            // Lista vigente al enlazar la fila
            val valores = mValues
            holder.mView.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(view: View)
                {
                    // Opening depends only on the edit icon's visibility. This adapter never
                    // changes that, so it follows whatever the row layout sets.
                    if(holder.mImageEdit.visibility == View.VISIBLE)
                    {
                        val id = view.tag as String
                        var bundle = Bundle()
                        // The name is taken from the row's text view and the id from the tag. The
                        // editors come from the list captured at bind time, at the bound position.
                        bundle.putString("Nombre", holder.mNameView.text.toString())
                        bundle.putString("Id", id)
                        bundle.putString("Editores", valores?.get(position)?.editores)
                        val fragment = TiendaFragment()
                        fragment.arguments = bundle
                        fragmentTransaction =  requireActivity().supportFragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.container_fragment, fragment).commit()
                    }
                    else
                    {
                        Toast.makeText(activity, getString(R.string.no_editable), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }

        override fun getItemCount(): Int
        {
            // With no list set, the count is zero and no rows are drawn.
            return mValues?.size ?: 0
        }

        /**
         * Looks up the row's views once per inflated row. Both row layouts must contain all five
         * ids, because each lookup is assigned to a non-null property.
         */
        internal inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
        {
            val mNameView: TextView = mView.findViewById(R.id.lblTiendaNombre)
            val mIdView: TextView = mView.findViewById(R.id.lblTiendaId)
            val mImageView: ImageView = mView.findViewById(R.id.imgTiendaList)
            val mProgress: ProgressBar = mView.findViewById(R.id.tiendas_img_progress)
            val mImageEdit: ImageView = mView.findViewById(R.id.imgTiendaListEdit)
            var mItem: TiendaItem? = null

            override fun toString(): String
            {
                // Adds the shop name in quotes to the default holder text.
                return super.toString() + " '" + mNameView.getText() + "'"
            }
        }
    }

    //endregion
}

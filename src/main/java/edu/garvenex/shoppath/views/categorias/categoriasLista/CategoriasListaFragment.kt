/*
 * Shows the category list in a RecyclerView and lets the user open a category for editing or
 * create a new one. Each time the fragment resumes, it builds a fresh CategoriasListaPresenter
 * over a RemoteDataSource, shows the progress bar and asks the presenter to read the categories.
 * On pause it stops that presenter. Categories reach the screen through displayCategoriaList,
 * which hands them to the inner Adapter, where they are filtered by editor before display. Every
 * navigation replaces container_fragment: a CategoriaFragment without arguments from the floating
 * button, a CategoriaFragment with the row's data from an editable row, or DetallesFragment on
 * back.
 */
package edu.garvenex.shoppath.views.categorias.categoriasLista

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

import androidx.fragment.app.Fragment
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
import edu.garvenex.shoppath.models.CategoriaItem
import edu.garvenex.shoppath.presenters.CategoriasListaPresenter
import edu.garvenex.shoppath.views.categorias.categoria.CategoriaFragment
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment

class CategoriasListaFragment : Fragment(), CategoriasListaContract.ViewInterface, IOnBackPressed {
    /**
     * Recreated in every onResume, so onPause stops the instance from the latest resume; being
     * lateinit, it is only set once the fragment has resumed.
     */
    private lateinit var categoriaListPresenter: CategoriasListaContract.PresenterInterface
    /**
     * Shared by every navigation path below and overwritten each time, so it only holds the most
     * recent transaction.
     */
    private lateinit var fragmentTransaction: FragmentTransaction

    override lateinit var Lista: List<CategoriaItem>

    /**
     * Null until onCreateView runs setupRecyclerView; displayCategoriaList uses a safe call, so a
     * list delivered before that is dropped.
     */
    private var adapter: Adapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflar el layout para este fragment
        val view = inflater.inflate(R.layout.categorias_list_fragment, container, false)

        val progress_categorias = view.findViewById<ProgressBar>(R.id.categorias_progress)
        Utilidades.showProgress(true, progress_categorias)

        activity?.title = getString(R.string.categorias)
        Utilidades.Teclado(requireActivity(), false)

        val recyclerView: RecyclerView = view.findViewById(R.id.categoria_list)

        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager

        // The adapter starts with an empty list; rows appear only after displayCategoriaList fills
        // it.
        setupRecyclerView(recyclerView)

        Utilidades.showProgress(false, progress_categorias)


        val interpolador: Interpolator =  AnimationUtils.loadInterpolator(context,
            android.R.interpolator.fast_out_slow_in)
        // The view passed to onClick is the button itself, and findViewById on a view matches its
        // own id, so the lookups inside reach this same button.
        view.findViewById<FloatingActionButton>(R.id.fab_anadir_categoria).setOnClickListener(object: View.OnClickListener{ // Floating Action Button
            override fun onClick(view: View) {
                // Gira el botón y al terminar la animación abre una categoría nueva
                view.findViewById<FloatingActionButton>(R.id.fab_anadir_categoria).animate().setInterpolator(interpolador).rotation(90F).setDuration(200).setListener(object: Animator.AnimatorListener{
                    override fun onAnimationStart(animation: Animator) {

                    }

                    // rotation() sets an absolute angle, so this second step turns the button from
                    // 90 to -90 degrees over 100 ms after the first 200 ms turn.
                    override fun onAnimationEnd(animation: Animator) {

                        view.findViewById<FloatingActionButton>(R.id.fab_anadir_categoria).animate().setInterpolator(interpolador).rotation(-90F).setDuration(100).setListener(object: Animator.AnimatorListener{
                            override fun onAnimationStart(animation: Animator) {

                        }

                            override fun onAnimationEnd(animation: Animator) {

                                // Unlike the fragment opened from a row, this CategoriaFragment
                                // gets no arguments bundle.
                                fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                                fragmentTransaction.replace(R.id.container_fragment, CategoriaFragment())
                                    .commit()

                                 }

                            override fun onAnimationCancel(animation: Animator) {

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
        })







        return view

    }

    override fun onResume() {
        super.onResume()

        // Esta función llama al presenter que a su vez obtiene del modelo los datos de las categorías
        // y los pasa al adaptador que los muestra en pantalla
        categoriaListPresenter = CategoriasListaPresenter(this, RemoteDataSource())
        // The fragment itself never hides the bar after this, so only a later ProgressBar(false)
        // call through the view interface turns it off.
        ProgressBar(true)
        categoriaListPresenter.leerCategoriasList()


    }

    override fun onPause() {
        super.onPause()
        // The lifecycle runs onResume before onPause, so the lateinit presenter is already set
        // here.
        categoriaListPresenter.stop()
    }

    override fun onBackPressed(): Boolean {
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container_fragment, DetallesFragment()).commit()
        Utilidades.activarBotonesMenu(requireActivity())

        return false

    }

    override fun ProgressBar(siNo: Boolean) {
        // The bar is looked up on every call; requireView throws if the fragment currently has no
        // view.
        val progress_categorias = requireView().findViewById<ProgressBar>(R.id.categorias_progress)
        Utilidades.showProgress(siNo, progress_categorias)

    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        adapter = Adapter(ArrayList())
        recyclerView.adapter = adapter
    }

    override fun displayMsg(msgId: Int) {
        // msgId must be a string resource id, since getString resolves it; the snackbar is
        // attached to the frameLayout view.
        val snck = Snackbar.make(requireView().findViewById<FrameLayout>(R.id.frameLayout), getString(msgId), Snackbar.LENGTH_SHORT)
        snck.show()

    }

    override fun displayCategoriaList(categoriaList: List<CategoriaItem>) {
        adapter?.setItems(categoriaList)
    }

    /**
     * mValues holds the list currently shown; setItems replaces it with a filtered copy, and
     * binding reads rows by position from it.
     */
    inner class Adapter(private var mValues: List<CategoriaItem>?) : RecyclerView.Adapter<Adapter.ViewHolder>() {



        fun setItems(items: List<CategoriaItem?>?) {
            // A null argument throws here; null entries are dropped before filtering.
            mValues = items!!.filterNotNull()

            // Solo se muestran las categorías del sistema o las que puede editar el usuario actual
            val categoriasFiltradas = ArrayList<CategoriaItem>()
            // An entry is kept when its editores text contains "sistema" or when one of its
            // "|"-separated editors is exactly the current user.
            for (a in mValues ?: emptyList()) {
                // indexOf matches "sistema" anywhere in the text, so "sistemas|ana" also passes,
                // and a null editores becomes the text "null". Example: "ana|luis" is kept for
                // current user "luis" but not for "lu", since contains compares whole parts.
                if (a.editores.toString().indexOf("sistema") != -1 ||
                    a.editores.toString().split("|").contains(MyApplication.usuarioActual)) {
                    categoriasFiltradas.add(a)
                }
            }
            mValues = categoriasFiltradas
            // All rows are redrawn because the filtered list may differ entirely from the previous
            // one.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            // Alternates row layouts by parity: position 4 gives 0 (EVEN), position 7 gives 1
            // (ODD).
            return position % 2
        }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var view: View? = null
            if (viewType == EVEN){
                view = LayoutInflater.from(parent.context).inflate(R.layout.categorias_list_content, parent, false)
            }else{
                if (viewType == ODD){
                view = LayoutInflater.from(parent.context).inflate(R.layout.categorias_list_content_odd, parent, false)
                }
            }
            // getItemViewType only returns 0 or 1, so one branch always inflates and the !! never
            // sees null.
            return ViewHolder(view!!)
        }

        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

            val mNameView: TextView = mView.findViewById(R.id.lblCategoriaNombre)
            val mIdView: TextView = mView.findViewById(R.id.lblCategoriaId)
            val mImageView: ImageView = mView.findViewById(R.id.imgCategoriaList)
            val mProgress: ProgressBar = mView.findViewById(R.id.categorias_img_progress)
            val mImageEdit: ImageView = mView.findViewById(R.id.imgCategoriaListEdit)
            var mItem: CategoriaItem? = null

            override fun toString(): String {
                return super.toString() + " '" + mNameView.text + "'"
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each field rereads the item at the bound position; getItemCount keeps positions
            // within mValues.
            holder.mItem = mValues?.get(position)
            holder.mNameView.text = mValues?.get(position)?.nombre ?: ""
            holder.mIdView.text = mValues?.get(position)?.id?: ""

            val urlImage = mValues?.get(position)?.imagen
            if(urlImage != "") {
                Utilidades.cargarImagen(
                    holder.mProgress,
                    0, urlImage, holder.mImageView
                )
            } else { // a recycled row drops the image of the category it showed before
                Utilidades.cargarImagen(holder.mProgress, 0, "", holder.mImageView)
            }

            // The current user is treated as an editor when one of the "|"-separated editores is
            // exactly that user. A null editores gives null rather than false, so the icon stays
            // visible.
            val editor = mValues?.get(position)?.editores?.split("|")?.contains(MyApplication.usuarioActual)
            if (editor == false) {
                holder.mImageEdit.visibility = View.INVISIBLE
            } else {
                holder.mImageEdit.visibility = View.VISIBLE
            }

            with(holder.mView) {
                // The tag holds the category id, which the click handler reads back as the Id
                // argument.
                tag = mValues?.get(position)?.id?:""
                setOnClickListener {
                    // The edit icon's visibility, set above from the editores check, doubles as
                    // the permission test: only rows showing it open CategoriaFragment.
                    if (holder.mImageEdit.visibility == View.VISIBLE) {

                        val itemTag = it.tag as String
                        val bundle = Bundle()
                        // The row's name, id and raw editores text travel under the keys Nombre,
                        // Id and Editores.
                        bundle.putString("Nombre", holder.mNameView.text.toString())
                        bundle.putString("Id", itemTag)
                        bundle.putString("Editores", mValues?.get(position)?.editores)

                        val fragment = CategoriaFragment()
                        fragment.setArguments(bundle)

                        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.container_fragment, fragment).commit()

                    }else{

                        // Rows without the icon only show the no_editable toast and stay on the
                        // list.
                        Toast.makeText(activity, getString(R.string.no_editable), Toast.LENGTH_SHORT).show()


                    }

                }
            }
        }

        override fun getItemCount(): Int {
            // A null list counts as empty, giving zero rows.
            return mValues?.size?:0
        }
    }

    companion object {
        /**
         * These values must match the position % 2 results of getItemViewType, which
         * onCreateViewHolder compares against.
         */
        private const val EVEN = 0
        private const val ODD = 1
    }
}

/*
 * Runs a maintenance menu. Most cards replace the activity's container_fragment with another list
 * screen and then set which navigation menu items are enabled. The order card instead stays in
 * this fragment: it hides the menu panel, shows an order panel and asks the presenter for shops.
 * displayTiendaSpin, the view side of the contract, fills arrayLNombre and arrayLId and binds the
 * names to the spinner. The spinner listener copies the chosen shop into tienda and idTienda, and
 * the accept button hands both to OrdenFragment.
 */
package edu.garvenex.shoppath.views.mantenimientos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.navigation.NavigationView

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.MyApplication
import edu.garvenex.shoppath.auxiliares.RemoteDataSource
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.models.TiendaItem
import edu.garvenex.shoppath.presenters.MantenimientosPresenter
import edu.garvenex.shoppath.views.categorias.categoriasLista.CategoriasListaFragment
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment
import edu.garvenex.shoppath.views.listas.listasLista.ListasListaFragment
import edu.garvenex.shoppath.views.orden.OrdenFragment
import edu.garvenex.shoppath.views.productos.productosLista.ProductosListaFragment
import edu.garvenex.shoppath.views.tiendas.tiendasLista.TiendasListaFragment

import java.util.ArrayList

class MantenimientosFragment : Fragment(), MantenimientosContract.ViewInterface, IOnBackPressed {
    /**
     * Created in onCreate, before onCreateView installs the listeners that call it.
     */
    private lateinit var mantenimientosPresenter: MantenimientosContract.PresenterInterface
    /**
     * A FragmentTransaction can be committed only once, so every navigation below begins a new one
     * and stores it here.
     */
    lateinit var fragmentTransaction: FragmentTransaction
    /**
     * tienda and idTienda hold the spinner's last selection. They stay empty until a selection
     * happens, so pressing accept before that sends empty strings.
     */
    var tienda = ""
    var idTienda = ""
    /**
     * arrayLNombre and arrayLId are parallel lists: the same index in both describes one shop, and
     * a spinner position indexes both.
     */
    val arrayLNombre = ArrayList<String>()
    val arrayLId = ArrayList<String>()

    //si se muestra el orden volvemos al menu de mantenimientos, si no vamos al fragment Lista de listas
    override fun onBackPressed(): Boolean {
        // The first branch only swaps the two panels back, undoing what the order card did, and
        // leaves this fragment in place.
        if(requireView().findViewById<ConstraintLayout>(R.id.layoutManteOrden).visibility==View.VISIBLE){
            requireView().findViewById<ConstraintLayout>(R.id.layoutManteOrden).visibility=View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutMante).visibility=View.VISIBLE
        }else{
            fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container_fragment, ListasListaFragment()).commit()
            Utilidades.activarBotonesMenu(requireActivity())
        }
        // Both branches return false.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each creation of this fragment builds a new RemoteDataSource and passes it to a new
        // presenter.
        var miRemoto = RemoteDataSource()
        mantenimientosPresenter = MantenimientosPresenter(this, miRemoto)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.mantenimientos_fragment, container, false)

        // Produces a title of the form app name, " - ", then the maintenance label.
        activity?.setTitle(getString(R.string.app_name) + " - " + getString(R.string.menu_mantenimientos))

        view.findViewById<CardView>(R.id.productoscard)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    fragmentTransaction!!.replace(R.id.container_fragment, ProductosListaFragment()).commit()

                    // After leaving for products, both the listas and mantenimientos menu entries
                    // are enabled. The category, shop, detail and accept handlers repeat the same
                    // lookups.
                    var Menulistas: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_listas)
                    Menulistas.setEnabled(true)
                    var Menumante: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_mantenimientos)
                    Menumante.setEnabled(true)
                }
        })


        view.findViewById<CardView>(R.id.categoriascard)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    fragmentTransaction!!.replace(R.id.container_fragment, CategoriasListaFragment()).commit()

                    var Menulistas: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_listas)
                    Menulistas.setEnabled(true)
                    var Menumante: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_mantenimientos)
                    Menumante.setEnabled(true)
                }
            })


        view.findViewById<CardView>(R.id.tiendascard)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    fragmentTransaction!!.replace(R.id.container_fragment, TiendasListaFragment()).commit()

                    var Menulistas: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_listas)
                    Menulistas.setEnabled(true)
                    var Menumante: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_mantenimientos)
                    Menumante.setEnabled(true)
                }
            })


        view.findViewById<CardView>(R.id.ordencard)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    // This card does not navigate. It swaps the visible panel, and onBackPressed
                    // reverses the swap.
                    requireView().findViewById<ConstraintLayout>(R.id.layoutManteOrden).visibility=View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.layoutMante).visibility=View.GONE


                    // Each tap requests the shops again. displayTiendaSpin clears the lists first,
                    // so repeated taps do not duplicate rows.
                    mantenimientosPresenter.leerTiendasList() //recuperamos la lista de tiendas
                }
            })


        view.findViewById<CardView>(R.id.listacard)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    fragmentTransaction!!.replace(R.id.container_fragment, DetallesFragment()).commit()

                    var Menulistas: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_listas)
                    Menulistas.setEnabled(true)
                    var Menumante: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_mantenimientos)
                    Menumante.setEnabled(true)
                }
            })


        view.findViewById<CardView>(R.id.listascard)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    fragmentTransaction!!.replace(R.id.container_fragment, ListasListaFragment()).commit()

                    // Unlike the other cards, this one disables menu_listas while it opens
                    // ListasListaFragment. menu_mantenimientos stays enabled.
                    var Menulistas: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_listas)
                    Menulistas.setEnabled(false)
                    var Menumante: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_mantenimientos)
                    Menumante.setEnabled(true)
                }
            })


        view.findViewById<Button>(R.id.bot_aceptar_mante)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The bundle carries the last spinner selection under the keys "Nombre" and
                    // "Id".
                    var args = Bundle()
                    args.putString("Nombre", tienda)
                    args.putString("Id", idTienda)

                    val ordenFragment = OrdenFragment()
                    ordenFragment.arguments = args
                    fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    // This is the only transaction here that is added to the back stack, under the
                    // name "Mantenimientos". Popping that entry brings this fragment back.
                    fragmentTransaction!!.replace(R.id.container_fragment, ordenFragment).addToBackStack("Mantenimientos").commit()

                    var Menulistas: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_listas)
                    Menulistas.setEnabled(true)
                    var Menumante: MenuItem=requireActivity().findViewById<NavigationView>(R.id.navigationView).getMenu().findItem(R.id.menu_mantenimientos)
                    Menumante.setEnabled(true)
                }
            })


        view.findViewById<Spinner>(R.id.spinnerOrden).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            // The same position indexes both parallel lists. For example, position 1 sets tienda
            // from arrayLNombre[1] and idTienda from arrayLId[1].
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View, position: Int, p3: Long) {
                tienda = arrayLNombre[position]
                idTienda = arrayLId[position]
            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }

        return view
    }

    override fun displayTiendaSpin(tiendaList: List<TiendaItem?>) {
        //solo las tiendas del sistema o editables por el usuario actual
        // The lists outlive the view, so a second visit to the panel refills them from empty.
        arrayLNombre.clear()
        arrayLId.clear()
        // filterNotNull drops null entries before the filter runs. toString turns a null editores
        // or nombre into the text "null".
        tiendaList.filterNotNull().forEach{
            // A shop is kept when the text of its editores contains "sistema" or one of its
            // "|"-separated editors is the current user.
            if (it.editores.toString().indexOf("sistema")!=-1 || it.editores.toString().split("|").contains(MyApplication.usuarioActual) ){
                arrayLNombre.add(it.nombre.toString())
                arrayLId.add(it.id.toString())
            }
        }
        if (requireView().findViewById<Spinner>(R.id.spinnerOrden)!=null){
            // The adapter reads arrayLNombre, so spinner rows show shop names in the order they
            // passed the filter.
            val arrayAdapter = activity?.let {
                ArrayAdapter<String>(
                    it,
                    R.layout.spinner_dropdown_item,
                    arrayLNombre
                )
            }
            view?.findViewById<Spinner>(R.id.spinnerOrden)?.adapter = arrayAdapter as SpinnerAdapter
        }
        // This reselects the previously chosen shop if it is still among the kept ones. For
        // example, if idTienda is "t2" and the kept ids are ["t1", "t2"], the index is 1. An empty
        // or missing idTienda gives -1, which is passed on unchanged.
        val indexFilaTienda=arrayLId.indexOf(idTienda)
        requireView().findViewById<Spinner>(R.id.spinnerOrden).setSelection(indexFilaTienda)
    }
}

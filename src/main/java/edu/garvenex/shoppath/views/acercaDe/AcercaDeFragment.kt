/*
 * Shows the about screen. It inflates its layout and renders two attribution string resources as
 * HTML into TextViews. It also makes the image attribution scrollable. On back press it puts a new
 * DetallesFragment into container_fragment and re-enables the menu buttons.
 */
package edu.garvenex.shoppath.views.acercaDe

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.auxiliares.IOnBackPressed
import edu.garvenex.shoppath.auxiliares.Utilidades
import edu.garvenex.shoppath.views.listas.detalle.DetallesFragment

class AcercaDeFragment : Fragment(), IOnBackPressed {

    /**
     * Reassigned on every back press. Reading it before the first press throws.
     */
    lateinit var fragmentTransaction: FragmentTransaction
    override fun onBackPressed(): Boolean {
        fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        // Replaces whatever occupies container_fragment with a fresh DetallesFragment instead of
        // popping the back stack.
        fragmentTransaction.replace(R.id.container_fragment, DetallesFragment()).commit()
        Utilidades.activarBotonesMenu(requireActivity())
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.acercade_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Markup inside the string resources is turned into styled text rather than shown
        // literally.
        requireView().findViewById<TextView>(R.id.txAcercadeAttrImg).text=HtmlCompat.fromHtml(
            getString(R.string.image_attribution),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
        requireView().findViewById<TextView>(R.id.txAcercadeAttr).text=HtmlCompat.fromHtml(
            getString(R.string.attribution),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
        // A TextView only scrolls its text when a movement method is set. Here that applies to the
        // image attribution view only.
        requireView().findViewById<TextView>(R.id.txAcercadeAttrImg).movementMethod = ScrollingMovementMethod()
    }

}

// Stands in for kotlinx.android.synthetic (the Kotlin Android Extensions compiler plugin, which
// cannot run here): plain findViewById accessors for the views of this layout that the app uses.
package kotlinx.android.synthetic.main.lista_fragment.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import edu.garvenex.shoppath.R

/**
 * A missing view throws NullPointerException here at once, but the plugin's accessors give null.
 */
val View.etNombreLista: EditText get() = findViewById<EditText>(R.id.etNombreLista)!!
val View.fab_grabar_lista: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.fab_grabar_lista)!!
val View.spinTienda: Spinner get() = findViewById<Spinner>(R.id.spinTienda)!!
val View.lblListaActId: TextView get() = findViewById<TextView>(R.id.lblListaActId)!!
val View.imgTiendaLista: ImageView get() = findViewById<ImageView>(R.id.imgTiendaLista)!!
val View.progressLista: ProgressBar get() = findViewById<ProgressBar>(R.id.progressLista)!!

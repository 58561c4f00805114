// Stands in for kotlinx.android.synthetic (the Kotlin Android Extensions compiler plugin, which
// cannot run here): plain findViewById accessors for the views of this layout that the app uses.
package kotlinx.android.synthetic.main.main_activity

import android.app.Activity
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton

import edu.garvenex.shoppath.R

/**
 * A missing view throws here, but the plugin's accessor gives null.
 */
val Activity.cabecera: Toolbar get() = findViewById<Toolbar>(R.id.cabecera)!!
val Activity.fabUsuario: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.fabUsuario)!!
val Activity.imgFabUsuario: ImageView get() = findViewById<ImageView>(R.id.imgFabUsuario)!!

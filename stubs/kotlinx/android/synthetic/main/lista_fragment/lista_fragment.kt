// Stands in for kotlinx.android.synthetic (the Kotlin Android Extensions compiler plugin, which
// cannot run here): plain findViewById accessors for the views of this layout that the app uses.
// ListaFragment reaches every view of lista_fragment through a View (the .view package), so this
// package, which the fragment also imports, declares no accessors.
package kotlinx.android.synthetic.main.lista_fragment

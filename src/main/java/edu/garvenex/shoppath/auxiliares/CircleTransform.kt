package edu.garvenex.shoppath.auxiliares

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

//Transformaciones de las imágenes que cargan con Picasso
class CircleTransform : Transformation {
    /**
     * Always returns a new size×size bitmap and recycles both the source and the intermediate
     * square, so callers must not use the source afterwards.
     */
    override fun transform(source: Bitmap): Bitmap {
        //Calcula el tamaño del cuadrado (lado menor de la imagen original) del que se recorta el círculo
        val size = if (source.width > source.height) source.height else source.width

        //Calcula el desplazamiento para centrar el recorte, quitando lo mismo por izquierda/derecha
        //en horizontal y por arriba/abajo en vertical
        val x = (source.width - size) / 2
        // Example: a 300×200 source gives size 200, x = 50 and y = 0, trimming 50 px from each
        // side.
        val y = (source.height - size) / 2

        //Crea un bitmap a partir de la imagen original y la recorta ajustando al tamaño con
        //las posiciones x e y anteriores
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)

        //Si no es el mismo bitmap, libera el original al haberse creado uno nuevo
        if (squaredBitmap != source) {
            // createBitmap can return the source itself when the crop covers it entirely;
            // recycling it then would also recycle squaredBitmap.
            source.recycle()
        }

        //Construye el nuevo bitmap cuadrado con el tamaño obtenido como cuadrado más pequeño
        //y la configuración del bitmap recortado
        val bitmap = Bitmap.createBitmap(size, size, squaredBitmap.config)

        //Crea el canvas que indica dónde se va a colocar lo que se "pinte"
        val canvas = Canvas(bitmap)

        //Crea el paint para el dibujo que se va a hacer en el canvas
        val paint = Paint()

        //Establece un Shader para el paint basándose en el bitmap recortado, con un modo
        //CLAMP que repite el color del borde si se pinta fuera de la imagen
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.setShader(shader)
        paint.isAntiAlias = true
        // A float radius keeps odd sizes centred, e.g. size 201 gives r = 100.5.
        val r = size / 2f

        //Pinta un círculo (r=radio) en el canvas, indicando coordenadas x e y
        // que en este caso es el centro. Pinta con el paint indicado anteriormente
        canvas.drawCircle(r, r, r, paint)

        //Libera el bitmap cuadrado porque ya ha sido pintado en el círculo
        squaredBitmap.recycle()

        //Devuelve el bitmap obtenido con la imagen recortada en círculo
        return bitmap
    }

    /**
     * Picasso uses this key to tell cached results apart, so it must differ from every other
     * transformation's key.
     */
    override fun key(): String {
        return "circle"
    }
}

package edu.garvenex.shoppath.auxiliares

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import edu.garvenex.shoppath.R
import edu.garvenex.shoppath.views.main.MainActivity

//Servicio para Firebase para gestionar las notificaciones
class MyFirebaseMessagingService : FirebaseMessagingService() {
    //Variables y objetos necesarios
    companion object
    {
        private const val TAG = "MyFirebaseMsgService"
        // A single shared ID means each new notification replaces the one shown, and
        // cancelNotification removes whichever is current.
        const val NOTIFICATION_ID = 234   //Se utilizan 234 en todos los mensajes del programa
        var messageReceived = false

        //Método para cancelar las notificaciones recibidas
        fun cancelNotification() {
            // The flag is set only in onMessageReceived, which runs after onCreate has initialised
            // notificationManager, so cancel is never reached uninitialised through this path.
            if (messageReceived) notificationManager.cancel(NOTIFICATION_ID)
        }
        //Lateinit para pedir más adelante al iniciar, quiere decir que no se asigna null.
        //Se hará uso del objeto posteriormente, por eso ahora no se asigna y se anula el aviso de lint
        @SuppressLint("StaticFieldLeak")
        lateinit var notificationManager: NotificationManager
    }

    //Al crear el servicio
    override fun onCreate() {
        //Obtiene el administrador de notificaciones
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        //Para el canal hay crear las notificaciones (android Oreo o mayor)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Configuración notificaciones para luz azul y verde
            createNotificationChannel("blue_notification", "Blue notification", "Blue LED notification", Color.BLUE)
            // These IDs must match the channel IDs chosen in sendNotification. Creating a channel
            // that already exists only updates its name and description.
            createNotificationChannel("green_notification", "Green notification", "Green LED notification", Color.GREEN)
        }
    }

    //Cuando llega el mensaje (payload)
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        //Envía la notificación y pone como recibida para después poder cancelarla
        sendNotification(remoteMessage)
        // The flag is set after sendNotification, so it stays false if building or posting the
        // notification throws.
        messageReceived = true
    }

    //Enviar la notificación de regreso a la aplicación
    private fun sendNotification(messageBody: RemoteMessage) {
        //Prepara un intent hacia MainActivity con el título y el color
        val intent = Intent(this, MainActivity::class.java)
        // A payload without a "color" key gives null, which is posted as any other colour.
        val color = messageBody.data["color"]
        intent.putExtra("titulo", messageBody.notification?.title)
        intent.putExtra("color", color)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this,0,intent,
             PendingIntent.FLAG_UPDATE_CURRENT)

        //Prepara otro intent hacia MainActivity con el cuerpo y el color
        val intent2 = Intent(this, MainActivity::class.java)
        intent2.putExtra("cuerpo", messageBody.notification?.body)
        intent2.putExtra("color", color)
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent2 = PendingIntent.getActivity(this,0,intent2,
            PendingIntent.FLAG_UPDATE_CURRENT)

        //Según color que se haya recibido; otro color, o ninguno, va al primer canal sin color propio
        val idColor = when (color) {
            "blue" -> "blue_notification" to Color.BLUE
            "green" -> "green_notification" to Color.GREEN
            else -> "blue_notification" to 0
        }

        //Crea la notificación con el canal y los parámetros recibidos; se cancela al pulsarla
        val notificationBuilder =
            NotificationCompat.Builder(this, idColor.first)
                .setPriority(4)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(messageBody.notification?.title)
                .setContentText(messageBody.notification?.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLights(idColor.second,1,1)
                .setColor(idColor.second)

        //Crea la notificación
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    //Crear el canal de notificaciones (android Oreo o mayor)
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(id: String, channelName: String,channelDescription: String, color: Int) {
        //Crea el canal con la importancia correspondiente así como parámetros
        val notificationChannel = NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.description = channelDescription
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = color
        notificationChannel.enableVibration(true)
        // Values alternate off and on in milliseconds, starting with a 100 ms wait; the whole
        // pattern lasts 2800 ms.
        notificationChannel.vibrationPattern = longArrayOf(100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L)

        //Crea el canal de notificaciones
        notificationManager.createNotificationChannel(notificationChannel)
    }
}
